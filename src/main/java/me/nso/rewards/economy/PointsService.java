/*
 * Guards PlayerPointsHook behind an availability flag: the hook is created only when PlayerPoints
 * is enabled and its construction succeeds, and otherwise every method returns 0 or false without
 * calling it.
 */
package me.nso.rewards.economy;

import java.util.UUID;

import org.bukkit.Bukkit;

public class PointsService {
    
    private PlayerPointsHook hook;
    private boolean enabled = false;
    
    public PointsService() {
        if (Bukkit.getServer().getPluginManager().isPluginEnabled("PlayerPoints")) {
            try {
                this.hook = new PlayerPointsHook();
                this.enabled = true;
            } catch (Throwable e) {
                // Any Throwable, including a linkage error when the PlayerPoints classes cannot be
                // loaded, leaves the service disabled.
                this.enabled = false;
            }
        }
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * 获取玩家点数
     */
    public int getPoints(UUID uuid) {
        if (enabled && hook != null) {
            return hook.getPoints(uuid);
        }
        return 0;
    }
    
    /**
     * 给予玩家点数
     */
    public boolean givePoints(UUID uuid, int amount) {
        if (enabled && hook != null) {
            return hook.givePoints(uuid, amount);
        }
        return false;
    }
    
    /**
     * 扣除玩家点数
     */
    public boolean takePoints(UUID uuid, int amount) {
        if (enabled && hook != null) {
            return hook.takePoints(uuid, amount);
        }
        return false;
    }
}
