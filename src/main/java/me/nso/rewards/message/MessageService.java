/*
 * Turns reward message templates into player output: formatMessage fills {amount} with a
 * two-decimal number, and sendMessage colours the text and routes it to chat, the action bar or a
 * title, chosen by a case-insensitive type name.
 */
package me.nso.rewards.message;

import me.nso.rewards.NsoRewardsPlugin;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * 奖励消息服务
 * 填充 {amount} 占位符，并按奖励组的 message-type 发送给玩家
 */
public class MessageService {

    private final NsoRewardsPlugin plugin;

    public MessageService(NsoRewardsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 填充金额占位符，保留两位小数。例如 12.5 变为 "12.50"
     */
    public String formatMessage(String template, double amount) {
        if (template == null) {
            return "";
        }
        return template.replace("{amount}", String.format("%.2f", amount));
    }

    /**
     * 按类型发送消息: chat（默认）、actionbar、title。未知或空类型按 chat 发送
     */
    public void sendMessage(Player player, String message, String messageType) {
        // A null or empty message sends nothing, so a null template that formatMessage turned into
        // "" is skipped quietly.
        if (player == null || message == null || message.isEmpty()) {
            return;
        }
        // Messages from ConfigManager are already coloured; this only catches raw & codes.
        String text = ChatColor.translateAlternateColorCodes('&', message);
        String type = messageType == null ? "chat" : messageType.toLowerCase();

        switch (type) {
            case "actionbar":
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(text));
                break;
            case "title":
                // The title has an empty subtitle and fades in over 10 ticks, stays 70 and fades
                // out over 20, at 20 ticks a second.
                player.sendTitle(text, "", 10, 70, 20);
                break;
            default:
                player.sendMessage(text);
                break;
        }
    }
}
