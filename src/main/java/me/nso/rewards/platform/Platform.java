/*
 * Identifies the server once per run by probing for classes. The Folia region server class means
 * FOLIA; otherwise the Paper chat event class means PAPER; otherwise the type is BUKKIT. detect()
 * must run before getType(), which throws until then, while isFolia and isPaper just return false.
 * The Bukkit version string captured during detection drives isDialogSupported.
 */
package me.nso.rewards.platform;

import me.nso.rewards.NsoRewardsPlugin;

import org.bukkit.Bukkit;

public final class Platform {

    private static PlatformType type;
    private static boolean detected;
    private static String paperApiVersion = "unknown";

    private Platform() {}

    public static synchronized void detect(NsoRewardsPlugin plugin) {
        if (detected) return;

        try {
            // Probed first, so a server offering both classes is classified as FOLIA.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            type = PlatformType.FOLIA;
        } catch (ClassNotFoundException e) {
            try {
                Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
                type = PlatformType.PAPER;
                plugin.getLogger().info("检测到 Paper 平台");
            } catch (ClassNotFoundException ex) {
                type = PlatformType.BUKKIT;
                plugin.getLogger().info("检测到 Bukkit/Spigot 平台");
            }
        }

        try {
            paperApiVersion = Bukkit.getBukkitVersion();
        } catch (Exception ignored) {}

        detected = true;
    }

    public static PlatformType getType() {
        if (!detected) {
            throw new IllegalStateException("Platform 未初始化，请先调用 detect()");
        }
        return type;
    }

    public static boolean isFolia() {
        return detected && type == PlatformType.FOLIA;
    }

    public static boolean isPaper() {
        return detected && (type == PlatformType.PAPER || type == PlatformType.FOLIA);
    }

    public static String getServerVersion() {
        return paperApiVersion;
    }

    /**
     * True only on Paper or Folia at version 1.21.7 or later. For example, "1.21.4-R0.1-SNAPSHOT"
     * parses to [1,21,4] and gives false, while "1.22.0" gives true.
     */
    public static boolean isDialogSupported() {
        if (!isPaper()) return false;
        int[] v = parseMcVersion(paperApiVersion);
        if (v == null) return false;
        if (v[0] > 1) return true;
        if (v[0] < 1) return false;
        if (v[1] > 21) return true;
        if (v[1] < 21) return false;
        return v[2] >= 7;
    }

    /**
     * Keeps the text before the first dash and needs three numeric parts separated by dots.
     * "1.21-R0.1" or the default "unknown" yields null.
     */
    private static int[] parseMcVersion(String s) {
        if (s == null || s.isEmpty()) return null;
        int dash = s.indexOf('-');
        String numPart = dash > 0 ? s.substring(0, dash) : s;
        String[] parts = numPart.split("\\.");
        if (parts.length < 3) return null;
        try {
            return new int[]{
                    Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2])
            };
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
