/*
 * Boots the rewards plugin: it first sets up the platform scheduler, then builds the shared
 * services (config, player data, messages, async tasks, economy and points). It hands those same
 * instances to the reward managers, event listeners and commands that use them. Every object is
 * kept in a field and exposed through a getter, and the static instance lets other code reach
 * them. On disable it tears things down in dependency order: the online reward timer, then all
 * scheduled tasks, then the player data store.
 */
package me.nso.rewards;

import me.nso.rewards.async.AsyncTaskManager;
import me.nso.rewards.command.HongbaoCommand;
import me.nso.rewards.command.MainCommand;
import me.nso.rewards.config.ConfigManager;
import me.nso.rewards.config.PlayerDataManager;
import me.nso.rewards.database.DatabaseManager;
import me.nso.rewards.dialog.DialogManager;
import me.nso.rewards.economy.EconomyService;
import me.nso.rewards.economy.PointsService;
import me.nso.rewards.hongbao.HongBaoInputListener;
import me.nso.rewards.hongbao.HongBaoManager;
import me.nso.rewards.listener.DialogClickListener;
import me.nso.rewards.listener.HongBaoListener;
import me.nso.rewards.listener.MiningListener;
import me.nso.rewards.listener.MobKillListener;
import me.nso.rewards.listener.PlayerDeathListener;
import me.nso.rewards.listener.StorageListener;
import me.nso.rewards.message.MessageService;
import me.nso.rewards.papi.NsoRewardsExpansion;
import me.nso.rewards.platform.Platform;
import me.nso.rewards.platform.PlatformSchedulerFactory;
import me.nso.rewards.reward.DeathPenaltyManager;
import me.nso.rewards.reward.KillRewardManager;
import me.nso.rewards.reward.MiningRewardManager;
import me.nso.rewards.reward.OnlineRewardManager;
import me.nso.rewards.reward.SignInRewardManager;
import me.nso.rewards.util.SoundUtil;
import me.nso.rewards.util.UpdateChecker;

import org.bstats.bukkit.Metrics;
import org.bukkit.plugin.java.JavaPlugin;

public class NsoRewardsPlugin extends JavaPlugin {
    
    /**
     * Set at the start of onEnable and never cleared, so getInstance returns null before enabling
     * and still returns this plugin after disabling.
     */
    private static NsoRewardsPlugin instance;
    private ConfigManager configManager;
    private PlayerDataManager playerDataManager;
    private DatabaseManager databaseManager;
    private EconomyService economyService;
    private PointsService pointsService;
    private MessageService messageService;
    private AsyncTaskManager asyncTaskManager;
    
    private SignInRewardManager signInRewardManager;
    private OnlineRewardManager onlineRewardManager;
    private MiningRewardManager miningRewardManager;
    private KillRewardManager killRewardManager;
    private DeathPenaltyManager deathPenaltyManager;
    private HongBaoManager hongBaoManager;
    
