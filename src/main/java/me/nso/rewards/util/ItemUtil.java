/*
 * Produces chat text for item stacks and for legacy color-coded strings. For an item it prefers
 * the custom display name, otherwise it builds a vanilla translation key that the client renders
 * in its own language; separately, it converts ampersand color codes into Adventure components.
 */
package me.nso.rewards.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.TranslatableComponent;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * 物品工具类
 * 用于获取ItemStack的名称组件，支持原版翻译
 */
public class ItemUtil {
    
    /**
     * 获取物品的名称组件
     * 优先使用自定义显示名称，否则使用原版翻译键
     * 
     * @param item 物品堆栈
     * @return 物品名称的BaseComponent
     */
    public static BaseComponent getNameComponent(ItemStack item) {
        // Null and air stacks return the fixed text Air early, so the later calls never read a
        // missing type.
        if (item == null || item.getType() == Material.AIR) {
            return new TextComponent("Air");
        }
        
        // 检查是否有自定义显示名称
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            // 有自定义名称，直接使用
            return new TextComponent(item.getItemMeta().getDisplayName());
        }
        
        // 使用原版翻译键
        try {
            String key = item.getType().getKey().getKey(); // 例如: "diamond_sword", "oak_planks"
            String namespace = item.getType().getKey().getNamespace(); // 例如: "minecraft"
            
            // 构建翻译键: item.minecraft.diamond_sword 或 block.minecraft.oak_planks
            String translationKey;
            // A block material keyed minecraft:oak_planks yields block.minecraft.oak_planks, while
            // minecraft:diamond_sword yields item.minecraft.diamond_sword.
            if (item.getType().isBlock()) {
                translationKey = "block." + namespace + "." + key;
            } else {
                translationKey = "item." + namespace + "." + key;
            }
            
            return new TranslatableComponent(translationKey);
        } catch (Exception e) {
            // 如果翻译键构建失败，回退到英文名称
            return new TextComponent(item.getType().name());
        }
    }
    
    /**
     * 将 Bukkit/经典文本（支持 &amp; 颜色符）转换为 Adventure 组件。
     */
    public static Component legacyToAdventure(String legacy) {
        if (legacy == null || legacy.isEmpty()) {
            return Component.empty();
        }
        // Every ampersand becomes the section sign that the legacySection serializer parses, so
        // "&aHi" turns into a green "Hi".
        String section = legacy.replace('&', '\u00A7');
        return LegacyComponentSerializer.legacySection().deserialize(section);
    }
}
