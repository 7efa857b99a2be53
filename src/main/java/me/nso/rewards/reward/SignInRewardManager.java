/*
 * Records daily sign-ins and grants the configured rewards for each weekday. A sign-in day string
 * is computed from the local date, moved back one day when the clock is before a configured reset
 * hour. That string keys the signed-date checks, the streak arithmetic, the in-memory daily rank
 * counter and the choice of reward. Join and quit events fill and empty a per-player cache of
 * sign-in records, and the online sign-in path refuses to run until that cache holds the player.
 * Online sign-in gives money, points and items, with items that do not fit going to pending
 * storage, and it also runs console commands on the thread the platform needs. Offline sign-in
 * loads the record synchronously and sends every item to pending storage. The first signer of the
 * day gets either a multiplied base reward or an extra reward, depending on config.
 */
package me.nso.rewards.reward;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import me.nso.rewards.NsoRewardsPlugin;
import me.nso.rewards.config.ConfigManager;
import me.nso.rewards.config.PlayerDataManager;
import me.nso.rewards.data.PlayerSignInData;
import me.nso.rewards.economy.EconomyService;
import me.nso.rewards.economy.PointsService;
import me.nso.rewards.gui.SignInGUI;
import me.nso.rewards.platform.Platform;
import me.nso.rewards.platform.PlatformScheduler;
import me.nso.rewards.platform.PlatformSchedulerFactory;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

public class SignInRewardManager implements Listener {

    private final NsoRewardsPlugin plugin;
    private final ConfigManager configManager;
    private final PlayerDataManager playerDataManager;
    private final EconomyService economyService;
    private final PointsService pointsService;
    private final PlatformScheduler scheduler;
    private final Logger logger;

    /**
     * Per-player records, filled asynchronously on join, on a cache miss or on reload. Entries are
     * removed on quit and cleared on reload. A missing entry makes handleSignIn answer "loading"
     * instead of signing in.
     */
    private final Map<UUID, PlayerSignInData> dataCache = new ConcurrentHashMap<>();
    /**
     * Number of sign-ins counted so far for lastSignInDay. Each sign-in takes the incremented
     * value as its rank. It is seeded from storage by refreshDailyCount and set back to 0 when
     * isNewSignInDay sees the day change.
     */
    private final AtomicInteger todaySignInCount = new AtomicInteger(0);
    /**
     * The sign-in day that todaySignInCount belongs to. It is written only by the constructor and
     * by isNewSignInDay.
     */
    private String lastSignInDay = "";

    private SignInGUI signInGUI;

    public SignInRewardManager(NsoRewardsPlugin plugin, ConfigManager configManager, PlayerDataManager playerDataManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.playerDataManager = playerDataManager;
        this.economyService = plugin.getEconomyService();
        this.pointsService = plugin.getPointsService();
        this.scheduler = PlatformSchedulerFactory.get();
        this.logger = plugin.getLogger();

        // After registration the onJoin and onQuit handlers start receiving events.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Setting the current day first means the first sign-in of that same day does not see a
        // rollover and wipe the seeded count.
        this.lastSignInDay = getSignInDateString();
        refreshDailyCount();
    }

    /**
     * With reset hour 4, a call at 02:30 returns yesterday's ISO date and a call at 04:00 returns
     * today's. A reset hour of 0 or less always uses the calendar date. The result is parsed back
     * with LocalDate.parse elsewhere, so it must stay in ISO yyyy-MM-dd form.
     */
    public String getSignInDateString() {
        LocalDate now = LocalDate.now();
        int resetHour = configManager.getSignInResetHour();
        if (resetHour > 0) {
            LocalDateTime nowTime = LocalDateTime.now();
            if (nowTime.getHour() < resetHour) {
                now = now.minusDays(1);
            }
        }
        return now.toString();
    }

    /**
     * Returns true only on the first call after the sign-in day changes, and it records the new
     * day so later calls that day return false.
     */
    private boolean isNewSignInDay() {
        String currentDay = getSignInDateString();
        if (!currentDay.equals(lastSignInDay)) {
            lastSignInDay = currentDay;
            return true;
        }
        return false;
    }

