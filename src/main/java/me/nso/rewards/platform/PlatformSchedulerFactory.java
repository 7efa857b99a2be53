/*
 * Holds the single PlatformScheduler for the plugin. init picks the Folia adapter when
 * Platform.isFolia() is true and the Bukkit one otherwise, so Platform.detect must run first.
 * Later init calls are ignored, and get throws before init.
 */
package me.nso.rewards.platform;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlatformSchedulerFactory {

    private static PlatformScheduler instance;

    private PlatformSchedulerFactory() {}

    public static synchronized void init(JavaPlugin plugin) {
        if (instance != null) return;
        if (Platform.isFolia()) {
            instance = new FoliaSchedulerAdapter(plugin);
        } else {
            instance = new BukkitSchedulerAdapter(plugin);
        }
    }

    public static PlatformScheduler get() {
        if (instance == null) {
            throw new IllegalStateException("PlatformScheduler 未初始化，请先调用 init()");
        }
        return instance;
    }
}
