// Stand-in host: the "ViaVersion" plugin; each player's protocol is the one given at join.
package standin.plugins;

import java.io.File;
import java.util.UUID;

import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.ViaAPI;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandinPlayer;

/**
 * Serves as the Via API once enabled, reading protocols from the player objects.
 */
public class ViaVersionPlugin extends JavaPlugin implements ViaAPI<Player> {
    public ViaVersionPlugin(File dataFolder) {
        super(new PluginDescriptionFile("ViaVersion", "5.4.2", ViaVersionPlugin.class.getName()), dataFolder);
    }

    @Override
    public void onEnable() { Via.setAPI(this); }

    @Override
    public ProtocolVersion getPlayerProtocolVersion(UUID uuid) {
        return ProtocolVersion.getProtocol(getServer().getPlayer(uuid) instanceof StandinPlayer p ? p.getProtocol() : -1);
    }
}
