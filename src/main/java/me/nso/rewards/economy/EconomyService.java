/*
 * Wraps the Vault Economy service found at construction or reload and exposes deposits,
 * withdrawals and balance checks. setupEconomy sets both economy and enabled, and every operation
 * checks them, returning false or 0.0 when no provider is available. Deposits and withdrawals run
 * through callSync on the platform scheduler and return a CompletableFuture. getBalance and has
 * call the provider directly on the caller's thread. The short deposit and withdraw methods simply
 * delegate to the longer-named ones.
 */
package me.nso.rewards.economy;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Logger;

import me.nso.rewards.NsoRewardsPlugin;
import me.nso.rewards.platform.PlatformScheduler;
import me.nso.rewards.platform.PlatformSchedulerFactory;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * 经济 API 的统一接口
 * 提供与 Vault 经济服务交互的方法
 */
public class EconomyService {
    
    private final NsoRewardsPlugin plugin;
    private final Logger logger;
    private final PlatformScheduler scheduler;
    
    /**
     * Can keep a previous provider after a failed reload, but enabled is then false, and every
     * operation checks enabled first.
     */
    private Economy economy;
    private boolean enabled;
    
    public EconomyService(NsoRewardsPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.scheduler = PlatformSchedulerFactory.get();
        // Lookup runs once here; reload repeats it.
        this.enabled = setupEconomy();
    }
    
    /**
     * 设置经济提供者
     */
    private boolean setupEconomy() {
        // Each failure path logs a warning and returns false; economy is assigned only once a
        // registration exists.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            logger.warning("未找到Vault插件，经济功能将不可用");
            return false;
        }
        
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager()
                .getRegistration(Economy.class);
        
        if (rsp == null) {
            logger.warning("未找到经济服务提供者");
            return false;
        }
        
        economy = rsp.getProvider();
        if (economy == null) {
            logger.warning("经济服务提供者为空");
            return false;
        }
        
        logger.info("经济插件已加载: " + economy.getName());
        return true;
    }
    
    /**
     * 在全局调度线程上调用 Vault API 的辅助方法，异常时结果为 false
     */
    private CompletableFuture<Boolean> callSync(Supplier<Boolean> supplier) {
        // The future completes only when scheduler.runGlobal runs the task; an exception from the
        // supplier is logged and turned into false instead of failing the future.
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        
        scheduler.runGlobal(() -> {
            try {
                future.complete(supplier.get());
            } catch (Exception e) {
                logger.severe("经济操作异常: " + e.getMessage());
                future.complete(false);
            }
        });
        
        return future;
    }
    
    /**
     * 向玩家存入金额 (异步版本，带回调)
     */
    public CompletableFuture<Boolean> depositPlayer(Player player, double amount) {
        return callSync(() -> {
            // Checked inside the task, so the state when the task runs, not when the call was
            // made, decides.
            if (!enabled || economy == null) {
                return false;
            }
            
            // A failed Vault transaction yields false; a thrown exception is handled by callSync.
            EconomyResponse response = economy.depositPlayer(player, amount);
            return response.transactionSuccess();
        });
    }
    
    /**
     * 向离线玩家存入金额 (异步版本，带回调)
     */
    public CompletableFuture<Boolean> depositPlayer(OfflinePlayer player, double amount) {
        return callSync(() -> {
            if (!enabled || economy == null) {
                return false;
            }
            
            EconomyResponse response = economy.depositPlayer(player, amount);
            return response.transactionSuccess();
        });
    }
    
    /**
     * 从玩家扣款 (异步版本，带回调)
     */
    public CompletableFuture<Boolean> withdrawPlayer(Player player, double amount) {
        return callSync(() -> {
            if (!enabled || economy == null) {
                return false;
            }
            
            EconomyResponse response = economy.withdrawPlayer(player, amount);
            return response.transactionSuccess();
        });
    }
    
    /**
     * 获取玩家余额 (同步，用于检查)
     */
    public double getBalance(Player player) {
        // Unlike the deposit methods this runs on the calling thread; a disabled economy or a
        // failing lookup reports 0.0.
        if (!enabled || economy == null) {
            return 0.0;
        }
        
        try {
            return economy.getBalance(player);
        } catch (Exception e) {
            logger.severe("获取玩家余额异常: " + e.getMessage());
            return 0.0;
        }
    }
    
    /**
     * 检查经济是否已启用
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * 获取经济提供者名称
     */
    public String getEconomyName() {
        // "None" when no provider has been assigned.
        return economy != null ? economy.getName() : "None";
    }
    
    /**
     * 重新加载经济提供者
     */
    public void reload() {
        // Re-runs the whole lookup; enabled follows the newest result.
        this.enabled = setupEconomy();
    }

    /** 检查玩家余额是否足够 */
    public boolean has(Player player, double amount) {
        // Because a disabled economy reports 0.0, has then returns true only for amounts of 0 or
        // less: has(p, 0) is true, has(p, 1) is false.
        return getBalance(player) >= amount;
    }

    /** depositPlayer 的别名 */
    public CompletableFuture<Boolean> deposit(Player player, double amount) {
        return depositPlayer(player, amount);
    }

    /** depositPlayer 的别名 */
    public CompletableFuture<Boolean> deposit(OfflinePlayer player, double amount) {
        return depositPlayer(player, amount);
    }

    /** withdrawPlayer 的别名 */
    public CompletableFuture<Boolean> withdraw(Player player, double amount) {
        return withdrawPlayer(player, amount);
    }
}