    @Override
    public void onEnable() {
        // Assigned first so that getInstance already returns this plugin while the rest of
        // onEnable runs.
        instance = this;
        
        getLogger().info("  ███╗   ██╗ ███████╗  ██████╗ ");
        getLogger().info("  ████╗  ██║ ██╔════╝ ██╔═══██╗");
        getLogger().info("  ██╔██╗ ██║ ███████╗ ██║   ██║");
        getLogger().info("  ██║╚██╗██║ ╚════██║ ██║   ██║");
        getLogger().info("  ██║ ╚████║ ███████║ ╚██████╔╝");
        getLogger().info("  ╚═╝  ╚═══╝ ╚══════╝  ╚═════╝ Rewards");
        getLogger().info(" 感谢使用本插件，如遇到问题，请添加作者QQ10000000进行反馈 ");
        getLogger().info("  ");
        
        // Platform detection and scheduler setup have to come before AsyncTaskManager is built,
        // because its constructor takes its scheduler from PlatformSchedulerFactory.get().
        Platform.detect(this);
        PlatformSchedulerFactory.init(this);
        
        DialogManager.init(this);
        // The dialog click listener is registered only when DialogManager, initialised just above,
        // reports dialog support.
        if (DialogManager.isDialogSupported()) {
            getServer().getPluginManager().registerEvents(new DialogClickListener(this), this);
        }
        
        configManager = new ConfigManager(this);
        playerDataManager = new PlayerDataManager(this);
        // The database manager is not built here but taken from PlayerDataManager, so the cleanup
        // call below can only follow that construction.
        databaseManager = playerDataManager.getDatabaseManager();
        
        databaseManager.cleanupOldRecordsAsync(7);
        
        messageService = new MessageService(this);
        asyncTaskManager = new AsyncTaskManager(this);
        
        economyService = new EconomyService(this);
        // A missing Vault only logs a warning; the same service object is still passed to every
        // manager below whatever isEnabled returns.
        if (!economyService.isEnabled()) {
            getLogger().warning("Vault not found or no economy plugin installed. Economy features disabled.");
        }
        
        pointsService = new PointsService();
        if (!pointsService.isEnabled()) {
            getLogger().warning("PlayerPoints not found. Points features disabled.");
        }
        
        // Each manager receives the shared service instances created above rather than building
        // its own, so all of them must exist before this point.
        hongBaoManager = new HongBaoManager(this, configManager, economyService, 
                pointsService, messageService, asyncTaskManager);
        
        signInRewardManager = new SignInRewardManager(this, configManager, playerDataManager);
        
        onlineRewardManager = new OnlineRewardManager(this, configManager, 
                economyService, messageService, asyncTaskManager);
        // Only the online reward manager is started here; onDisable stops it before the async
        // tasks are cancelled.
        onlineRewardManager.start();
        
        miningRewardManager = new MiningRewardManager(this, configManager, 
                economyService, messageService, asyncTaskManager);
        
        killRewardManager = new KillRewardManager(this, configManager, 
                economyService, messageService, asyncTaskManager);
        
        deathPenaltyManager = new DeathPenaltyManager(this, configManager, 
                economyService, messageService, asyncTaskManager);
        
        getServer().getPluginManager().registerEvents(
                new MiningListener(this, miningRewardManager), this);
        getServer().getPluginManager().registerEvents(
                new MobKillListener(this, killRewardManager), this);
        getServer().getPluginManager().registerEvents(
                new PlayerDeathListener(this, deathPenaltyManager), this);
        getServer().getPluginManager().registerEvents(new HongBaoListener(this), this);
        getServer().getPluginManager().registerEvents(new HongBaoInputListener(this), this);
        getServer().getPluginManager().registerEvents(new StorageListener(this), this);
        
        MainCommand mainCommand = new MainCommand(this);
        getCommand("nsorewards").setExecutor(mainCommand);
        getCommand("nsorewards").setTabCompleter(mainCommand);
        
        // The hongbao command is wired only when getCommand finds it, so that command is optional.
        if (getCommand("hongbao") != null) {
            HongbaoCommand hongbaoCommand = new HongbaoCommand(this);
            getCommand("hongbao").setExecutor(hongbaoCommand);
            getCommand("hongbao").setTabCompleter(hongbaoCommand);
        }
        
        // Update checking is on unless check-update is set to false; a missing key counts as true.
        if (configManager.getConfig().getBoolean("check-update", true)) {
            new UpdateChecker(this).checkUpdate();
        }
        
        int pluginId = 28554;
        new Metrics(this, pluginId);
        
        SoundUtil.init(this);
        
        // The expansion is registered only when PlaceholderAPI is loaded, so it stays an optional
        // dependency.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new NsoRewardsExpansion(this).register();
            getLogger().info("PlaceholderAPI hook registered!");
        }
        
        getLogger().info("NsoRewards enabled!");
    }
    
    @Override
    public void onDisable() {
        // Each null check covers an onEnable that failed partway, where later fields were never
        // assigned.
        if (onlineRewardManager != null) {
            onlineRewardManager.stop();
        }
        
        if (asyncTaskManager != null) {
            asyncTaskManager.shutdown();
        }
        
        if (playerDataManager != null) {
            playerDataManager.close();
        }
        
        getLogger().info("nsoRewards disabled!");
    }
    
    public static NsoRewardsPlugin getInstance() {
        return instance;
    }
    
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }
    
    public EconomyService getEconomyService() {
        return economyService;
    }
    
    public PointsService getPointsService() {
        return pointsService;
    }
    
    public MessageService getMessageService() {
        return messageService;
    }
    
    public AsyncTaskManager getAsyncTaskManager() {
        return asyncTaskManager;
    }
    
    public SignInRewardManager getSignInRewardManager() {
        return signInRewardManager;
    }
    
    public HongBaoManager getHongBaoManager() {
        return hongBaoManager;
    }
    
    public OnlineRewardManager getOnlineRewardManager() {
        return onlineRewardManager;
    }
    
    public MiningRewardManager getMiningRewardManager() {
        return miningRewardManager;
    }
    
    public KillRewardManager getKillRewardManager() {
        return killRewardManager;
    }
    
    public DeathPenaltyManager getDeathPenaltyManager() {
        return deathPenaltyManager;
    }
    
    /**
     * Reads through playerDataManager on every call instead of the databaseManager field, so it
     * returns whatever that manager holds now and throws NullPointerException if playerDataManager
     * was never created.
     */
    public DatabaseManager getDatabaseManager() {
        return playerDataManager.getDatabaseManager();
    }
}
