/*
 * Manages one shared SQLite connection to database.db in the plugin data folder, and runs the
 * queries for sound preferences, the daily sign-in order ranking, sign-in counts and old-record
 * cleanup. The constructor creates a single daemon worker thread, then opens the connection and
 * creates the tables on the calling thread. Each query has a blocking form that fetches the
 * connection through getConnection, which reopens it if it has closed, and an Async form that runs
 * the blocking form on that worker, so async tasks run one at a time in submission order.
 * connectionLock guards opening and closing. Query errors are logged and replaced by a fallback
 * value: true, 0, -1 or an empty list.
 */
package me.nso.rewards.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import me.nso.rewards.NsoRewardsPlugin;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class DatabaseManager {
    private final NsoRewardsPlugin plugin;
    private final ExecutorService databaseExecutor;
    /**
     * Volatile so the lock-free fast path in getConnection sees a connection that another thread
     * has just opened or cleared.
     */
    private volatile Connection connection;
    private final ReentrantLock connectionLock = new ReentrantLock();
    private volatile boolean initialized = false;

    private volatile boolean startupMessageShown = false;
    
    public DatabaseManager(NsoRewardsPlugin plugin) {
        this.plugin = plugin;
        // One thread serialises all async database work, so no two queued tasks use the shared
        // connection at the same time; as a daemon thread it does not keep the JVM alive.
        this.databaseExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "nsoRewards-Database");
                thread.setDaemon(true);
                return thread;
            }
        });
        // Runs on the constructing thread and blocks it; on failure only a log entry results, and
        // the next getConnection call tries again.
        initialize();
    }
    
    private void initialize() {
        // The lock is reentrant, so getConnection can call this while it already holds the lock.
        connectionLock.lock();
        try {
            // If a connection is already open and tables were created, nothing is redone; if
            // isClosed throws, the state is treated as unknown and the code falls through to
            // reopen.
            if (initialized && connection != null) {
                try {
                    if (!connection.isClosed()) {
                        return;
                    }
                } catch (SQLException e) {
                    // 连接状态未知，需要重新初始化
                }
            }
            
            try {
                File dbFile = new File(plugin.getDataFolder(), "database.db");
                if (!dbFile.getParentFile().exists()) {
                    dbFile.getParentFile().mkdirs();
                }
                
                Class.forName("org.sqlite.JDBC");
                
                // Any stale connection is closed before the field is replaced, so it is not left
                // open and unreferenced.
                if (connection != null) {
                    try {
                        if (!connection.isClosed()) {
                            connection.close();
                        }
                    } catch (SQLException e) {
                        // 忽略关闭连接时的异常
                    }
                }
                
                connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
                
                try (Statement stmt = connection.createStatement()) {
                    stmt.execute("PRAGMA journal_mode=WAL;");
                    stmt.execute("PRAGMA synchronous=NORMAL;");
                    stmt.execute("PRAGMA cache_size=10000;");
                    stmt.execute("PRAGMA temp_store=MEMORY;");
                }
                
                // Tables are created before initialized is set, so a failure here leaves
                // initialized false even though connection is already non-null.
                createTables();
                initialized = true;
            } catch (ClassNotFoundException e) {
                plugin.getLogger().log(Level.SEVERE, "找不到SQLite JDBC驱动", e);
                initialized = false;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "无法连接到 SQLite 数据库", e);
                initialized = false;
            }
        } finally {
            connectionLock.unlock();
        }
    }
    
    private <T> CompletableFuture<T> submitDatabaseTask(Callable<T> task) {
        // Checked exceptions from the task are wrapped in RuntimeException, so the returned future
        // completes exceptionally instead of the exception being lost.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return task.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, databaseExecutor);
    }
    
    /**
     * Lambdas with a void body, such as setSoundEnabledAsync's, bind to this overload, and
     * value-returning ones bind to the Callable overload above.
     */
    private CompletableFuture<Void> submitDatabaseTask(Runnable task) {
        return CompletableFuture.runAsync(task, databaseExecutor);
    }
    
    private void createTables() throws SQLException {
        if (connection == null) {
            throw new SQLException("数据库连接为空");
        }
        
        // Every statement uses IF NOT EXISTS, so running this again on each reopen is harmless.
        // UNIQUE(date, uuid) allows one order row per player per day, which recordSignInOrder
        // relies on, and the index on (date, signin_time) serves the ranking and rank queries.
        try (Statement statement = connection.createStatement()) {
            // 玩家签到数据表
            statement.execute("CREATE TABLE IF NOT EXISTS player_signin_data (" +
                    "uuid VARCHAR(36) PRIMARY KEY, " +
                    "signed_dates TEXT, " +
                    "last_sign_in VARCHAR(10), " +
                    "total_signins INTEGER DEFAULT 0, " +
                    "continuous_signins INTEGER DEFAULT 0)");
            
            // 服务器每日统计表
            statement.execute("CREATE TABLE IF NOT EXISTS server_daily_stats (" +
                    "date VARCHAR(10) PRIMARY KEY, " +
                    "count INTEGER DEFAULT 0)");
            
            // 玩家待领取物品表
            statement.execute("CREATE TABLE IF NOT EXISTS player_pending_items (" +
                    "uuid VARCHAR(36) PRIMARY KEY, " +
                    "items_base64 TEXT)");
            
            // 玩家偏好设置表
            statement.execute("CREATE TABLE IF NOT EXISTS player_preferences (" +
                    "uuid VARCHAR(36) PRIMARY KEY, " +
                    "sound_enabled INTEGER DEFAULT 1)");
            
            // 每日签到顺序表（用于签到排行）
            statement.execute("CREATE TABLE IF NOT EXISTS daily_signin_order (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "date VARCHAR(10) NOT NULL, " +
                    "uuid VARCHAR(36) NOT NULL, " +
                    "signin_time INTEGER NOT NULL, " +
                    "UNIQUE(date, uuid))");
            
            // 创建索引加速查询
            statement.execute("CREATE INDEX IF NOT EXISTS idx_signin_date " +
                    "ON daily_signin_order(date, signin_time)");
        }
    }
    
    public Connection getConnection() throws SQLException {
        // Double-checked: the fast path skips the lock, and the check is repeated under the lock
        // because another thread may have reopened the connection while this one waited.
        if (isConnectionValid()) {
            return connection;
        }
        
        connectionLock.lock();
        try {
            if (isConnectionValid()) {
                return connection;
            }

            initialize();
            
            // Only a null connection raises here; if initialize opened a connection but failed
            // later, that connection is still returned.
            if (connection == null) {
                throw new SQLException("无法获取数据库连接");
            }
            
            return connection;
        } finally {
            connectionLock.unlock();
        }
    }
    
    private boolean isConnectionValid() {
        // An open connection with initialized false also counts as invalid, which forces
        // initialize to run again.
        if (!initialized || connection == null) {
            return false;
        }
        
        try {
            return !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }
    
    public void close() {
        // shutdown rejects new tasks; queued and running ones get a few seconds to finish before
        // the connection is closed.
        databaseExecutor.shutdown();
        try {
            // Waits at most five seconds and then closes the connection whether or not the worker
            // has finished.
            databaseExecutor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
        
        connectionLock.lock();
        try {
            if (connection != null) {
                try {
                    if (!connection.isClosed()) {
                        connection.close();
                        plugin.getLogger().info("数据库连接已关闭");
                    }
                } catch (SQLException e) {
                    plugin.getLogger().log(Level.SEVERE, "无法关闭数据库连接", e);
                }
            }
            // Clearing both fields makes getConnection reopen on a later call, but the Async
            // methods fail after this point because the shut-down executor rejects new tasks.
            connection = null;
            initialized = false;
        } finally {
            connectionLock.unlock();
        }
    }
    
    public boolean isInitialized() {
        return initialized && connection != null;
    }
    
    /**
     * Holds connectionLock only for the operation, which keeps it from overlapping initialize,
     * close or the reopen path of getConnection; the query methods take the lock only inside
     * getConnection, so they are not excluded.
     */
    public void executeWithLock(Runnable operation) {
        connectionLock.lock();
        try {
            operation.run();
        } finally {
            connectionLock.unlock();
        }
    }
    
    /**
     * 检查玩家是否启用了签到音效
     * @param uuid 玩家UUID
     * @return 如果启用返回true，默认为true
     */
    public boolean isSoundEnabled(UUID uuid) {
        try {
            // 共享连接，不在此处关闭
            Connection conn = getConnection();
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT sound_enabled FROM player_preferences WHERE uuid = ?")) {
                stmt.setString(1, uuid.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        // Any stored value other than 1 counts as off; a missing row or a query
                        // error falls through to the default of true.
                        return rs.getInt("sound_enabled") == 1;
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "获取玩家音效偏好失败", e);
        }
        return true; // 默认开启
    }
    
    /**
     * 异步检查玩家是否启用了签到音效
     * @param uuid 玩家UUID
     * @return CompletableFuture<Boolean> 如果启用返回true，默认为true
     */
    public CompletableFuture<Boolean> isSoundEnabledAsync(UUID uuid) {
        return submitDatabaseTask(() -> isSoundEnabled(uuid));
    }
    
    /**
     * 设置玩家签到音效开关
     * @param uuid 玩家UUID
     * @param enabled 是否启用
     */
    public void setSoundEnabled(UUID uuid, boolean enabled) {
        // INSERT OR REPLACE on the uuid primary key acts as an upsert and rewrites the player's
        // whole preference row.
        try (PreparedStatement stmt = getConnection().prepareStatement(
                     "INSERT OR REPLACE INTO player_preferences (uuid, sound_enabled) VALUES (?, ?)")) {
            stmt.setString(1, uuid.toString());
            stmt.setInt(2, enabled ? 1 : 0);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "设置玩家音效偏好失败", e);
        }
    }
    
    /**
     * 异步设置玩家签到音效开关
     * @param uuid 玩家UUID
     * @param enabled 是否启用
     */
    public CompletableFuture<Void> setSoundEnabledAsync(UUID uuid, boolean enabled) {
        return submitDatabaseTask(() -> setSoundEnabled(uuid, enabled));
    }
    
    /**
     * 切换玩家签到音效开关
     * @param uuid 玩家UUID
     * @return 切换后的状态（true=开启，false=关闭）
     */
    public boolean toggleSoundEnabled(UUID uuid) {
        // If the read fails it reports true, so the toggle then writes false. In the async form
        // the read and write run as one task on the single worker, so no other queued async task
        // runs between them.
        boolean newState = !isSoundEnabled(uuid);
        setSoundEnabled(uuid, newState);
        return newState;
    }
    
    /**
     * 异步切换玩家签到音效开关
     * @param uuid 玩家UUID
     * @return CompletableFuture<Boolean> 切换后的状态（true=开启，false=关闭）
     */
    public CompletableFuture<Boolean> toggleSoundEnabledAsync(UUID uuid) {
        return submitDatabaseTask(() -> toggleSoundEnabled(uuid));
    }
    
    /**
     * 记录玩家签到顺序
     * @param date 签到日期
     * @param uuid 玩家UUID
     */
    public void recordSignInOrder(String date, UUID uuid) {
        // With UNIQUE(date, uuid), OR IGNORE keeps the first recorded time of the day, so a repeat
        // call never moves a player down the ranking.
        try (PreparedStatement stmt = getConnection().prepareStatement(
                     "INSERT OR IGNORE INTO daily_signin_order (date, uuid, signin_time) VALUES (?, ?, ?)")) {
            stmt.setString(1, date);
            stmt.setString(2, uuid.toString());
            // The order value is wall-clock milliseconds; rows with equal times come back in no
            // defined order.
            stmt.setLong(3, System.currentTimeMillis());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "记录签到排行失败", e);
        }
    }
    
    /**
     * 异步记录玩家签到顺序
     * @param date 签到日期
     * @param uuid 玩家UUID
     */
    public CompletableFuture<Void> recordSignInOrderAsync(String date, UUID uuid) {
        return submitDatabaseTask(() -> recordSignInOrder(date, uuid));
    }
    
    /**
     * 获取当日签到排行
     * @param date 签到日期
     * @param page 页码（从0开始）
     * @param pageSize 每页显示数量
     * @return 签到排行列表，按签到时间升序排列
     */
    public List<SignInRankEntry> getSigninRanking(String date, int page, int pageSize) {
        List<SignInRankEntry> results = new ArrayList<>();
        // Pages start at 0: page 2 with pageSize 10 gives offset 20, which returns the 21st to
        // 30th earliest sign-ins of that date.
        int offset = page * pageSize;
        
        try (PreparedStatement stmt = getConnection().prepareStatement(
                     "SELECT uuid, signin_time FROM daily_signin_order " +
                     "WHERE date = ? ORDER BY signin_time ASC LIMIT ? OFFSET ?")) {
            stmt.setString(1, date);
            stmt.setInt(2, pageSize);
            stmt.setInt(3, offset);
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String uuidStr = rs.getString("uuid");
                    long signinTime = rs.getLong("signin_time");
                    
                    // 获取玩家名称
                    String name = resolvePlayerName(uuidStr);
                    
                    results.add(new SignInRankEntry(uuidStr, name, signinTime));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "获取签到排行失败", e);
        }
        
        return results;
    }
    
    /**
     * 异步获取当日签到排行
     * @param date 签到日期
     * @param page 页码（从0开始）
     * @param pageSize 每页显示数量
     * @return CompletableFuture<List<SignInRankEntry>> 签到排行列表
     */
    public CompletableFuture<List<SignInRankEntry>> getSigninRankingAsync(String date, int page, int pageSize) {
        return submitDatabaseTask(() -> getSigninRanking(date, page, pageSize));
    }
    
    /**
     * 解析玩家名称，无法获取时返回null
     */
    private String resolvePlayerName(String uuidStr) {
        try {
            // A malformed stored UUID throws IllegalArgumentException, which the catch below turns
            // into null.
            UUID uuid = UUID.fromString(uuidStr);
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
            
            if (offlinePlayer.getName() == null) {
                // 无法获取名称，返回null
                return null;
            }
            
            return offlinePlayer.getName();
        } catch (Exception e) {
            // 发生异常，返回null
            return null;
        }
    }
    
    /**
     * 获取当日签到总人数
     * @param date 签到日期
     * @return 签到总人数
     */
    public int getSigninCount(String date) {
        try {
            Connection conn = getConnection();
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT COUNT(*) FROM daily_signin_order WHERE date = ?")) {
                stmt.setString(1, date);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        // COUNT(*) always yields one row, so the 0 fallback is reached only after
                        // an SQLException.
                        return rs.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "获取签到人数失败", e);
        }
        return 0;
    }
    
    /**
     * 异步获取当日签到总人数
     * @param date 签到日期
     * @return CompletableFuture<Integer> 签到总人数
     */
    public CompletableFuture<Integer> getSigninCountAsync(String date) {
        return submitDatabaseTask(() -> getSigninCount(date));
    }
    
    /**
     * 获取玩家在当日签到排行中的位置
     * @param date 签到日期
     * @param uuid 玩家UUID
     * @return 排名位置（从1开始），查询失败返回-1
     */
    public int getPlayerRank(String date, UUID uuid) {
        try {
            Connection conn = getConnection();
            // 统计签到时间早于该玩家的人数
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT COUNT(*) + 1 FROM daily_signin_order " +
                    "WHERE date = ? AND signin_time < (SELECT signin_time FROM daily_signin_order WHERE date = ? AND uuid = ?)")) {
                stmt.setString(1, date);
                stmt.setString(2, date);
                stmt.setString(3, uuid.toString());
                
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "获取玩家排名失败", e);
        }
        return -1;
    }
    
    /**
     * 清理指定日期之前的签到排行记录
     * @param daysToKeep 保留天数（0=当天，1=昨天，2=前天，以此类推）
     */
    public void cleanupOldRecords(int daysToKeep) {
        // Uses the server's default-zone date. With daysToKeep 1, rows for yesterday and today
        // stay and older ones are deleted; with 0, everything before today is deleted.
        LocalDate deleteCutoff = LocalDate.now().minusDays(daysToKeep);
        
        try (PreparedStatement stmt = getConnection().prepareStatement(
                     "DELETE FROM daily_signin_order WHERE date < ?")) {
            // Dates are compared as text, which matches date order only when stored dates use the
            // same yyyy-MM-dd form that LocalDate.toString produces.
            stmt.setString(1, deleteCutoff.toString());
            int deleted = stmt.executeUpdate();
            if (deleted > 0) {
                plugin.getLogger().info("已清理 " + deleted + " 条过期的签到排行记录");
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "清理过期签到排行记录失败", e);
        }
    }
    
    /**
     * 异步清理指定日期之前的签到排行记录
     * @param daysToKeep 保留天数（0=当天，1=昨天，2=前天，以此类推）
     */
    public CompletableFuture<Void> cleanupOldRecordsAsync(int daysToKeep) {
        return submitDatabaseTask(() -> cleanupOldRecords(daysToKeep));
    }
    
    /**
     * 签到排行条目
     */
    public static class SignInRankEntry {
        private final String uuid;
        private final String name;
        private final long signinTime;
        
        public SignInRankEntry(String uuid, String name, long signinTime) {
            this.uuid = uuid;
            this.name = name;
            this.signinTime = signinTime;
        }
        
        public String getUuid() {
            return uuid;
        }
        
        public String getName() {
            // A null name is kept internally and replaced by the placeholder only when read.
            return name != null ? name : "未知玩家";
        }
        
        public long getSigninTime() {
            return signinTime;
        }
        
        public String getFormattedTime() {
            Instant instant = Instant.ofEpochMilli(signinTime);
            // Converts to the server's default time zone and keeps only the time of day, so
            // sign-ins on different dates can format the same; epoch 0 in UTC gives 00:00:00.
            LocalDateTime ldt = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
            return String.format("%02d:%02d:%02d", ldt.getHour(), ldt.getMinute(), ldt.getSecond());
        }
    }
}