    /**
     * The persisted count arrives later on the future's thread and replaces whatever value is in
     * memory at that moment.
     */
    private void refreshDailyCount() {
        String today = getSignInDateString();
        playerDataManager.getDailySignInCountAsync(today).thenAccept(count -> todaySignInCount.set(count));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // With sign-in disabled, no data is loaded on join, so handleSignIn would later find no
        // cache entry.
        if (!configManager.isSignInRewardsEnabled()) return;

        Player player = event.getPlayer();
        
        // 权限检查
        String permission = configManager.getSignInPermission();
        // A null or empty permission setting lets every player through.
        if (permission != null && !permission.isEmpty() && !player.hasPermission(permission)) return;

        UUID uuid = player.getUniqueId();

        // 异步加载数据
        playerDataManager.getSignInDataAsync(uuid).thenAccept(data -> {
            // 数据清洗：清理旧的记录
            cleanUpOldDates(data);

            // The put can run on the thread that completes the future; ConcurrentHashMap lets this
            // happen alongside main-thread reads.
            dataCache.put(uuid, data);
            // 发送提醒（回到主线程）
            scheduler.runGlobal(() -> {
                // The player is looked up again by UUID because they may have left while the data
                // was loading.
                Player p = Bukkit.getPlayer(uuid);
                if (p != null && p.isOnline()) {
                    // 再次检查缓存，确保数据已更新
                    PlayerSignInData cachedData = dataCache.get(uuid);
                    // The day string is recomputed when the reminder is sent, so a reset hour
                    // passing during the load is taken into account.
                    if (cachedData != null && !cachedData.isSigned(getSignInDateString())) {
                        String reminderMsg = configManager.getSignInReminderMessage();
                        TextComponent component = new TextComponent("");
                        
                        // 查找占位符
                        String placeholder = "[点击签到]";
                        // If the message contains this token, the token becomes a clickable part.
                        // Otherwise the whole message is sent as plain legacy text.
                        int index = reminderMsg.indexOf(placeholder);
                        // A message laid out as "A[token]B" splits into before "A", middle
                        // "[token]" and after "B". The three parts are converted separately, so a
                        // colour code in "A" does not carry into the token or into "B".
                        if (index != -1) {
                            String before = reminderMsg.substring(0, index);
                            String middle = reminderMsg.substring(index, index + placeholder.length());
                            String after = reminderMsg.substring(index + placeholder.length());
                            
                            for (BaseComponent c : TextComponent.fromLegacyText(before)) component.addExtra(c);
                            
                            TextComponent clickPart = new TextComponent("");
                            for (BaseComponent c : TextComponent.fromLegacyText(middle)) clickPart.addExtra(c);
                            // Clicking the token makes the client run the sign-in command, which
                            // leads back into this manager.
                            clickPart.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/nsr signin"));
                            clickPart.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§7点击打开签到界面").create()));
                            component.addExtra(clickPart);
                            
                            for (BaseComponent c : TextComponent.fromLegacyText(after)) component.addExtra(c);
                        } else {
                            for (BaseComponent c : TextComponent.fromLegacyText(reminderMsg)) component.addExtra(c);
                        }
                        
                        p.spigot().sendMessage(component);
                    }
                }
            });
        });
    }

    /**
     * Loads a record without sending a reminder. Used on a cache miss in handleSignIn and by
     * reload.
     */
    private void loadPlayerData(UUID uuid) {
        playerDataManager.getSignInDataAsync(uuid).thenAccept(data -> {
            cleanUpOldDates(data);
            dataCache.put(uuid, data);
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only the cache entry and the data manager's copy are dropped here; saving happens at
        // sign-in time.
        dataCache.remove(event.getPlayer().getUniqueId());
        playerDataManager.unloadPlayerData(event.getPlayer().getUniqueId());
    }

    /**
     * 数据清洗：删除不在当前自然周（周一至周日）内的记录
     */
    private void cleanUpOldDates(PlayerSignInData data) {
        // Bounds use the week of the sign-in day and are inclusive. Entries that fail to parse are
        // removed as well.
        LocalDate now = LocalDate.parse(getSignInDateString());
        // If the sign-in day is a Wednesday, the kept range runs from the Monday before to the
        // Sunday after. On a Monday, previousOrSame returns that same day.
        LocalDate startOfWeek = now.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDate endOfWeek = now.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));

        // The removal changes the record's own list before it is cached, so isSigned only ever
        // sees dates from this week.
        data.getSignedDates().removeIf(dateStr -> {
            try {
                LocalDate date = LocalDate.parse(dateStr);
                return date.isBefore(startOfWeek) || date.isAfter(endOfWeek);
            } catch (Exception e) {
                return true; // 无效格式也移除
            }
        });
    }


