// Stand-in for the PlaceholderAPI plugin: keeps the registered expansions.
package me.clip.placeholderapi;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
    private static volatile PlaceholderAPIPlugin instance;
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public PlaceholderAPIPlugin(File dataFolder) {
        super(new PluginDescriptionFile("PlaceholderAPI", "2.11.6", PlaceholderAPIPlugin.class.getName()), dataFolder);
        instance = this;
    }

    public static PlaceholderAPIPlugin getInstance() { return instance; }

    /**
     * Unlike PlaceholderAPI, this stub stores the expansion without a canRegister check or a
     * registration event.
     */
    public boolean registerExpansion(PlaceholderExpansion e) {
        String id = e.getIdentifier();
        if (id == null || id.isEmpty()) return false;
        expansions.put(id.toLowerCase(Locale.ROOT), e);
        getLogger().info("Successfully registered internal expansion: " + id + " [" + e.getVersion() + "]");
        return true;
    }

    public PlaceholderExpansion getExpansion(String identifier) {
        return identifier == null ? null : expansions.get(identifier.toLowerCase(Locale.ROOT));
    }
}
