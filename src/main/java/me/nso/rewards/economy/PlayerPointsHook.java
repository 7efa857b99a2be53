/*
 * Thin pass-through to the PlayerPoints API: the constructor fetches the plugin and its API once,
 * and each method forwards the UUID and amount unchanged and returns the API's result.
 */
package me.nso.rewards.economy;

import java.util.UUID;

import org.black_ixx.playerpoints.PlayerPoints;
import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class PlayerPointsHook {
    
    private final PlayerPointsAPI api;
    
    public PlayerPointsHook() {
        Plugin plugin = Bukkit.getServer().getPluginManager().getPlugin("PlayerPoints");
        // Throws if PlayerPoints is absent or of another type; PointsService catches this.
        this.api = ((PlayerPoints) plugin).getAPI();
    }
    
    /**
     * 获取玩家点数余额
     */
    public int getPoints(UUID uuid) {
        return api.look(uuid);
    }
    
    /**
     * 给予玩家点数
     */
    public boolean givePoints(UUID uuid, int amount) {
        return api.give(uuid, amount);
    }
    
    /**
     * 扣除玩家点数
     */
    public boolean takePoints(UUID uuid, int amount) {
        return api.take(uuid, amount);
    }
}
