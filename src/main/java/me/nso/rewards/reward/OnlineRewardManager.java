/*
 * Pays online players an amount on a repeating timer. start schedules distributeRewards through
 * AsyncTaskManager.runTaskTimer at the configured interval, and stop cancels it. reload runs stop,
 * rereads the enabled flag, then runs start. On each run the minimum player count is checked, then
 * each player is paid according to the permission group that ConfigManager resolves. The message
 * and sound are sent only after a successful deposit.
 */
package me.nso.rewards.reward;

import java.util.logging.Logger;

import me.nso.rewards.NsoRewardsPlugin;
import me.nso.rewards.async.AsyncTaskManager;
import me.nso.rewards.config.ConfigManager;
import me.nso.rewards.economy.EconomyService;
import me.nso.rewards.message.MessageService;
import me.nso.rewards.platform.WrappedTask;
import me.nso.rewards.util.SoundUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class OnlineRewardManager {
    
    private final NsoRewardsPlugin plugin;
    private final ConfigManager configManager;
    private final EconomyService economyService;
    private final MessageService messageService;
    private final AsyncTaskManager asyncTaskManager;
    private final Logger logger;
    
    /**
     * Handle of the running timer, or null when none is scheduled. stop clears it so a second stop
     * does nothing.
     */
    private WrappedTask rewardTask;
    private boolean enabled;
    
    public OnlineRewardManager(NsoRewardsPlugin plugin, ConfigManager configManager, 
                              EconomyService economyService, MessageService messageService,
                              AsyncTaskManager asyncTaskManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.economyService = economyService;
        this.messageService = messageService;
        this.asyncTaskManager = asyncTaskManager;
        this.logger = plugin.getLogger();
        this.enabled = configManager.isOnlineRewardsEnabled();
    }
    
    public void start() {
        if (!enabled) {
            return;
        }
        
        if (!economyService.isEnabled()) {
            logger.warning("经济服务未启用，在线奖励模块无法启动");
            return;
        }
        
        int interval = configManager.getOnlineRewardInterval();
        // The interval is multiplied by 20 as a long and used as both the first delay and the
        // period: an interval of 60 gives 1200 ticks.
        long ticks = interval * 20L;
        
        rewardTask = asyncTaskManager.runTaskTimer(() -> {
            distributeRewards();
        }, ticks, ticks);
    }
    
    public void stop() {
        if (rewardTask != null) {
            rewardTask.cancel();
            rewardTask = null;
        }
    }
    
    private void distributeRewards() {
        // Rechecked on every run, so a disabled economy skips payouts while the timer keeps
        // firing.
        if (!enabled || !economyService.isEnabled()) {
            return;
        }
        
        // 检查最小在线人数
        int minPlayers = configManager.getMinPlayers();
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        
        // A minPlayers of 0 or less turns the threshold off. With minPlayers 5 and 4 players
        // online, nobody is paid on this run.
        if (minPlayers > 0 && onlinePlayers < minPlayers) {
            return;
        }
        
        // 为每个在线玩家发放奖励
        for (Player player : Bukkit.getOnlinePlayers()) {
            // 获取权限组配置
            ConfigManager.OnlineRewardGroup rewardGroup = configManager.getOnlineRewardGroup(player);
            
            // 检查世界是否被允许
            if (!rewardGroup.isAllowedInWorld(player)) {
                // Only this player is skipped, and the loop goes on to pay the others.
                continue;
            }
            
            // 获取奖励金额
            double rewardAmount = rewardGroup.getAmount();
            String messageTemplate = configManager.getOnlineRewardMessage();
            
            giveReward(player, rewardAmount, messageTemplate, rewardGroup.getMessageType(), rewardGroup.getSound());
        }
    }
    
    private void giveReward(Player player, double amount, String messageTemplate, String messageType, String sound) {
        try {
            // Each deposit is started without waiting for it, and failures are logged per player,
            // so one error does not stop payouts to the rest.
            economyService.depositPlayer(player, amount).thenAccept(success -> {
                if (success) {
                    // 发送消息并播放音效
                    if (messageTemplate != null && !messageTemplate.isEmpty()) {
                        String formattedMessage = messageService.formatMessage(messageTemplate, amount);
                        messageService.sendMessage(player, formattedMessage, messageType);
                    }
                    
                    if (sound != null && !sound.isEmpty()) {
                        SoundUtil.playSound(player, sound);
                    }
                }
            }).exceptionally(throwable -> {
                logger.warning("给玩家 " + player.getName() + " 发放奖励失败: " + throwable.getMessage());
                return null;
            });
        } catch (Exception e) {
            logger.warning("处理玩家 " + player.getName() + " 奖励时出错: " + e.getMessage());
        }
    }
    
    public void reload() {
        // Stopping before rereading the flag cancels the old timer even when the module is now
        // disabled, since start then returns early without scheduling.
        stop();
        this.enabled = configManager.isOnlineRewardsEnabled();
        start();
    }
    
    public boolean isEnabled() {
        return enabled;
    }
}
