// Stand-in host: a player who is not online (known from players.yml, or never seen).
package standin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public record StandinOfflinePlayer(String name, UUID uuid, boolean playedBefore) implements OfflinePlayer {
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return Bukkit.getPlayer(uuid) != null; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
}