    /**
     * 打开签到界面
     */
    public void openCheckInGUI(Player player) {
        if (!configManager.isSignInRewardsEnabled()) {
            player.sendMessage(configManager.getMessage("signin.disabled", "&c签到功能未开启"));
            return;
        }
        // The GUI is created on first use and then reused for every player.
        if (signInGUI == null) {
            signInGUI = new SignInGUI(plugin, configManager, this);
        }
        signInGUI.open(player);
    }

    /**
     * 处理签到请求
     */
    public void handleSignIn(Player player) {
        if (!configManager.isSignInRewardsEnabled()) return;

        // 权限检查
        String permission = configManager.getSignInPermission();
        if (permission != null && !permission.isEmpty() && !player.hasPermission(permission)) {
            player.sendMessage(configManager.getSignInNoPermissionMessage());
            return;
        }

        UUID uuid = player.getUniqueId();
        // Null means the asynchronous load has not finished or never ran. A load is started and
        // the player has to try again.
        PlayerSignInData data = dataCache.get(uuid);
        if (data == null) {
            player.sendMessage(configManager.getMessage("signin.loading", "&c数据加载中，请稍后再试..."));
            loadPlayerData(uuid);
            return;
        }

        String dateStr = getSignInDateString();
        if (data.isSigned(dateStr)) {
            player.sendMessage(configManager.getSignInAlreadySignedMessage());
            return;
        }

        // 断签判断：如果昨天没签到，且今天不是上次签到
        if (data.getLastSignInDate() != null) {
            LocalDate last = LocalDate.parse(data.getLastSignInDate());
            LocalDate today = LocalDate.parse(dateStr);
            // If the last sign-in was Monday and today is Tuesday, the streak goes up by one. If
            // the last sign-in was Saturday and today is Tuesday, the streak resets to 1. A last
            // date equal to today leaves the streak unchanged.
            if (!last.plusDays(1).equals(today)) {
                if (!last.equals(today)) {
                    data.setContinuousStreak(1);
                }
            } else {
                data.setContinuousStreak(data.getContinuousStreak() + 1);
            }
        } else {
            data.setContinuousStreak(1);
        }

        // 执行签到逻辑
        data.addSignedDate(dateStr);
        // lastSignInDate is set only after the streak check above, which compares against the
        // previous value.
        data.setLastSignInDate(dateStr);
        data.setTotalSignIns(data.getTotalSignIns() + 1);

        // 更新今日排名
        if (isNewSignInDay()) {
            // The first sign-in after a day change starts counting from zero, so that player's
            // rank is 1.
            todaySignInCount.set(0);
        }
        // incrementAndGet gives each concurrent caller a distinct rank.
        int rank = todaySignInCount.incrementAndGet();

        // 记录签到顺序
        plugin.getDatabaseManager().recordSignInOrder(dateStr, uuid);

        // The persisted daily count is incremented only after the save future completes normally.
        // A failed save skips the increment.
        playerDataManager.saveSignInDataAsync(uuid, data)
            .thenCompose(v -> playerDataManager.incrementDailySignInCountAsync(dateStr));

        // 发放奖励（自动适配 Folia/Bukkit 线程）
        LocalDate today = LocalDate.parse(dateStr);
        // Day of week of the sign-in day, from 1 for Monday to 7 for Sunday.
        giveRewards(player, today.getDayOfWeek().getValue(), rank);

        // 发送成功消息
        String msg = configManager.getSignInSuccessMessage()
                .replace("{streak}", String.valueOf(data.getContinuousStreak()))
                .replace("{rank}", String.valueOf(rank));
        // {streak} and {rank} are filled from the values just computed.
        player.sendMessage(msg);

        // 刷新界面
        openCheckInGUI(player);
    }

