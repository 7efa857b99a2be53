// Stand-in for the Bukkit API (Paper flavour): something that can run commands and receive messages.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;

public interface CommandSender extends Audience {
    void sendMessage(String message);
    void sendMessage(String... messages);
    String getName();
    boolean hasPermission(String permission);
    boolean isOp();
    Server getServer();
    Spigot spigot();

    /** Spigot extras of a command sender. */
    class Spigot {
        public void sendMessage(BaseComponent component) { sendMessage(new BaseComponent[]{component}); }
        public void sendMessage(BaseComponent... components) { throw new UnsupportedOperationException(); }
    }
}
