/*
 * Forwards every block break that is still uncancelled to MiningRewardManager, which decides
 * whether the breaker is paid; the listener keeps no state of its own.
 */
package me.nso.rewards.listener;

import me.nso.rewards.NsoRewardsPlugin;
import me.nso.rewards.reward.MiningRewardManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

/**
 * Hands every block break to the mining reward manager, which decides whether it pays.
 */
public class MiningListener implements Listener {

    private final NsoRewardsPlugin plugin;
    private final MiningRewardManager miningRewardManager;

    public MiningListener(NsoRewardsPlugin plugin, MiningRewardManager miningRewardManager) {
        this.plugin = plugin;
        this.miningRewardManager = miningRewardManager;
    }

    // 已被取消的破坏不给奖励
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // The whole event is handed over, so any check on the player or block is made by the
        // manager.
        miningRewardManager.handleBlockBreak(event);
    }
}