    /**
     * 为离线玩家执行签到
     */
    public int[] handleSignInOffline(OfflinePlayer offlinePlayer) {
        // Return codes: {-1, 0} when sign-in is disabled, {-2, 0} when the player has already
        // signed today, and {streak, rank} otherwise.
        if (!configManager.isSignInRewardsEnabled()) {
            return new int[]{-1, 0};
        }

        UUID uuid = offlinePlayer.getUniqueId();

        // 同步加载玩家数据
        PlayerSignInData data = playerDataManager.getSignInData(uuid);
        // A player with no stored record starts from an empty one, so the streak becomes 1.
        if (data == null) {
            data = new PlayerSignInData();
        }

        String dateStr = getSignInDateString();
        if (data.isSigned(dateStr)) {
            return new int[]{-2, 0};
        }

        // 断签判断
        if (data.getLastSignInDate() != null) {
            LocalDate last = LocalDate.parse(data.getLastSignInDate());
            LocalDate today = LocalDate.parse(dateStr);
            // Same streak rule as the online path: consecutive days add one, any other earlier
            // date resets to 1, and the same day leaves the streak unchanged.
            if (last.plusDays(1).equals(today)) {
                data.setContinuousStreak(data.getContinuousStreak() + 1);
            } else if (!last.equals(today)) {
                data.setContinuousStreak(1);
            }
        } else {
            data.setContinuousStreak(1);
        }

        // 执行签到
        data.addSignedDate(dateStr);
        data.setLastSignInDate(dateStr);
        data.setTotalSignIns(data.getTotalSignIns() + 1);
        // The streak is captured here so the return value matches what was just saved.
        int streak = data.getContinuousStreak();

        if (isNewSignInDay()) {
            todaySignInCount.set(0);
        }
        // Offline sign-ins share the same counter, so they also compete for rank 1.
        int rank = todaySignInCount.incrementAndGet();

        // 记录签到顺序（异步）
        plugin.getDatabaseManager().recordSignInOrderAsync(dateStr, uuid);

        // 更新缓存并异步保存
        dataCache.put(uuid, data);
        playerDataManager.saveSignInDataAsync(uuid, data)
            .thenCompose(v -> playerDataManager.incrementDailySignInCountAsync(dateStr));

        // 离线发放奖励（物品入库 + 金币/点券 + 全局指令）
        LocalDate today = LocalDate.parse(dateStr);
        // Rewards are handed out after saving has started; none of the reward calls here wait for
        // the save.
        giveRewardsOffline(uuid, today.getDayOfWeek().getValue(), rank);

        return new int[]{streak, rank};
    }

    /**
     * 离线发放签到奖励
     */
    private void giveRewardsOffline(UUID uuid, int dayOfWeek, int rank) {
        // dayOfWeek runs from 1 for Monday to 7 for Sunday. A null reward for that day skips the
        // base reward, but the extra first-sign-in reward can still be given.
        ConfigManager.DailyReward reward = configManager.getDailySignInReward(dayOfWeek);
        if (reward != null) {
            // Only the type "multiply" scales the base reward, and only the type "extra" adds a
            // second reward. Any other type gives the plain base reward and nothing more.
            if (rank == 1 && "multiply".equalsIgnoreCase(configManager.getFirstSignInType())) {
                giveRewardOfflineMultiplied(uuid, reward, configManager.getFirstSignInMultiplier());
            } else {
                giveRewardOffline(uuid, reward);
            }
        }

        // Unlike the online path, offline first sign-ins send no broadcast.
        if (rank == 1) {
            if ("extra".equalsIgnoreCase(configManager.getFirstSignInType())) {
                ConfigManager.DailyReward firstReward = configManager.getFirstSignInExtraReward();
                if (firstReward != null) {
                    giveRewardOffline(uuid, firstReward);
                }
            }
        }
    }

    private void giveRewardOfflineMultiplied(UUID uuid, ConfigManager.DailyReward reward, double multiplier) {
        // With multiplier 1.5, money 100 becomes 150. Points are truncated, so 5 points become 7,
        // not 7.5.
        double money = reward.getMoney() * multiplier;
        if (money > 0) {
            economyService.depositPlayer(Bukkit.getOfflinePlayer(uuid), money);
        }

        int points = (int) (reward.getPoints() * multiplier);
        if (points > 0 && pointsService.isEnabled()) {
            pointsService.givePoints(uuid, points);
        }

        // 离线环境下所有物品直接入库
        List<ItemStack> pendingItems = new ArrayList<>();
        for (String itemStr : reward.getItems()) {
            ItemStack item = parseItemString(itemStr);
            if (item != null) {
                // Amounts are truncated and then raised to at least 1: one item times 0.5 gives 0,
                // which is stored as 1.
                int amount = (int) (item.getAmount() * multiplier);
                item.setAmount(amount < 1 ? 1 : amount);
                pendingItems.add(item);
            }
        }
        if (!pendingItems.isEmpty()) {
            playerDataManager.addPendingItemsAsync(uuid, pendingItems);
        }

        // 执行全局 console 指令
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
        // If the server knows no name for this UUID, the UUID string replaces {player} in the
        // commands.
        String playerName = offlinePlayer.getName() != null ? offlinePlayer.getName() : uuid.toString();
        dispatchRewardCommands(playerName, reward);
    }

