/*
 * Reads the plugin's YAML files from its data folder and serves their values through typed
 * getters. Missing files are first copied from the bundled copies, or created empty for the GUI
 * and dialog files. On load, config.yml and messages.yml gain any keys that a newer bundled
 * config-version adds. The reward groups for the online, kill, mining and death modules are parsed
 * from config.yml into maps keyed by group name, rebuilt on every load or reload, and resolved per
 * player by permission and priority. Message lookups substitute {prefix}, translate & colour codes
 * and fall back to the key or a supplied default, while "min~max" reward strings are rolled to a
 * new random value on every read.
 */
package me.nso.rewards.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 配置管理器类
 * 
 * 功能：
 * 1. 加载和管理插件的所有配置文件（config.yml, messages.yml, gui/signin.yml, gui/hongbao.yml, gui/signin_dialog.yml, gui/hongbao_dialog.yml）
 * 2. 提供配置重载功能（/nsorewards reload）
 * 3. 实现配置文件自动版本升级（config-version）
 * 4. 提供彩色文本转换（& 符号）
 * 5. 基于权限优先级选择奖励组
 * 6. 将随机奖励字符串（如 "100~500"）解析为数值
 * 7. 管理多页签到 GUI 的页面内容
 * 
 * 配置版本控制：
 * - 支持 config-version 字段
 * - 当版本低于默认配置时，自动合并新增的配置项
 * - 用户自定义的配置不会被覆盖
 * 
 * 权限组系统：
 * - 每个奖励模块支持多个奖励组
 * - 组有优先级，玩家获得最高优先级的权限组奖励
 * - default 组在无权限时作为后备
 * 
 */
public class ConfigManager {
    /**
     * Supplies the data folder, the bundled resources, the logger and the permission-free file
     * access that every loader here relies on.
     */
    private final JavaPlugin plugin;
    
    /** config.yml - 插件主配置 */
    private FileConfiguration config;
    /**
     * Kept as a field because upgradeConfigFile reloads config from this file after saving merged
     * keys.
     */
    private File configFile;
    
    /** messages.yml - 消息配置 */
    private FileConfiguration messagesConfig;
    private File messagesFile;
    
    /** gui/signin.yml - 签到 GUI 配置 */
    private FileConfiguration signInGuiConfig;
    private File signInGuiFile;
    
    /** gui/hongbao.yml - 红包 GUI 配置 */
    private FileConfiguration hongbaoGuiConfig;
    private File hongbaoGuiFile;

    /** gui/signin_dialog.yml - 签到对话框配置 */
    private FileConfiguration signInDialogConfig;
    private File signInDialogFile;

    /** gui/hongbao_dialog.yml - 红包对话框配置 */
    private FileConfiguration hongbaoDialogConfig;
    private File hongbaoDialogFile;
    
    /**
     * Already colour-translated; getMessage puts it in place of {prefix} and translates the whole
     * result again.
     */
    private String messagePrefix;
    
    /** 各种奖励的权限组缓存 */
    private final Map<String, OnlineRewardGroup> onlineRewardGroups = new HashMap<>();
    /**
     * Each map is cleared and refilled by its load method, so a group removed from config.yml
     * disappears on load or reload; keys are the YAML child names under "<module>.groups".
     */
    private final Map<String, KillRewardGroup> killRewardGroups = new HashMap<>();
    private final Map<String, MiningRewardGroup> miningRewardGroups = new HashMap<>();
    private final Map<String, DeathPenaltyGroup> deathPenaltyGroups = new HashMap<>();


