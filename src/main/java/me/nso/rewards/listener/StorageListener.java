package me.nso.rewards.listener;

import java.util.UUID;

import me.nso.rewards.NsoRewardsPlugin;
import me.nso.rewards.config.PlayerDataManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Loads a joining player's data and tells them when their pending-item storage holds anything.
 */
public class StorageListener implements Listener {

    private final NsoRewardsPlugin plugin;

    public StorageListener(NsoRewardsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        PlayerDataManager playerDataManager = plugin.getPlayerDataManager();

        // The callback runs on the global scheduler once both caches are filled, so the check
        // below reads the cache and does not wait on the database.
        playerDataManager.loadPlayerDataAsync(uuid, () -> {
            // 玩家可能在加载期间已下线
            if (!player.isOnline()) {
                return;
            }
            if (playerDataManager.hasPendingItems(uuid)) {
                player.sendMessage(plugin.getConfigManager().getMessage("storage.join-notice",
                        "&e你的暂存箱中有待领取的物品，请输入 &f/nsr storage &e领取！"));
            }
        });
    }
}
