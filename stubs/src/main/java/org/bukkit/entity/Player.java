// Stand-in for the Bukkit API (Paper flavour): an online player, also an adventure Audience.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends LivingEntity, OfflinePlayer, CommandSender {
    @Override
    String getName();
    PlayerInventory getInventory();
    void closeInventory();
    void openBook(ItemStack book);
    boolean performCommand(String command);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void playSound(Location location, String sound, float volume, float pitch);
    @Override
    Spigot spigot();

    /** Spigot extras of a player. */
    class Spigot extends CommandSender.Spigot {
        /**
         * Throws UnsupportedOperationException, as in Bukkit, until an implementation overrides
         * it.
         */
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException();
        }
    }
}
