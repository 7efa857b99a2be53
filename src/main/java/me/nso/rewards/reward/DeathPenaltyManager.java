/*
 * Takes money from a player when they die, sized by the permission-group settings that
 * ConfigManager resolves for that player. handlePlayerDeath runs its checks and computes the
 * amount on the calling thread, then passes the withdrawal to AsyncTaskManager.runAsync.
 * processDeathPenalty caps the amount at the current balance and withdraws it. The message and
 * sound are sent, again through runAsync, only when the economy reports success. The enabled flag
 * is read in the constructor and refreshed by reload.
 */
package me.nso.rewards.reward;

import java.util.logging.Logger;

import me.nso.rewards.NsoRewardsPlugin;
import me.nso.rewards.async.AsyncTaskManager;
import me.nso.rewards.config.ConfigManager;
import me.nso.rewards.economy.EconomyService;
import me.nso.rewards.message.MessageService;
import me.nso.rewards.util.SoundUtil;

import org.bukkit.entity.Player;

public class DeathPenaltyManager {
    
    private final NsoRewardsPlugin plugin;
    private final ConfigManager configManager;
    private final EconomyService economyService;
    private final MessageService messageService;
    private final AsyncTaskManager asyncTaskManager;
    private final Logger logger;
    
    /**
     * Cached death-penalty switch set by loadConfig, so config edits apply only after reload.
     */
    private boolean enabled;
    
    public DeathPenaltyManager(NsoRewardsPlugin plugin, ConfigManager configManager, 
                              EconomyService economyService, MessageService messageService,
                              AsyncTaskManager asyncTaskManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.economyService = economyService;
        this.messageService = messageService;
        this.asyncTaskManager = asyncTaskManager;
        this.logger = plugin.getLogger();
        
        loadConfig();
    }
    
    /**
     * 处理玩家死亡事件
     * @param player 死亡的玩家
     */
    public void handlePlayerDeath(Player player) {
        if (!enabled || !economyService.isEnabled()) {
            return;
        }
        
        if (player == null) {
            return;
        }
        
        // 获取权限组配置
        ConfigManager.DeathPenaltyGroup penaltyGroup = configManager.getDeathPenaltyGroup(player);
        
        // 检查世界是否被允许
        if (!penaltyGroup.isAllowedInWorld(player)) {
            return;
        }
        
        // 计算惩罚金额
        double penalty = calculatePenalty(player, penaltyGroup);
        // A result of zero or less ends here without scheduling a task: for example, a percentage
        // group with both limits at 0, or fixed mode with a balance of 0.
        if (penalty <= 0) {
            return;
        }
        
        // 获取消息配置
        String message = configManager.getDeathPenaltyMessage();
        String messageType = penaltyGroup.getMessageType();
        String sound = penaltyGroup.getSound();
        
        // 在异步任务中处理惩罚
        // The withdrawal runs off the calling thread, so the balance is read again there rather
        // than trusting the one used to size the penalty.
        asyncTaskManager.runAsync(() -> {
            processDeathPenalty(player, penalty, message, messageType, sound);
        });
    }
    
    private void processDeathPenalty(Player player, double penalty, String message, String messageType, String sound) {
        try {
            // 检查玩家余额是否足够
            double balance = economyService.getBalance(player);
            double actualPenalty = penalty;
            
            // 如果余额不足，只扣除可用余额
            if (balance < penalty) {
                actualPenalty = balance;
            }
            
            if (actualPenalty <= 0) {
                return;
            }
            
            // 扣除金币
            final double finalPenalty = actualPenalty;
            // A result of success false skips both the message and the log line, while an
            // exception inside the future is logged by exceptionally.
            economyService.withdrawPlayer(player, actualPenalty).thenAccept(success -> {
                if (success) {
                    asyncTaskManager.runAsync(() -> {
                        sendDeathMessage(player, finalPenalty, message, messageType, sound);
                    });
                    
                    logger.info("玩家 " + player.getName() + " 死亡扣除 " + finalPenalty + " 金币");
                }
            }).exceptionally(throwable -> {
                logger.warning("扣除玩家 " + player.getName() + " 死亡惩罚失败: " + throwable.getMessage());
                return null;
            });
            
        } catch (Exception e) {
            // Covers exceptions thrown synchronously while reading the balance or starting the
            // withdrawal, before the future exists.
            logger.warning("处理玩家 " + player.getName() + " 死亡惩罚时出\ufffd? " + e.getMessage());
        }
    }
    
    /**
     * In percentage mode the rate is applied to the balance and the result is clamped to the
     * limits: balance 1000 at 5% gives 50, and with limits 10..40 that becomes 40. That result is
     * not capped by the balance here, because processDeathPenalty trims it later.
     */
    private double calculatePenalty(Player player, ConfigManager.DeathPenaltyGroup penaltyGroup) {
        double balance = economyService.getBalance(player);
        
        if (penaltyGroup.isUsePercentage()) {
            // 百分比扣款
            double percentage = penaltyGroup.getPercentage();
            double penalty = balance * (percentage / 100.0);
            
            // 应用最小/最大限制
            double minPenalty = penaltyGroup.getMinPenalty();
            double maxPenalty = penaltyGroup.getMaxPenalty();
            
            return Math.max(minPenalty, Math.min(maxPenalty, penalty));
        } else {
            // 固定金额扣款
            double minPenalty = penaltyGroup.getMinPenalty();
            double maxPenalty = penaltyGroup.getMaxPenalty();
            
            // 在最小和最大之间随机选择
            double penalty = minPenalty + (Math.random() * (maxPenalty - minPenalty));
            
            // 应用余额限制
            return Math.min(penalty, balance);
        }
    }
    
    /**
     * Runs only after a successful withdrawal. A null or empty message or sound setting skips only
     * that part.
     */
    private void sendDeathMessage(Player player, double penalty, String message, String messageType, String sound) {
        if (message != null && !message.isEmpty()) {
            String formattedMessage = messageService.formatMessage(message, penalty);
            messageService.sendMessage(player, formattedMessage, messageType);
        }
        
        if (sound != null && !sound.isEmpty()) {
            SoundUtil.playSound(player, sound);
        }
    }
    
    /**
     * 重载扣款配置
     */
    public void reload() {
        loadConfig();
    }
    
    /**
     * Shared by the constructor and reload so both set the flag the same way.
     */
    private void loadConfig() {
        this.enabled = configManager.isDeathPenaltyEnabled();
    }
    
    /**
     * 检查扣款是否启用
     */
    public boolean isEnabled() {
        return enabled;
    }
}
