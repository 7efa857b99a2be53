// Stand-in for the Bukkit API (Paper flavour): something that can run commands and receive messages.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.md_5.bungee.api.chat.BaseComponent;

public interface CommandSender extends Audience {
    void sendMessage(String message);
    boolean hasPermission(String permission);
    Spigot spigot();

    /** Spigot extras of a command sender. */
    class Spigot {
        public void sendMessage(BaseComponent component) { sendMessage(new BaseComponent[]{component}); }
        public void sendMessage(BaseComponent... components) { throw new UnsupportedOperationException(); }
    }
}