    /**
     * All files are read here, so the getters can be used as soon as construction returns.
     */
    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        loadConfigs();
    }

    /**
     * Order matters: each file is loaded into its field before upgradeConfigFile runs, because
     * that method reads the loaded field for the on-disk version and may replace it.
     */
    public void loadConfigs() {
        // config.yml
        configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            // The false flag means an existing file is never overwritten; the copy happens only
            // when the file is absent.
            plugin.saveResource("config.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(configFile);
        // Must follow the load above, since the upgrade reads config's config-version and can swap
        // in a freshly reloaded config.
        upgradeConfigFile(configFile, "config.yml");
        
        // messages.yml
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        // The messages upgrade reads messagesConfig, so it must come after messagesConfig is
        // assigned.
        upgradeConfigFile(messagesFile, "messages.yml");
        
        // gui folder
        File guiFolder = new File(plugin.getDataFolder(), "gui");
        if (!guiFolder.exists()) {
            // Creates the parent directory so the saveResource and createNewFile calls below have
            // somewhere to write.
            guiFolder.mkdirs();
        }
        
        // SignIn GUI
        signInGuiFile = new File(guiFolder, "signin.yml");
        if (!signInGuiFile.exists()) {
            // When no bundled copy exists, an empty file is created instead, so later lookups
            // yield nothing and the getters fall back to their in-code defaults. The GUI and
            // dialog files are never passed through the version upgrade.
            if (plugin.getResource("gui/signin.yml") != null) {
                plugin.saveResource("gui/signin.yml", false);
            } else {
                try {
                    signInGuiFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        signInGuiConfig = YamlConfiguration.loadConfiguration(signInGuiFile);
        
        // HongBao GUI
        hongbaoGuiFile = new File(guiFolder, "hongbao.yml");
        if (!hongbaoGuiFile.exists()) {
            if (plugin.getResource("gui/hongbao.yml") != null) {
                plugin.saveResource("gui/hongbao.yml", false);
            } else {
                try {
                    hongbaoGuiFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        hongbaoGuiConfig = YamlConfiguration.loadConfiguration(hongbaoGuiFile);

        // SignIn Dialog
        signInDialogFile = new File(guiFolder, "signin_dialog.yml");
        if (!signInDialogFile.exists()) {
            if (plugin.getResource("gui/signin_dialog.yml") != null) {
                plugin.saveResource("gui/signin_dialog.yml", false);
            } else {
                try {
                    signInDialogFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        signInDialogConfig = YamlConfiguration.loadConfiguration(signInDialogFile);

        // HongBao Dialog
        hongbaoDialogFile = new File(guiFolder, "hongbao_dialog.yml");
        if (!hongbaoDialogFile.exists()) {
            if (plugin.getResource("gui/hongbao_dialog.yml") != null) {
                plugin.saveResource("gui/hongbao_dialog.yml", false);
            } else {
                try {
                    hongbaoDialogFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        hongbaoDialogConfig = YamlConfiguration.loadConfiguration(hongbaoDialogFile);
        
        // Read after messages.yml and its upgrade, so a merged-in prefix is picked up; the default
        // is used when the key is absent.
        messagePrefix = translateColor(messagesConfig.getString("prefix", "&8[&cNsoRewards&8] "));
        
        // Groups are built after config.yml and its upgrade, so they see any merged-in group keys.
        loadOnlineRewardGroups();
        loadKillRewardGroups();
        loadMiningRewardGroups();
        loadDeathPenaltyGroups();
        
        plugin.getLogger().info("配置文件已加载 - 消息文件路径: " + messagesFile.getAbsolutePath());
    }

    /**
     * Replaces every config object and rebuilds the group maps. Unlike loadConfigs, it runs no
     * version upgrade and creates no gui folder. Only messages.yml and the two dialog files are
     * restored from bundled copies when missing; config.yml, signin.yml and hongbao.yml are read
     * as they are.
     */
    public void reloadConfigs() {
        configFile = new File(plugin.getDataFolder(), "config.yml");
        config = YamlConfiguration.loadConfiguration(configFile);
        
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        
        File guiFolder = new File(plugin.getDataFolder(), "gui");
        signInGuiFile = new File(guiFolder, "signin.yml");
        signInGuiConfig = YamlConfiguration.loadConfiguration(signInGuiFile);
        
        hongbaoGuiFile = new File(guiFolder, "hongbao.yml");
        hongbaoGuiConfig = YamlConfiguration.loadConfiguration(hongbaoGuiFile);
        
        signInDialogFile = new File(guiFolder, "signin_dialog.yml");
        if (!signInDialogFile.exists() && plugin.getResource("gui/signin_dialog.yml") != null) {
            plugin.saveResource("gui/signin_dialog.yml", false);
        }
        signInDialogConfig = YamlConfiguration.loadConfiguration(signInDialogFile);
        
        hongbaoDialogFile = new File(guiFolder, "hongbao_dialog.yml");
        if (!hongbaoDialogFile.exists() && plugin.getResource("gui/hongbao_dialog.yml") != null) {
            plugin.saveResource("gui/hongbao_dialog.yml", false);
        }
        hongbaoDialogConfig = YamlConfiguration.loadConfiguration(hongbaoDialogFile);
        
        messagePrefix = translateColor(messagesConfig.getString("prefix", "&8[&cNsoRewards&8] "));
        
        loadOnlineRewardGroups();
        loadKillRewardGroups();
        loadMiningRewardGroups();
        loadDeathPenaltyGroups();
        
        plugin.getLogger().info("配置文件已重载 - 消息文件路径: " + messagesFile.getAbsolutePath());
    }

    /**
     * Each child key under online-rewards.groups is expected to be a section; its key becomes both
     * the map key and the group name.
     */
    private void loadOnlineRewardGroups() {
        onlineRewardGroups.clear();
        ConfigurationSection groups = config.getConfigurationSection("online-rewards.groups");
        if (groups != null) {
            for (String key : groups.getKeys(false)) {
                onlineRewardGroups.put(key, new OnlineRewardGroup(key, groups.getConfigurationSection(key)));
            }
        }
    }

    /**
     * Same pattern as the online groups, reading kill-rewards.groups.
     */
    private void loadKillRewardGroups() {
        killRewardGroups.clear();
        ConfigurationSection groups = config.getConfigurationSection("kill-rewards.groups");
        if (groups != null) {
            for (String key : groups.getKeys(false)) {
                killRewardGroups.put(key, new KillRewardGroup(key, groups.getConfigurationSection(key)));
            }
        }
    }

    /**
     * Same pattern, reading mining-rewards.groups.
     */
    private void loadMiningRewardGroups() {
        miningRewardGroups.clear();
        ConfigurationSection groups = config.getConfigurationSection("mining-rewards.groups");
        if (groups != null) {
            for (String key : groups.getKeys(false)) {
                miningRewardGroups.put(key, new MiningRewardGroup(key, groups.getConfigurationSection(key)));
            }
        }
    }

    /**
     * Same pattern, reading death-penalty.groups.
     */
    private void loadDeathPenaltyGroups() {
        deathPenaltyGroups.clear();
        ConfigurationSection groups = config.getConfigurationSection("death-penalty.groups");
        if (groups != null) {
            for (String key : groups.getKeys(false)) {
                deathPenaltyGroups.put(key, new DeathPenaltyGroup(key, groups.getConfigurationSection(key)));
            }
        }
    }

    /**
     * 获取 config.yml 配置对象
     */
    public FileConfiguration getConfig() { return config; }
    
    /**
     * 获取 messages.yml 配置对象
     */
    public FileConfiguration getMessagesConfig() { return messagesConfig; }

    /**
     * These return the object current at call time; a later reloadConfigs assigns new objects, so
     * a caller that keeps a reference keeps the old values.
     */
    public FileConfiguration getSignInGuiConfig() { return signInGuiConfig; }
    public FileConfiguration getHongBaoGuiConfig() { return hongbaoGuiConfig; }
    public FileConfiguration getSignInDialogConfig() { return signInDialogConfig; }
    public FileConfiguration getHongBaoDialogConfig() { return hongbaoDialogConfig; }

    /**
     * When the key is missing, the key itself is returned untranslated, so the message path shows
     * in chat. For example, a value "{prefix}&aDone" becomes the coloured prefix followed by a
     * green "Done".
     */
    public String getMessage(String key) {
        if (messagesConfig == null) return key;
        String msg = messagesConfig.getString(key);
        if (msg == null) return key;
        return translateColor(msg.replace("{prefix}", messagePrefix));
    }
    
    /**
     * The fallback also gets {prefix} substitution and colour translation, except when
     * messagesConfig is not yet loaded; in that case def is returned raw.
     */
    public String getMessage(String key, String def) {
        if (messagesConfig == null) return def;
        String msg = messagesConfig.getString(key, def);
        return translateColor(msg.replace("{prefix}", messagePrefix));
    }
    
    /** 获取红包 GUI 消息（不处理 {prefix} 占位符） */
    public String getHongBaoGuiMessage(String key) {
        // Reads hongbao.yml instead of messages.yml and returns the key itself when it is absent.
        if (hongbaoGuiConfig == null) return key;
        String msg = hongbaoGuiConfig.getString(key);
        if (msg == null) return key;
        return translateColor(msg);
    }

    /**
     * 将 & 颜色代码转换为实际颜色
     * @param text 带颜色代码的文本
     * @return 转换后的文本
     */
    private String translateColor(String text) {
        // Replaces & followed by a valid colour or format code with the section sign, so "&aHi"
        // becomes "§aHi". An & before any other character is left as is.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public String getMessagePrefix() {
        return messagePrefix;
    }

    /** 根据玩家权限获取最优奖励组（优先级最高的有权限的组，或 default 组） */
    @SuppressWarnings("unchecked")
    private <T extends BaseRewardGroup> T getBestGroup(Player player, Map<String, T> groups) {
        // A group whose permission is null or empty passes hasPermission for every player, so it
        // competes on priority like any other. The strict > keeps the first of equal-priority
        // groups, and HashMap order is unspecified, so ties have no fixed winner. For example, vip
        // (priority 10, nso.vip) and default (priority 0, no permission) give vip to holders of
        // nso.vip and default to everyone else.
        T best = null;
        for (T group : groups.values()) {
            if (group.hasPermission(player)) {
                if (best == null || group.getPriority() > best.getPriority()) {
                    best = group;
                }
            }
        }
        // "default" is returned even if it names a permission the player lacks. The result is null
        // when no group qualifies and no "default" key exists.
        if (best == null) {
            // Try to return default if exists
            best = groups.get("default");
        }
        return best;
    }

    public OnlineRewardGroup getOnlineRewardGroup(Player player) {
        return getBestGroup(player, onlineRewardGroups);
    }

    public KillRewardGroup getKillRewardGroup(Player player) {
        return getBestGroup(player, killRewardGroups);
    }

    public MiningRewardGroup getMiningRewardGroup(Player player) {
        return getBestGroup(player, miningRewardGroups);
    }

    public DeathPenaltyGroup getDeathPenaltyGroup(Player player) {
        return getBestGroup(player, deathPenaltyGroups);
    }

    /**
     * Dialog GUI is on unless config.yml sets it false.
     */
    public boolean isUseDialogGui() {
        return config.getBoolean("gui.use-dialog-gui", true);
    }
    
    // --- Helper Methods for Modules ---

    public boolean isOnlineRewardsEnabled() { return config.getBoolean("online-rewards.enabled", true); }
    /**
     * Defaults to 600 when absent; the unit is decided by the caller.
     */
    public int getOnlineRewardInterval() { return config.getInt("online-rewards.interval", 600); }
    /**
     * Defaults to 0 when absent.
     */
    public int getMinPlayers() { return config.getInt("online-rewards.min-players", 0); }

    public boolean isKillRewardsEnabled() { return config.getBoolean("kill-rewards.enabled", true); }

    public boolean isMiningRewardsEnabled() { return config.getBoolean("mining-rewards.enabled", true); }

    public boolean isDeathPenaltyEnabled() { return config.getBoolean("death-penalty.enabled", true); }

    /**
     * 检查签到奖励是否启用
     */
    public boolean isSignInRewardsEnabled() {
        return config.getBoolean("signin-rewards.enabled", true);
    }
    
    /**
     * Like the other message getters, it goes through getMessage, so the default also gets
     * {prefix} and colour handling.
     */
    public String getSignInDisabledMessage() { return getMessage("signin.disabled", "&c签到功能未启用！"); }
    
    /**
     * Reads signin.yml with no {prefix} handling; the fallback def is colour-translated too.
     */
    public String getSignInGuiMessage(String key, String def) {
        if (signInGuiConfig == null) return def;
        String msg = signInGuiConfig.getString(key, def);
        return translateColor(msg);
    }
    
    /**
     * A page written as a nested list becomes one page, with each line translated and followed by
     * "\n", the last line included. A plain string is one page. Other element types are skipped.
     * For example, [["&aHi","Bye"], "&bP2"] yields "§aHi\nBye\n" and "§bP2".
     */
    public List<String> getSignInGuiPages() {
        if (signInGuiConfig == null) return new ArrayList<>();
        
        // Supports both list pages (lines joined into one page) and string pages
        List<?> pages = signInGuiConfig.getList("book.pages"); // YAML lists are dynamic
        if (pages == null) return new ArrayList<>();
        
        List<String> flatPages = new ArrayList<>();
        for (Object pageObj : pages) {
            if (pageObj instanceof List) {
                // A list of lines is combined into one book page
                StringBuilder pageContent = new StringBuilder();
                for (Object line : (List) pageObj) {
                    pageContent.append(translateColor(line.toString())).append("\n");
                }
                flatPages.add(pageContent.toString());
            } else if (pageObj instanceof String) {
                flatPages.add(translateColor((String)pageObj));
            }
        }
        return flatPages;
    }
    
    /**
     * Looks up "components." + path. Unlike getSignInGuiMessage, the fallback def is returned
     * untranslated, so a missing color key returns the raw "&a" text.
     */
    public String getSignInGuiComponent(String path, String def) {
        if (signInGuiConfig == null) return def;
        String val = signInGuiConfig.getString("components." + path);
        return val != null ? translateColor(val) : def;
    }
    
    public String getSignInMenuTitle() {
        return getSignInGuiMessage("book.title", "每日签到");
    }

    /**
     * Each status getter reads components.week_view.status.<state>.symbol, hover or color, with
     * the states signed, future, today_unsigned and missed.
     */
    public String getSignInGuiSigned() {
        return getSignInGuiComponent("week_view.status.signed.symbol", "✔");
    }
    public String getSignInGuiSignedHover() {
        return getSignInGuiComponent("week_view.status.signed.hover", "&a已签到");
    }
    public String getSignInGuiSignedColor() {
        return getSignInGuiComponent("week_view.status.signed.color", "&a");
    }

    public String getSignInGuiFuture() {
        return getSignInGuiComponent("week_view.status.future.symbol", "○");
    }
    public String getSignInGuiFutureHover() {
        return getSignInGuiComponent("week_view.status.future.hover", "&7未开始");
    }
    public String getSignInGuiFutureColor() {
        return getSignInGuiComponent("week_view.status.future.color", "&7");
    }

    public String getSignInGuiTodayUnsigned() {
        return getSignInGuiComponent("week_view.status.today_unsigned.symbol", "【点我签到】");
    }
    public String getSignInGuiTodayUnsignedHover() {
        return getSignInGuiComponent("week_view.status.today_unsigned.hover", "&e点击签到\n&7获得今日奖励");
    }
    public String getSignInGuiTodayUnsignedColor() {
        return getSignInGuiComponent("week_view.status.today_unsigned.color", "&6&l");
    }
    /**
     * The dialog GUI has its own symbol key, separate from the book symbol above.
     */
    public String getSignInGuiDialogTodayUnsigned() {
        return getSignInGuiComponent("week_view.status.today_unsigned.dialog_symbol", "○");
    }

    public String getSignInGuiMissed() {
        return getSignInGuiComponent("week_view.status.missed.symbol", "✖"); 
    }
    public String getSignInGuiMissedHover() {
        return getSignInGuiComponent("week_view.status.missed.hover", "&c未签到");
    }
    public String getSignInGuiMissedColor() {
        return getSignInGuiComponent("week_view.status.missed.color", "&c");
    }
    
    /**
     * Falls back to the key itself, so an unconfigured day shows its raw key.
     */
    public String getSignInDayName(String key) {
        return getSignInGuiComponent("week_view.days." + key, key);
    }

    public String getSignInPermission() { return config.getString("signin-rewards.permission", ""); }
    /**
     * Defaults to 0 when absent.
     */
    public int getSignInResetHour() { return config.getInt("signin-rewards.reset-hour", 0); }
    public String getSignInAlreadySignedMessage() { return getMessage("signin.already-signed", "&c你今天已经签到过了！"); }
    public String getSignInSuccessMessage() { return getMessage("signin.success", "&a签到成功！"); }
    public String getSignInReminderMessage() { return getMessage("signin.reminder", "&e别忘了今天签到哦！"); }
    public String getSignInNoPermissionMessage() { return getMessage("signin.no-permission", "&c你没有签到的权限！"); }
    
    /**
     * Only {prefix} is replaced here; {page}, {totalPages} and {date} in these texts are left for
     * the caller.
     */
    public String getSignInTopFooterText() { return getMessage("signin.top-footer-text", "&7 第 {page}/{totalPages} 页"); }
    public String getSignInTopTitle() { return getMessage("signin.top-title", "&7&l{date} 的签到排行"); }
    public String getSignInTopArrowPrev() { return getMessage("signin.top-arrow-prev", "&8&c<&r "); }
    public String getSignInTopArrowNext() { return getMessage("signin.top-arrow-next", " &8&c>&r"); }
    public String getSignInTopHeaderConsole() { return getMessage("signin.top-header-console", "&8&m<= &7{date} 的签到排行 &8&m=>"); }
    public String getSignInTopHoverPrevDay() { return getMessage("signin.top-hover-prev-day", "&7点击查看前一天"); }
    public String getSignInTopHoverNextDay() { return getMessage("signin.top-hover-next-day", "&7点击查看后一天"); }
    public String getSignInTopHoverPrevPage() { return getMessage("signin.top-hover-prev-page", "&7点击上一页"); }
    public String getSignInTopHoverNextPage() { return getMessage("signin.top-hover-next-page", "&7点击下一页"); }

    /**
     * 每日奖励配置类
     * 
     * 包含：
     * - 金币奖励数量
     * - 点卷奖励数量
     * - 物品奖励列表
     * - 命令奖励列表
     */
    public static class DailyReward {
        /** 金币数量 */
        private final double money;
        
        /** 点卷数量 */
        private final int points;
        
        /** 物品奖励列表 */
        private final List<String> items;
        
        /** 命令奖励列表 */
        private final List<String> commands;

        /**
         * A null commands list becomes an empty list, while items is stored as given.
         */
        public DailyReward(double money, int points, List<String> items, List<String> commands) {
            this.money = money;
            this.points = points;
            this.items = items;
            this.commands = commands != null ? commands : new ArrayList<>();
        }

        public double getMoney() { return money; }
        public int getPoints() { return points; }
        public List<String> getItems() { return items; }
        public List<String> getCommands() { return commands; }
    }

    /**
     * 根据天数获取每日签到奖励配置
     * 
     * @param day 签到天数
     * @return 每日奖励配置对象，如果不存在返回 null
     */
    public DailyReward getDailySignInReward(int day) {
        // Day 3 reads signin-rewards.rewards.day3. Amounts are rolled by parseRandomValue on every
        // call, so two calls can give different rewards. For points, the cast truncates: "1~3"
        // gives 1 or 2, never 3, because the roll stays below max.
        String path = "signin-rewards.rewards.day" + day;
        if (!config.contains(path)) return null;
        
        double money = parseRandomValue(config.getString(path + ".money", "0"));
        int points = (int) parseRandomValue(config.getString(path + ".points", "0"));
        List<String> items = config.getStringList(path + ".items");
        List<String> commands = config.getStringList(path + ".commands");
        
        return new DailyReward(money, points, items, commands);
    }

    /**
     * 获取首次签到奖励配置（额外模式）
     * 
     * @return 首次签到额外奖励对象
     */
    public DailyReward getFirstSignInReward() {
        // Returns null both when the section is absent and when its type is multiply, in any
        // letter case. Only the "extra" mode yields a reward object.
        String path = "signin-rewards.first-signin";
        if (!config.contains(path)) return null;
        
        String type = config.getString(path + ".type", "extra");
        if ("multiply".equalsIgnoreCase(type)) {
            return null;
        }
        
        double money = parseRandomValue(config.getString(path + ".money", "0"));
        int points = (int) parseRandomValue(config.getString(path + ".points", "0"));
        List<String> items = config.getStringList(path + ".items");
        List<String> commands = config.getStringList(path + ".commands");
        
        return new DailyReward(money, points, items, commands);
    }

    /**
     * Defaults to "extra" when unset.
     */
    public String getFirstSignInType() {
        return config.getString("signin-rewards.first-signin.type", "extra");
    }

    /**
     * Defaults to 2.0 when absent.
     */
    public double getFirstSignInMultiplier() {
        return config.getDouble("signin-rewards.first-signin.multiplier", 2.0);
    }

    /**
     * Unlike getFirstSignInReward, this ignores type and builds the reward whenever the section
     * exists.
     */
    public DailyReward getFirstSignInExtraReward() {
        String path = "signin-rewards.first-signin";
        if (!config.contains(path)) return null;
        
        double money = parseRandomValue(config.getString(path + ".money", "0"));
        int points = (int) parseRandomValue(config.getString(path + ".points", "0"));
        List<String> items = config.getStringList(path + ".items");
        List<String> commands = config.getStringList(path + ".commands");
        
        return new DailyReward(money, points, items, commands);
    }

    /**
     * Static so the nested static group classes can call it. A null or empty input gives 0. A
     * plain number such as "100" parses as 100. Any unparseable text gives 0.
     */
    private static double parseRandomValue(String value) {
        if (value == null || value.isEmpty()) return 0;
        value = value.trim();
        if (value.contains("~")) {
            // Only an exact two-part split takes the range path. "1~2~3" falls through to parsing
            // the whole string and returns 0, and "~5" splits into "" and "5", whose parse fails
            // and returns 0.
            String[] parts = value.split("~");
            if (parts.length == 2) {
                try {
                    double min = Double.parseDouble(parts[0].trim());
                    double max = Double.parseDouble(parts[1].trim());
                    // Math.random() is in [0,1), so "100~500" gives 100 + r*400, a value from 100
                    // up to but not including 500. Reversed bounds such as "500~100" give values
                    // above 100 up to 500.
                    return min + Math.random() * (max - min);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Each general or help text has an in-code default used when messages.yml lacks the key.
     */
    public String getOnlyPlayerMessage() { return getMessage("general.only-player", "&cOnly players can use this command!"); }
    public String getUnknownCommandMessage() { return getMessage("general.unknown-command", "&cUnknown command!"); }
    public String getHelpHeaderMessage() { return getMessage("help.header", "&8&m--------&c NsoRewards &8&m--------"); }
    public String getHelpHelpMessage() { return getMessage("help.help", "&c/nsorewards help &7- Show this help message"); }
    public String getHelpReloadMessage() { return getMessage("help.reload", "&c/nsorewards reload &7- Reload configuration"); }
    public String getHelpSigninMessage() { return getMessage("help.signin", "&c/nsorewards signin &7- Open sign in GUI"); }
    public String getHelpHongbaoMessage() { return getMessage("help.hongbao", "&c/nsorewards hongbao &7- HongBao commands"); }
    public String getHelpStorageMessage() { return getMessage("help.storage", "&c/nsr storage &7- 暂存箱子"); }
    public String getHelpSoundToggleMessage() { return getMessage("help.sound-toggle", "&c/nsr sound-toggle &7- 切换音效开关"); }
    public String getNoPermissionMessage() { return getMessage("general.no-permission", "&cYou don't have permission!"); }
    public String getReloadSuccessMessage() { return getMessage("general.reload-success", "&aConfiguration reloaded successfully!"); }
    
    // Module reward messages
    public String getOnlineRewardMessage() { return getMessage("online-rewards.message", "&a获得在线奖励 {amount} 金币"); }
    /**
     * {amount} is not replaced here; the module fills it in.
     */
    public String getKillRewardMessage() { return getMessage("kill-rewards.message", "&a击杀获得 {amount} 金币"); }
    public String getMiningRewardMessage() { return getMessage("mining-rewards.message", "&a挖掘获得 {amount} 金币"); }
    public String getDeathPenaltyMessage() { return getMessage("death-penalty.message", "&c死亡扣除 {amount} 金币"); }

    // --- Reward Group Classes ---

    public abstract static class BaseRewardGroup {
        /**
         * Filled once from the group's section in the constructor and read by getBestGroup and the
         * modules.
         */
        protected String name;
        protected int priority;
        protected String permission;
        protected String messageType;
        protected String sound;
        protected String worldFilterMode;
        protected List<String> worldFilterWorlds;

        /**
         * A missing permission stays null, which lets every player pass. The world filter mode
         * defaults to "false", which matches neither mode, so filtering is off.
         */
        public BaseRewardGroup(String name, ConfigurationSection section) {
            this.name = name;
            this.priority = section.getInt("priority", 0);
            this.permission = section.getString("permission");
            this.messageType = section.getString("message-type", "chat");
            this.sound = section.getString("sound");
            this.worldFilterMode = section.getString("world-filter.mode", "false");
            this.worldFilterWorlds = section.getStringList("world-filter.worlds");
        }
        
        /**
         * A null or empty permission means every player qualifies.
         */
        public boolean hasPermission(Player player) {
            return permission == null || permission.isEmpty() || player.hasPermission(permission);
        }
        
        public int getPriority() { return priority; }
        public String getMessageType() { return messageType; }
        public String getSound() { return sound; }
        
        /**
         * The mode check ignores case, but world names are matched exactly. With a whitelist of
         * [world], a player in world_nether is rejected; with the same blacklist, that player is
         * allowed.
         */
        public boolean isAllowedInWorld(Player player) {
            String worldName = player.getWorld().getName();
            if (worldFilterMode.equalsIgnoreCase("whitelist")) {
                return worldFilterWorlds.contains(worldName);
            } else if (worldFilterMode.equalsIgnoreCase("blacklist")) {
                return !worldFilterWorlds.contains(worldName);
            }
            return true;
        }
    }

    public static class OnlineRewardGroup extends BaseRewardGroup {
        private final String amount;
        
        public OnlineRewardGroup(String name, ConfigurationSection section) {
            super(name, section);
            // Kept as a string so each getAmount call rolls a fresh value from a "min~max" range.
            this.amount = section.getString("amount", "0");
        }
        
        public double getAmount() {
            return parseRandomValue(amount);
        }
    }

    public static class KillRewardGroup extends BaseRewardGroup {
        private final double defaultAmount;
        private final Map<String, Double> mobRewards = new HashMap<>();
        
        public KillRewardGroup(String name, ConfigurationSection section) {
            super(name, section);
            // Used for any entity without its own entry under mob-rewards.
            this.defaultAmount = section.getDouble("default-amount", 0);
            
            ConfigurationSection mobs = section.getConfigurationSection("mob-rewards");
            if (mobs != null) {
                for (String key : mobs.getKeys(false)) {
                    // Keys are stored as written. getReward looks up the lowercased EntityType
                    // name, so only lowercase keys such as zombie can ever match, and ZOMBIE never
                    // will.
                    mobRewards.put(key, mobs.getDouble(key));
                }
            }
        }
        
        public double getReward(EntityType type) {
            return mobRewards.getOrDefault(type.name().toLowerCase(), defaultAmount);
        }
    }

    public static class MiningRewardGroup extends BaseRewardGroup {
        private final Map<String, Double> blockRewards = new HashMap<>();
        
        public MiningRewardGroup(String name, ConfigurationSection section) {
            super(name, section);
            // Block keys are stored exactly as written, and lookups are case-sensitive against the
            // caller's string.
            ConfigurationSection blocks = section.getConfigurationSection("block-rewards");
            if (blocks != null) {
                for (String key : blocks.getKeys(false)) {
                    blockRewards.put(key, blocks.getDouble(key));
                }
            }
        }
        
        /**
         * Separates a block with no entry from one configured as 0, which getBlockReward alone
         * cannot.
         */
        public boolean hasBlockReward(String blockType) {
            return blockRewards.containsKey(blockType);
        }
        
        public double getBlockReward(String blockType) {
            return blockRewards.getOrDefault(blockType, 0.0);
        }
    }

    public static class DeathPenaltyGroup extends BaseRewardGroup {
        private final double minPenalty;
        private final double maxPenalty;
        private final boolean usePercentage;
        private final double percentage;
        
        public DeathPenaltyGroup(String name, ConfigurationSection section) {
            super(name, section);
            this.minPenalty = section.getDouble("min-penalty", 0);
            this.maxPenalty = section.getDouble("max-penalty", 0);
            // use-percentage is read as a number; any value above 0 turns percentage mode on and
            // is kept as the percentage.
            double val = section.getDouble("use-percentage", 0);
            this.usePercentage = val > 0;
            this.percentage = val;
        }
        
        public double getMinPenalty() { return minPenalty; }
        public double getMaxPenalty() { return maxPenalty; }
        public boolean isUsePercentage() { return usePercentage; }
        public double getPercentage() { return percentage; }
    }

    // --- Config Version Management ---

    private void upgradeConfigFile(File file, String resourcePath) {
        // Get config version: for messages.yml use messagesConfig, for config.yml use config
        int diskVersion = config.getInt("config-version", 0);
        // diskVersion is first read from config.yml and replaced for messages.yml, so each file is
        // compared against its own config-version.
        if ("messages.yml".equals(resourcePath)) {
            diskVersion = messagesConfig.getInt("config-version", 0);
        }
        
        // The resource stream is closed by try-with-resources. When there is no bundled copy, no
        // upgrade happens.
        try (InputStream defStream = plugin.getResource(resourcePath)) {
            if (defStream == null) return;
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defStream, StandardCharsets.UTF_8));
            int defaultVersion = defaultConfig.getInt("config-version", 0);
            
            // An equal or newer on-disk version skips merging. For example, disk 2 against bundled
            // 3 proceeds.
            if (diskVersion >= defaultVersion) return;
            
            FileConfiguration target = "messages.yml".equals(resourcePath) ? messagesConfig : config;
            boolean changed = mergeMissing(defaultConfig, target);
            // When nothing was added, the version is neither bumped nor saved, so the comparison
            // repeats on every load until a key is merged.
            if (changed) {
                target.set("config-version", defaultVersion);
                target.save(file);
                plugin.getLogger().info("已更新 " + file.getName() + "，自动合并了新增的配置项");
                
                if ("messages.yml".equals(resourcePath)) {
                    // Reloads from disk after saving so the field matches the rewritten file.
                    messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
                } else {
                    // Reload config
                    config = YamlConfiguration.loadConfiguration(configFile);
                }
            }
        } catch (Exception e) {
            // Any failure is logged as a warning, and the already-loaded config stays in use.
            plugin.getLogger().log(Level.WARNING, "升级配置文件失败: " + file.getName(), e);
        }
    }
    
    /**
     * Only adds keys that are absent and never overwrites user values. For example, defaults a.b
     * and a.c against a user file with a.b=5 adds a.c and keeps 5. When the user holds a plain
     * value where the default has a section, that key is skipped.
     */
    private boolean mergeMissing(ConfigurationSection source, ConfigurationSection target) {
        boolean changed = false;
        for (String key : source.getKeys(false)) {
            if (source.isConfigurationSection(key)) {
                if (!target.contains(key)) {
                    target.set(key, source.get(key));
                    changed = true;
                } else {
                    // Recursively check sub-sections if both are sections
                    ConfigurationSection src = source.getConfigurationSection(key);
                    ConfigurationSection tgt = target.getConfigurationSection(key);
                    if (src != null && tgt != null) {
                        // The recursive call comes first so it always runs; writing changed first
                        // would short-circuit once changed is true and skip deeper merges.
                        changed = mergeMissing(src, tgt) || changed;
                    }
                }
            } else {
                if (!target.contains(key)) {
                    target.set(key, source.get(key));
                    changed = true;
                }
            }
        }
        return changed;
    }
}
