/*
 * Turns an entity death into a kill reward only when a player got the kill: the killer and the
 * dead entity's type go to KillRewardManager, and every other death ends without a call.
 */
package me.nso.rewards.listener;

import me.nso.rewards.NsoRewardsPlugin;
import me.nso.rewards.reward.KillRewardManager;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Pays the killer when a player kills an entity. Deaths without a player killer are skipped.
 */
public class MobKillListener implements Listener {

    private final NsoRewardsPlugin plugin;
    private final KillRewardManager killRewardManager;

    public MobKillListener(NsoRewardsPlugin plugin, KillRewardManager killRewardManager) {
        this.plugin = plugin;
        this.killRewardManager = killRewardManager;
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Bukkit gives a null killer when the death is not credited to a player.
        Player killer = entity.getKiller();
        // 只处理玩家击杀
        if (killer == null) {
            return;
        }
        // Only the EntityType is passed, so the reward can depend on the kind of entity but not on
        // this one entity.
        killRewardManager.handleKill(killer, entity.getType());
    }
}
