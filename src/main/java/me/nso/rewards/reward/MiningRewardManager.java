/*
 * Pays a player for breaking a block, with the amount taken from the per-block table of the
 * permission group that ConfigManager resolves for the player. handleBlockBreak takes the player
 * and block from the BlockBreakEvent and applies filters in order: module and economy enabled, no
 * silk touch on the main-hand tool, world allowed, block listed, and reward positive.
 * giveMiningReward then deposits through EconomyService and sends the message and sound only when
 * the deposit reports success. The enabled flag is cached and refreshed by reload.
 */
package me.nso.rewards.reward;

import java.util.logging.Logger;

import me.nso.rewards.NsoRewardsPlugin;
import me.nso.rewards.async.AsyncTaskManager;
import me.nso.rewards.config.ConfigManager;
import me.nso.rewards.economy.EconomyService;
import me.nso.rewards.message.MessageService;
import me.nso.rewards.util.SoundUtil;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

public class MiningRewardManager {
    
    private final NsoRewardsPlugin plugin;
    private final ConfigManager configManager;
    private final EconomyService economyService;
    private final MessageService messageService;
    private final AsyncTaskManager asyncTaskManager;
    private final Logger logger;
    
    private boolean enabled;
    
    public MiningRewardManager(NsoRewardsPlugin plugin, ConfigManager configManager, 
                              EconomyService economyService, MessageService messageService,
                              AsyncTaskManager asyncTaskManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.economyService = economyService;
        this.messageService = messageService;
        this.asyncTaskManager = asyncTaskManager;
        this.logger = plugin.getLogger();
        this.enabled = configManager.isMiningRewardsEnabled();
    }
    
    public void handleBlockBreak(BlockBreakEvent event) {
        if (!enabled || !economyService.isEnabled()) {
            return;
        }
        
        Player player = event.getPlayer();
        Block block = event.getBlock();
        
        if (player == null || block == null) {
            return;
        }
        
        // 获取物品栏检查精准采集
        if (hasSilkTouch(player)) {
            return;
        }
        
        // 获取权限组配置
        ConfigManager.MiningRewardGroup rewardGroup = configManager.getMiningRewardGroup(player);
        
        // 检查世界是否被允许
        if (!rewardGroup.isAllowedInWorld(player)) {
            return;
        }
        
        // 获取方块类型
        String blockType = getBlockType(block);
        
        // 检查方块是否在奖励列表中
        if (!rewardGroup.hasBlockReward(blockType)) {
            return;
        }
        
        // 获取方块奖励金额
        double reward = rewardGroup.getBlockReward(blockType);
        if (reward <= 0) {
            return;
        }
        
        // 获取消息配置
        String messageTemplate = configManager.getMiningRewardMessage();
        String messageType = rewardGroup.getMessageType();
        String sound = rewardGroup.getSound();
        
        giveMiningReward(player, reward, blockType, messageTemplate, messageType, sound);
    }
    
    private void giveMiningReward(Player player, double reward, String blockType, String messageTemplate, 
                                 String messageType, String sound) {
        try {
            // Feedback waits for a successful deposit. Exceptions inside the future are logged by
            // exceptionally, and those thrown earlier are logged by the outer catch.
            economyService.depositPlayer(player, reward).thenAccept(success -> {
                if (success) {
                    sendMiningMessage(player, reward, blockType, messageTemplate, messageType, sound);
                }
            }).exceptionally(throwable -> {
                logger.warning("Failed to give mining reward to player " + player.getName() + ": " + throwable.getMessage());
                return null;
            });
        } catch (Exception e) {
            logger.warning("Error processing mining reward for player " + player.getName() + ": " + e.getMessage());
        }
    }
    
    private void sendMiningMessage(Player player, double amount, String blockType, String messageTemplate, 
                                  String messageType, String sound) {
        // The message and the sound are each skipped on their own when their setting is null or
        // empty.
        if (messageTemplate != null && !messageTemplate.isEmpty()) {
            String formattedMessage = messageService.formatMessage(messageTemplate, amount);
            messageService.sendMessage(player, formattedMessage, messageType);
        }
        
        if (sound != null && !sound.isEmpty()) {
            SoundUtil.playSound(player, sound);
        }
    }
    
    /**
     * An empty hand or air counts as no silk touch. Only enchantments on the main-hand item are
     * checked.
     */
    private boolean hasSilkTouch(Player player) {
        ItemStack tool = player.getInventory().getItemInMainHand();
        if (tool == null || tool.getType() == Material.AIR) {
            return false;
        }
        
        return tool.getEnchantments().containsKey(Enchantment.SILK_TOUCH);
    }
    
    private String getBlockType(Block block) {
        // 将方块名称转换为小写，支持BUKKIT命名规范
        return block.getType().name().toLowerCase();
    }
    
    /**
     * Turns a namespaced id into words: minecraft:diamond_ore splits on the colon into exactly two
     * parts, and diamond_ore becomes Diamond Ore. Input with no colon, or with more or fewer than
     * two parts after splitting (such as a:b:c), is returned unchanged.
     */
    private String getBlockDisplayName(String blockType) {
        // 尝试获取方块的显示名称
        // 如果方块类型包含命名空间，提取方块名称部分
        if (blockType.contains(":")) {
            String[] parts = blockType.split(":");
            if (parts.length == 2) {
                String blockName = parts[1];
                // 将 _ 替换为空格，并首字母大写
                String[] words = blockName.split("_");
                StringBuilder displayName = new StringBuilder();
                for (String word : words) {
                    // Empty pieces left by doubled or edge underscores are skipped, and trim
                    // removes the trailing space added after the last word.
                    if (!word.isEmpty()) {
                        displayName.append(Character.toUpperCase(word.charAt(0)))
                               .append(word.substring(1).toLowerCase())
                               .append(" ");
                    }
                }
                return displayName.toString().trim();
            }
        }
        
        // 如果不匹配格式，返回原始类型
        return blockType;
    }
    
    public void reload() {
        this.enabled = configManager.isMiningRewardsEnabled();
    }
    
    public boolean isEnabled() {
        return enabled;
    }
}
