// Stand-in for the PlayerPoints plugin: the plugin object handing out its API.
package org.black_ixx.playerpoints;

import java.io.File;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerPoints extends JavaPlugin {
    private final PlayerPointsAPI api = new PlayerPointsAPI();

    public PlayerPoints(File dataFolder) {
        super(new PluginDescriptionFile("PlayerPoints", "3.3.0", PlayerPoints.class.getName()), dataFolder);
    }

    public PlayerPointsAPI getAPI() { return api; }
}
