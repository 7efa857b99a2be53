/*
 * Keeps each player's sign-in record and list of pending reward items in memory, backed by SQL
 * tables reached through a DatabaseManager connection. Async methods run on CompletableFuture's
 * default pool. The pending-item methods hold a per-player lock object, so that reading the list
 * (from cache or database), changing it and writing it back happen as one step.
 * loadPlayerDataAsync fills both caches and then hands an optional callback to the platform
 * scheduler, and unloadPlayerData drops a player's cache and lock entries. The deprecated methods
 * do the same work on the calling thread and take no lock.
 */
package me.nso.rewards.config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import me.nso.rewards.NsoRewardsPlugin;
import me.nso.rewards.data.PlayerSignInData;
import me.nso.rewards.database.DatabaseManager;
import me.nso.rewards.platform.PlatformScheduler;
import me.nso.rewards.platform.PlatformSchedulerFactory;
import me.nso.rewards.util.ItemSerializer;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerDataManager {
    private final NsoRewardsPlugin plugin;
    private final DatabaseManager databaseManager;
    private final PlatformScheduler scheduler;
    /**
     * Sign-in records by player UUID, filled by load, get and save calls and emptied by unload.
     * Cached instances are handed out as they are, not copied.
     */
    private final Map<UUID, PlayerSignInData> signInDataCache = new ConcurrentHashMap<>();
    /**
     * The cached list for a player is changed in place by the add, remove and set methods and then
     * written whole. The get methods return copies, so callers never hold the cached list itself.
     */
    private final Map<UUID, List<ItemStack>> pendingItemsCache = new ConcurrentHashMap<>();
    /**
     * One monitor per player, created on demand. It is removed on unload, and a later call simply
     * creates a new one.
     */
    private final Map<UUID, Object> pendingItemsLocks = new ConcurrentHashMap<>();

    /**
     * Each manager builds and owns its own DatabaseManager. A plugin of any other type is rejected
     * before any field is set.
     */
    public PlayerDataManager(JavaPlugin plugin) {
        if (!(plugin instanceof NsoRewardsPlugin)) {
            throw new IllegalArgumentException("Plugin must be instance of NsoRewardsPlugin");
        }
        this.plugin = (NsoRewardsPlugin) plugin;
        this.scheduler = PlatformSchedulerFactory.get();
        this.databaseManager = new DatabaseManager(this.plugin);
    }

    /**
     * The database is closed before the caches are cleared. Calls made after this fail when they
     * ask for a connection.
     */
    public void close() {
        databaseManager.close();
        signInDataCache.clear();
        pendingItemsCache.clear();
    }

    /**
     * Sign-in data is read and cached without the lock. Pending items are read under the lock and
     * replace any cached list. If the item read throws, the steps after it are skipped, including
     * the callback.
     */
    public void loadPlayerDataAsync(UUID uuid, Runnable callback) {
        CompletableFuture.runAsync(() -> {
            PlayerSignInData data = getSignInDataSync(uuid);
            signInDataCache.put(uuid, data);

            synchronized (getPendingItemsLock(uuid)) {
                List<ItemStack> items = getPendingItemsSync(uuid);
                pendingItemsCache.put(uuid, items);
            }

            if (callback != null) {
                // The callback goes to the scheduler's global runner instead of running on the
                // pool thread that did the loading.
                scheduler.runGlobal(callback);
            }
        });
    }

    public void unloadPlayerData(UUID uuid) {
        signInDataCache.remove(uuid);
        pendingItemsCache.remove(uuid);
        pendingItemsLocks.remove(uuid);
    }

    public CompletableFuture<Void> addPendingItemAsync(UUID uuid, ItemStack item) {
        return CompletableFuture.runAsync(() -> {
            synchronized (getPendingItemsLock(uuid)) {
                // On a cache miss the list is loaded from the database and cached. If that load
                // throws, nothing is cached, the item is not added and the returned future
                // completes exceptionally.
                List<ItemStack> items = pendingItemsCache.computeIfAbsent(uuid, k -> getPendingItemsSync(uuid));
                items.add(item);
                savePendingItemsSync(uuid, items);
            }
        });
    }

    public CompletableFuture<Void> addPendingItemsAsync(UUID uuid, Collection<ItemStack> newItems) {
        // An empty collection returns an already completed future and does not touch the cache or
        // the database. The null check for newItems happens here, on the caller's thread.
        if (newItems.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.runAsync(() -> {
            synchronized (getPendingItemsLock(uuid)) {
                List<ItemStack> existing = pendingItemsCache.computeIfAbsent(uuid, k -> getPendingItemsSync(uuid));
                existing.addAll(newItems);
                savePendingItemsSync(uuid, existing);
            }
        });
    }

    public CompletableFuture<List<ItemStack>> getPendingItemsAsync(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (getPendingItemsLock(uuid)) {
                // The cached list is copied under the lock, so the caller's copy cannot change
                // while another add is running.
                List<ItemStack> cached = pendingItemsCache.get(uuid);
                if (cached != null) {
                    return new ArrayList<>(cached);
                }
                List<ItemStack> items = getPendingItemsSync(uuid);
                pendingItemsCache.put(uuid, items);
                return new ArrayList<>(items);
            }
        });
    }

    public CompletableFuture<Void> savePendingItemsAsync(UUID uuid, List<ItemStack> items) {
        return CompletableFuture.runAsync(() -> {
            synchronized (getPendingItemsLock(uuid)) {
                // Copying detaches the cache from the caller's list, so changes the caller makes
                // later are neither cached nor saved.
                List<ItemStack> copy = new ArrayList<>(items);
                pendingItemsCache.put(uuid, copy);
                savePendingItemsSync(uuid, copy);
            }
        });
    }

    public CompletableFuture<Void> removePendingItemAsync(UUID uuid, int index) {
        return CompletableFuture.runAsync(() -> {
            synchronized (getPendingItemsLock(uuid)) {
                List<ItemStack> items = pendingItemsCache.computeIfAbsent(uuid, k -> getPendingItemsSync(uuid));
                // An index outside the list is ignored: nothing changes, nothing is written and
                // the future completes normally. For example, with three items, index 3 does
                // nothing.
                if (index >= 0 && index < items.size()) {
                    items.remove(index);
                    savePendingItemsSync(uuid, items);
                }
            }
        });
    }

    public CompletableFuture<Void> setPendingItemAsync(UUID uuid, int index, ItemStack item) {
        return CompletableFuture.runAsync(() -> {
            synchronized (getPendingItemsLock(uuid)) {
                List<ItemStack> items = pendingItemsCache.computeIfAbsent(uuid, k -> getPendingItemsSync(uuid));
                // As in removal, an out-of-range index leaves the list and the stored row
                // unchanged.
                if (index >= 0 && index < items.size()) {
                    items.set(index, item);
                    savePendingItemsSync(uuid, items);
                }
            }
        });
    }

    public CompletableFuture<Boolean> hasPendingItemsAsync(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (getPendingItemsLock(uuid)) {
                // A cached list answers without a query. A miss loads the list and caches it, so
                // later calls are served from memory.
                List<ItemStack> cached = pendingItemsCache.get(uuid);
                if (cached != null) {
                    return !cached.isEmpty();
                }
                List<ItemStack> items = getPendingItemsSync(uuid);
                pendingItemsCache.put(uuid, items);
                return !items.isEmpty();
            }
        });
    }

    private Object getPendingItemsLock(UUID uuid) {
        // ConcurrentHashMap.computeIfAbsent is atomic, so threads asking for the same player at
        // the same time get the same monitor.
        return pendingItemsLocks.computeIfAbsent(uuid, k -> new Object());
    }

    private List<ItemStack> getPendingItemsSync(UUID uuid) {
        // Each player has at most one row, holding the whole list as one base64 string.
        String sql = "SELECT items_base64 FROM player_pending_items WHERE uuid = ?";
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String base64 = rs.getString("items_base64");
                    // A null or empty column counts as no items and falls through to the new empty
                    // list.
                    if (base64 != null && !base64.isEmpty()) {
                        ItemSerializer.DeserializationResult result = ItemSerializer.fromBase64Safe(base64);
                        // A failed or partial decode throws, so nothing is cached and no change is
                        // written back over the stored row.
                        if (!result.isSuccess() || result.getErrorMessage() != null) {
                            plugin.getLogger().warning("反序列化玩家 " + uuid + " 的物品失败: " + result.getErrorMessage());
                            throw new IllegalStateException(result.getErrorMessage());
                        }
                        return result.getItems();
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("无法读取玩家暂存物品: " + e.getMessage());
            // Same as a failed decode: the stored row must not be replaced by an empty list.
            throw new IllegalStateException(e);
        }
        // A missing row yields a new empty list.
        return new ArrayList<>();
    }

    private void savePendingItemsSync(UUID uuid, List<ItemStack> items) {
        // If serialization fails, the error is logged and nothing is written.
        ItemSerializer.SerializationResult result = ItemSerializer.toBase64Safe(items);
        if (!result.isSuccess()) {
            plugin.getLogger().severe("序列化玩家 " + uuid + " 的物品失败: " + result.getErrorMessage());
            return;
        }
        String base64 = result.getData();
        // Every save writes the full serialized list, never just the change.
        String sql = "INSERT OR REPLACE INTO player_pending_items (uuid, items_base64) VALUES (?, ?)";
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setString(2, base64);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("无法保存玩家暂存物品: " + e.getMessage());
        }
    }

    /**
     * There is no lock here. Two misses at the same time can both query, and the last put wins.
     */
    public CompletableFuture<PlayerSignInData> getSignInDataAsync(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            PlayerSignInData cached = signInDataCache.get(uuid);
            if (cached != null) {
                return cached;
            }
            PlayerSignInData data = getSignInDataSync(uuid);
            signInDataCache.put(uuid, data);
            return data;
        });
    }

    public CompletableFuture<Void> saveSignInDataAsync(UUID uuid, PlayerSignInData data) {
        return CompletableFuture.runAsync(() -> {
            // The cache is updated before the write. A failed write is only logged, so the cache
            // keeps the new value.
            signInDataCache.put(uuid, data);
            saveSignInDataSync(uuid, data);
        });
    }

    public CompletableFuture<Integer> getDailySignInCountAsync(String date) {
        return CompletableFuture.supplyAsync(() -> getDailySignInCountSync(date));
    }

    public CompletableFuture<Void> incrementDailySignInCountAsync(String date) {
        return CompletableFuture.runAsync(() -> incrementDailySignInCountSync(date));
    }

    /**
     * Unlike the pending-item read, errors here are logged and a default record is returned
     * instead of thrown.
     */
    private PlayerSignInData getSignInDataSync(UUID uuid) {
        String sql = "SELECT * FROM player_signin_data WHERE uuid = ?";
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String datesStr = rs.getString("signed_dates");
                    Set<String> dates = new HashSet<>();
                    if (datesStr != null && !datesStr.isEmpty()) {
                        // Dates are stored comma-joined. For example, "2-1,2-2" becomes a set of
                        // two entries, and repeated entries collapse into one.
                        Collections.addAll(dates, datesStr.split(","));
                    }
                    return new PlayerSignInData(
                            dates,
                            rs.getString("last_sign_in"),
                            rs.getInt("total_signins"),
                            rs.getInt("continuous_signins")
                    );
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("无法读取玩家签到数据: " + e.getMessage());
        }
        return new PlayerSignInData();
    }

    private void saveSignInDataSync(UUID uuid, PlayerSignInData data) {
        String sql = "INSERT OR REPLACE INTO player_signin_data " +
                "(uuid, signed_dates, last_sign_in, total_signins, continuous_signins) " +
                "VALUES (?, ?, ?, ?, ?)";
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            // Joining follows the set's iteration order, so the stored order of dates can differ
            // from the order they were signed.
            ps.setString(2, String.join(",", data.getSignedDates()));
            ps.setString(3, data.getLastSignInDate());
            ps.setInt(4, data.getTotalSignIns());
            ps.setInt(5, data.getContinuousStreak());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("无法保存玩家签到数据: " + e.getMessage());
        }
    }

    /**
     * Returns 0 both when the date has no row and when the query fails.
     */
    private int getDailySignInCountSync(String date) {
        String sql = "SELECT count FROM server_daily_stats WHERE date = ?";
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(sql)) {
            ps.setString(1, date);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("count");
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("无法读取服务器签到统计: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Two statements make an upsert. For a new date, the insert creates count 0 and the update
     * makes it 1. A second call finds the row, skips the insert and makes it 2. Without the
     * insert, the update would match no row on the first call of a date.
     */
    private void incrementDailySignInCountSync(String date) {
        try {
            Connection conn = databaseManager.getConnection();
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT OR IGNORE INTO server_daily_stats (date, count) VALUES (?, 0)")) {
                ps.setString(1, date);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE server_daily_stats SET count = count + 1 WHERE date = ?")) {
                ps.setString(1, date);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("无法更新服务器签到统计: " + e.getMessage());
        }
    }

    /**
     * Works on the copy that getPendingItems returns and then stores it through savePendingItems,
     * which caches another copy.
     */
    @Deprecated
    public void addPendingItem(UUID uuid, ItemStack item) {
        List<ItemStack> items = getPendingItems(uuid);
        items.add(item);
        savePendingItems(uuid, items);
    }

    @Deprecated
    public List<ItemStack> getPendingItems(UUID uuid) {
        List<ItemStack> cached = pendingItemsCache.get(uuid);
        if (cached != null) {
            return new ArrayList<>(cached);
        }
        // On a miss the loaded list is returned without being cached. Read or decode failures
        // reach the caller directly as IllegalStateException.
        return getPendingItemsSync(uuid);
    }

    @Deprecated
    public void savePendingItems(UUID uuid, List<ItemStack> items) {
        // The cache gets its own copy, while the caller's list is what gets serialized.
        pendingItemsCache.put(uuid, new ArrayList<>(items));
        savePendingItemsSync(uuid, items);
    }

    @Deprecated
    public void removePendingItem(UUID uuid, int index) {
        // The list is a copy, so the cache only changes when savePendingItems runs.
        List<ItemStack> items = getPendingItems(uuid);
        if (index >= 0 && index < items.size()) {
            items.remove(index);
            savePendingItems(uuid, items);
        }
    }

    @Deprecated
    public void setPendingItem(UUID uuid, int index, ItemStack item) {
        List<ItemStack> items = getPendingItems(uuid);
        if (index >= 0 && index < items.size()) {
            items.set(index, item);
            savePendingItems(uuid, items);
        }
    }

    @Deprecated
    public boolean hasPendingItems(UUID uuid) {
        // A miss makes a database read each time, because getPendingItems does not cache.
        return !getPendingItems(uuid).isEmpty();
    }

    @Deprecated
    public PlayerSignInData getSignInData(UUID uuid) {
        PlayerSignInData cached = signInDataCache.get(uuid);
        if (cached != null) {
            return cached;
        }
        // A miss is read from the database but not cached, unlike getSignInDataAsync.
        return getSignInDataSync(uuid);
    }

    @Deprecated
    public void saveSignInData(UUID uuid, PlayerSignInData data) {
        // Same order as the async save: the cache first, then a write whose failure is only
        // logged.
        signInDataCache.put(uuid, data);
        saveSignInDataSync(uuid, data);
    }

    @Deprecated
    public int getDailySignInCount(String date) {
        return getDailySignInCountSync(date);
    }

    @Deprecated
    public void incrementDailySignInCount(String date) {
        incrementDailySignInCountSync(date);
    }

    /**
     * Does nothing. Every save method already writes to the database immediately.
     */
    public void save() {
        // no-op
    }

    /**
     * Returns the instance this manager created and closes in close().
     */
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
}
