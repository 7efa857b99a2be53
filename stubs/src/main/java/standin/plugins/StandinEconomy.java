// Stand-in host: an in-memory economy served through Vault; withdrawals fail when the balance is short.
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

/**
 * Holds balances in memory per player id, with a missing id counting as zero. A withdrawal of a
 * negative amount or of more than the balance fails and leaves the balance unchanged.
 */
public class StandinEconomy implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override public String getName() { return "StandinEconomy"; }
    @Override public double getBalance(OfflinePlayer player) { return getBalance(player.getUniqueId()); }

    public double getBalance(UUID id) { return balances.getOrDefault(id, 0.0); }

    public void setBalance(UUID id, double amount) { balances.put(id, amount); }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0 || balance < amount) return new EconomyResponse(ResponseType.FAILURE);
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(ResponseType.SUCCESS);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(ResponseType.FAILURE);
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(ResponseType.SUCCESS);
    }
}
