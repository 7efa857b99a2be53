/*
 * Decides whether a player's client can show dialogs. With ViaVersion installed, its API supplies
 * the player's protocol number, which is compared against MIN_DIALOG_PROTOCOL. Without a usable
 * number, the server-wide Platform.isDialogSupported check decides. Whether ViaVersion is present
 * is looked up once and cached until reset() is called.
 */
package me.nso.rewards.platform;

import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class DialogVersionAdapter {

    public static final int MIN_DIALOG_PROTOCOL = 771;

    /**
     * null means not looked up yet; this field is guarded by the class lock, like its two
     * accessors.
     */
    private static Boolean viaVersionPresent = null;

    private static final Logger LOG = Logger.getLogger("nsoRewards");

    private DialogVersionAdapter() {}

    public static synchronized boolean isViaVersionPresent() {
        if (viaVersionPresent != null) {
            return viaVersionPresent;
        }
        try {
            // Any failure in the lookup is cached as absent, so it is not retried before reset().
            viaVersionPresent = Bukkit.getPluginManager().getPlugin("ViaVersion") != null;
        } catch (Throwable t) {
            viaVersionPresent = false;
        }
        return viaVersionPresent;
    }

    public static synchronized void reset() {
        viaVersionPresent = null;
    }

    /**
     * Returns -1 for a null player, a missing ViaVersion, an unknown version or any API failure;
     * supportsDialog treats every negative result as "ask the server instead".
     */
    public static int getPlayerProtocolVersion(Player player) {
        if (player == null) return -1;
        if (!isViaVersionPresent()) return -1;
        UUID uuid = player.getUniqueId();
        try {
            ProtocolVersion pv = Via.getAPI().getPlayerProtocolVersion(uuid);
            if (pv == null || !pv.isKnown()) return -1;
            return pv.getVersion();
        } catch (Throwable t) {
            LOG.fine("ViaVersion API 调用失败: " + t.getMessage());
            return -1;
        }
    }

    public static boolean supportsDialog(Player player) {
        if (player == null) return false;
        int protocol = getPlayerProtocolVersion(player);
        if (protocol >= 0) {
            return protocol >= MIN_DIALOG_PROTOCOL;
        }
        return Platform.isDialogSupported();
    }
}
