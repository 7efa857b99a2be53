/*
 * Passes every player death to DeathPenaltyManager, which charges the penalty; the listener keeps
 * no state and does not change the event.
 */
package me.nso.rewards.listener;

import me.nso.rewards.NsoRewardsPlugin;
import me.nso.rewards.reward.DeathPenaltyManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Charges the death penalty when a player dies.
 */
public class PlayerDeathListener implements Listener {

    private final NsoRewardsPlugin plugin;
    private final DeathPenaltyManager deathPenaltyManager;

    public PlayerDeathListener(NsoRewardsPlugin plugin, DeathPenaltyManager deathPenaltyManager) {
        this.plugin = plugin;
        this.deathPenaltyManager = deathPenaltyManager;
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // On a PlayerDeathEvent getEntity is the dying Player, so the manager gets the player
        // rather than the event.
        deathPenaltyManager.handlePlayerDeath(event.getEntity());
    }
}