    private void giveRewardOffline(UUID uuid, ConfigManager.DailyReward reward) {
        // 金币
        if (reward.getMoney() > 0) {
            economyService.depositPlayer(Bukkit.getOfflinePlayer(uuid), reward.getMoney());
        }

        // 点券
        if (reward.getPoints() > 0 && pointsService.isEnabled()) {
            pointsService.givePoints(uuid, reward.getPoints());
        }

        // 物品全部入库
        List<ItemStack> pendingItems = new ArrayList<>();
        for (String itemStr : reward.getItems()) {
            ItemStack item = parseItemString(itemStr);
            if (item != null) {
                pendingItems.add(item);
            }
        }
        if (!pendingItems.isEmpty()) {
            playerDataManager.addPendingItemsAsync(uuid, pendingItems);
        }

        // 执行全局 console 指令
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
        String playerName = offlinePlayer.getName() != null ? offlinePlayer.getName() : uuid.toString();
        dispatchRewardCommands(playerName, reward);
    }

    /**
     * On Folia the work is scheduled on the player's own scheduler and runs later. Elsewhere it
     * runs right away on the caller's thread.
     */
    private void giveRewards(Player player, int dayOfWeek, int rank) {
        // 确保在正确的线程中执行（自动适配 Folia/Bukkit）
        if (Platform.isFolia()) {
            scheduler.runForPlayer(player, () -> giveRewardsInternal(player, dayOfWeek, rank));
        } else {
            giveRewardsInternal(player, dayOfWeek, rank);
        }
    }

    private void giveRewardsInternal(Player player, int dayOfWeek, int rank) {
        // 基础奖励
        ConfigManager.DailyReward reward = configManager.getDailySignInReward(dayOfWeek);
        if (reward != null) {
            if (rank == 1 && "multiply".equalsIgnoreCase(configManager.getFirstSignInType())) {
                giveRewardMultiplied(player, reward, configManager.getFirstSignInMultiplier());
            } else {
                giveReward(player, reward);
            }
        }

        // 首签奖励
        if (rank == 1) {
            if ("extra".equalsIgnoreCase(configManager.getFirstSignInType())) {
                ConfigManager.DailyReward firstReward = configManager.getFirstSignInExtraReward();
                if (firstReward != null) {
                    giveReward(player, firstReward);
                }
            }
            // The broadcast goes out for every rank-1 online sign-in, whichever first-sign-in type
            // is configured.
            Bukkit.broadcastMessage(configManager.getMessage("signin.broadcast-first", "&e玩家 {player} 完成了今日首签！")
                    .replace("{player}", player.getName()));
        }
    }

    private void giveRewardMultiplied(Player player, ConfigManager.DailyReward reward, double multiplier) {
        double money = reward.getMoney() * multiplier;
        if (money > 0) economyService.depositPlayer(player, money);

        int points = (int) (reward.getPoints() * multiplier);
        if (points > 0) {
            if (pointsService.isEnabled()) pointsService.givePoints(player.getUniqueId(), points);
        }

        List<ItemStack> pendingItems = new ArrayList<>();
        for (String itemStr : reward.getItems()) {
            ItemStack item = parseItemString(itemStr);
            if (item != null) {
                int amount = (int) (item.getAmount() * multiplier);
                item.setAmount(amount < 1 ? 1 : amount);
                // addItem returns the stacks that did not fit. Those go to pending storage
                // together, with one notice for the whole reward.
                HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);
                if (!leftover.isEmpty()) {
                    pendingItems.addAll(leftover.values());
                }
            }
        }

        if (!pendingItems.isEmpty()) {
            playerDataManager.addPendingItemsAsync(player.getUniqueId(), pendingItems);
            player.sendMessage(configManager.getMessage("storage.stored", "&e背包已满，物品已存入暂存箱，请输入 &f/nsr storage &e领取！"));
        }

