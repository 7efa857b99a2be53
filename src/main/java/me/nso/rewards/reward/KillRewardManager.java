/*
 * Pays a player for killing an entity, with the amount looked up by entity type in the permission
 * group that ConfigManager resolves for the killer. handleKill does the checks and lookups on the
 * calling thread. giveKillReward then deposits through EconomyService, and when the returned
 * future reports success it sends the message and sound. No work goes through AsyncTaskManager, so
 * the feedback runs inside the deposit future's callback. The enabled flag is read at construction
 * and refreshed by reload.
 */
package me.nso.rewards.reward;

import java.util.logging.Logger;

import me.nso.rewards.NsoRewardsPlugin;
import me.nso.rewards.async.AsyncTaskManager;
import me.nso.rewards.config.ConfigManager;
import me.nso.rewards.economy.EconomyService;
import me.nso.rewards.message.MessageService;
import me.nso.rewards.util.SoundUtil;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class KillRewardManager {
    
    private final NsoRewardsPlugin plugin;
    private final ConfigManager configManager;
    private final EconomyService economyService;
    private final MessageService messageService;
    private final AsyncTaskManager asyncTaskManager;
    private final Logger logger;
    
    /**
     * Cached switch, so config edits apply only after reload is called.
     */
    private boolean enabled;
    
    public KillRewardManager(NsoRewardsPlugin plugin, ConfigManager configManager, 
                           EconomyService economyService, MessageService messageService,
                           AsyncTaskManager asyncTaskManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.economyService = economyService;
        this.messageService = messageService;
        this.asyncTaskManager = asyncTaskManager;
        this.logger = plugin.getLogger();
        this.enabled = configManager.isKillRewardsEnabled();
    }
    
    public void handleKill(Player killer, EntityType entityType) {
        if (!enabled || !economyService.isEnabled()) {
            return;
        }
        
        if (killer == null) {
            return;
        }
        
        // 获取权限组配置
        ConfigManager.KillRewardGroup rewardGroup = configManager.getKillRewardGroup(killer);
        
        // 检查世界是否被允许
        if (!rewardGroup.isAllowedInWorld(killer)) {
            return;
        }
        
        // 获取生物奖励金额
        double reward = rewardGroup.getReward(entityType);
        // A reward of zero or less ends here, so no deposit, message or sound happens.
        if (reward <= 0) {
            return;
        }
        
        // 获取消息配置
        String messageTemplate = configManager.getKillRewardMessage();
        String messageType = rewardGroup.getMessageType();
        String sound = rewardGroup.getSound();
        
        giveKillReward(killer, reward, messageTemplate, messageType, sound);
    }
    
    private void giveKillReward(Player player, double reward, String messageTemplate, 
                               String messageType, String sound) {
        try {
            // A result of success false is silent. Exceptions inside the future are logged by
            // exceptionally, and the outer catch handles those thrown before the future is
            // returned.
            economyService.depositPlayer(player, reward).thenAccept(success -> {
                if (success) {
                    sendKillMessage(player, reward, messageTemplate, messageType, sound);
                }
            }).exceptionally(throwable -> {
                logger.warning("Failed to give kill reward to player " + player.getName() + ": " + throwable.getMessage());
                return null;
            });
        } catch (Exception e) {
            logger.warning("Error processing kill reward for player " + player.getName() + ": " + e.getMessage());
        }
    }
    
    /**
     * The message and the sound are each skipped on their own when their setting is null or empty.
     */
    private void sendKillMessage(Player player, double amount, String messageTemplate, 
                                String messageType, String sound) {
        if (messageTemplate != null && !messageTemplate.isEmpty()) {
            String formattedMessage = messageService.formatMessage(messageTemplate, amount);
            messageService.sendMessage(player, formattedMessage, messageType);
        }
        
        if (sound != null && !sound.isEmpty()) {
            SoundUtil.playSound(player, sound);
        }
    }
    
    public void reload() {
        this.enabled = configManager.isKillRewardsEnabled();
    }
    
    public boolean isEnabled() {
        return enabled;
    }
}
