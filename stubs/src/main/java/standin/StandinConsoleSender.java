// Stand-in host: the console; every message prints as "[console] text".
package standin;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.ConsoleCommandSender;

/**
 * Prints each message line as "[console] text"; null strings are skipped.
 */
public class StandinConsoleSender implements ConsoleCommandSender {
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            print(TextRender.bungee(components, null));
        }
    };

    private void print(String text) {
        for (String line : TextRender.lines(text)) StandinServer.out("[console] " + line);
    }

    @Override public void sendMessage(String message) { if (message != null) print(TextRender.plain(message)); }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public Spigot spigot() { return spigot; }
}