        // 执行全局 console 指令
        dispatchRewardCommands(player.getName(), reward);
    }

    private void giveReward(Player player, ConfigManager.DailyReward reward) {
        if (reward.getMoney() > 0) economyService.depositPlayer(player, reward.getMoney());
        if (reward.getPoints() > 0) {
            if (pointsService.isEnabled()) pointsService.givePoints(player.getUniqueId(), reward.getPoints());
        }

        List<ItemStack> pendingItems = new ArrayList<>();
        for (String itemStr : reward.getItems()) {
            ItemStack item = parseItemString(itemStr);
            if (item != null) {
                // Each parsed stack is added separately, and any part that did not fit is
                // collected for pending storage.
                HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);
                if (!leftover.isEmpty()) {
                    pendingItems.addAll(leftover.values());
                }
            }
        }

        if (!pendingItems.isEmpty()) {
            playerDataManager.addPendingItemsAsync(player.getUniqueId(), pendingItems);
            player.sendMessage(configManager.getMessage("storage.stored", "&e背包已满，物品已存入暂存箱，请输入 &f/nsr storage &e领取！"));
        }

        // 执行全局 console 指令
        dispatchRewardCommands(player.getName(), reward);
    }

    /**
     * 执行全局 console 指令（在线/离线通用）
     */
    private void dispatchRewardCommands(String playerName, ConfigManager.DailyReward reward) {
        // A reward without commands returns before any task is built or scheduled.
        if (reward.getCommands() == null || reward.getCommands().isEmpty()) return;

        // {player} is replaced in each command. Every dispatch is caught on its own, so one
        // failing command does not stop the ones after it.
        Runnable task = () -> {
            for (String command : reward.getCommands()) {
                String cmd = command.replace("{player}", playerName);
                try {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                } catch (Exception e) {
                    plugin.getLogger().warning("派发签到指令失败 [" + cmd + "]: " + e.getMessage());
                }
            }
        };

        // Folia runs console commands on the global scheduler. Other platforms dispatch inline on
        // the current thread.
        if (Platform.isFolia()) {
            scheduler.runGlobal(task);
        } else {
            task.run();
        }
    }

    /**
     * Accepts a fixed number or an inclusive "min~max" range. For example, "2~5" gives 2 plus
     * floor(random × 4), which is a value from 2 to 5. Empty or unparsable input gives 1.
     */
    private int parseItemAmount(String amountStr) {
        if (amountStr == null || amountStr.isEmpty()) return 1;
        amountStr = amountStr.trim();
        if (amountStr.contains("~")) {
            String[] parts = amountStr.split("~");
            // Text such as "1~2~3" splits into three parts, skips this branch, fails the plain
            // parse below and gives 1.
            if (parts.length == 2) {
                try {
                    int min = Integer.parseInt(parts[0].trim());
                    int max = Integer.parseInt(parts[1].trim());
                    return min + (int)(Math.random() * (max - min + 1));
                } catch (NumberFormatException ignored) {
                    return 1;
                }
            }
        }
        try {
            return Integer.parseInt(amountStr);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Expects "MATERIAL" or "MATERIAL{amount}". "DIAMOND{2~5}" splits into "DIAMOND" and "2~5}",
     * the brace is stripped, and a random amount from 2 to 5 is drawn. An unknown material returns
     * null, and callers skip it.
     */
    private ItemStack parseItemString(String itemStr) {
        if (itemStr == null || itemStr.isEmpty()) return null;
        try {
            String[] parts = itemStr.split("\\{");
            String materialName = parts[0];
            int amount = 1;
            if (parts.length > 1) {
                String amountStr = parts[1].replace("}", "");
                amount = parseItemAmount(amountStr);
            }
            Material material = Material.matchMaterial(materialName);
            if (material == null) return null;
            return new ItemStack(material, amount);
        } catch (Exception e) {
            logger.warning("解析物品奖励失败: " + itemStr);
            return null;
        }
    }

    // --- Getters ---
    public PlayerSignInData getData(UUID uuid) { return dataCache.get(uuid); }
    /**
     * Returns the in-memory count without checking for a day change, so right after the reset hour
     * it can still show the previous day's total.
     */
    public int getTodayRank() { return todaySignInCount.get(); }
    /**
     * The cache is emptied at once and refilled asynchronously, so sign-ins made right after a
     * reload can get the "loading" reply.
     */
    public void reload() {
        dataCache.clear();
        Bukkit.getOnlinePlayers().forEach(p -> loadPlayerData(p.getUniqueId()));
        refreshDailyCount();
    }
}
