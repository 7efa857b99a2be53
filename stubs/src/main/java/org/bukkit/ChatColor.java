// Stand-in for the Bukkit API: legacy chat colour codes, handed on to bungeecord-chat's ChatColor.
package org.bukkit;

public final class ChatColor {
    private ChatColor() {
    }

    public static String stripColor(String input) {
        return net.md_5.bungee.api.ChatColor.stripColor(input);
    }

    public static String translateAlternateColorCodes(char alt, String text) {
        return net.md_5.bungee.api.ChatColor.translateAlternateColorCodes(alt, text);
    }
}
