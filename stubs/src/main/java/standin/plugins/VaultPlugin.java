// Stand-in host: the "Vault" plugin, registering the in-memory economy as a service.
package standin.plugins;

import java.io.File;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers its in-memory economy as the Economy service when enabled.
 */
public class VaultPlugin extends JavaPlugin {
    private final StandinEconomy economy = new StandinEconomy();

    public VaultPlugin(File dataFolder) {
        super(new PluginDescriptionFile("Vault", "1.7.3", VaultPlugin.class.getName()), dataFolder);
    }

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
    }

    public StandinEconomy getEconomy() { return economy; }
}
