// Stand-in host: the console; every message prints as "[console] text".
package standin;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public class StandinConsoleSender implements ConsoleCommandSender {
    private final StandinServer server;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            print(TextRender.bungee(components, null));
        }
    };

    StandinConsoleSender(StandinServer server) { this.server = server; }

    private void print(String text) {
        for (String line : TextRender.lines(text)) StandinServer.out("[console] " + line);
    }

    @Override public void sendMessage(String message) { if (message != null) print(TextRender.plain(message)); }
    @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public Server getServer() { return server; }
    @Override public Spigot spigot() { return spigot; }
}
