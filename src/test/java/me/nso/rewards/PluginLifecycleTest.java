/*
 * Starts the plugin in a temporary server folder through ServerTestBase and checks behaviour that
 * spans the whole plugin: what enabling writes and prints, what stopping closes, help and tab
 * lists that depend on permission, reload, the update check against a local HTTP server, upgrading
 * old config files, and pruning old ranking rows. Each test starts its own server. Files written
 * with config or set before start or before a reload are what the plugin reads.
 */
package me.nso.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Enable/disable, help, reload, tab completion, update check, config upgrade and ranking clean-up. */
class PluginLifecycleTest extends ServerTestBase {

    @Test
    void enableWritesDefaultsAndDisableClosesDatabase() throws Exception {
        String log = start();
        assertTrue(log.contains("╚═════╝ Rewards"), log);
        assertTrue(log.contains("NsoRewards enabled!"), log);
        // Each of these files under the plugin's data folder, and the SQLite database file, must
        // exist after the first enable.
        for (String file : new String[] {"config.yml", "messages.yml", "gui/signin.yml", "gui/hongbao.yml",
                "gui/signin_dialog.yml", "gui/hongbao_dialog.yml", "database.db"}) {
            assertTrue(Files.exists(dataFile(file)), file);
        }
        // A sign-in before stopping means the database has been used when the disable message
        // about closing it is checked.
        run("join Alice", "Alice /nsr checkin");
        String stop = run("stop");
        assertTrue(stop.contains("数据库连接已关闭"), stop);
        assertTrue(stop.contains("nsoRewards disabled!"), stop);
    }

    @Test
    void helpShowsReloadLineOnlyWithPermission() throws Exception {
        start();
        // The op flag gives Admin the reload permission; Bob has none, so his help must still list
        // sign-in but not reload.
        run("join Admin op", "join Bob");
        String admin = run("Admin /nsr help");
        String player = run("Bob /nsr");
        assertTrue(admin.contains("/nsr reload"), admin);
        assertFalse(player.contains("/nsr reload"), player);
        assertTrue(player.contains("/nsr signin"), player);
    }

    @Test
    void reloadRereadsMessagesAndAmounts() throws Exception {
        start();
        run("join Admin op", "join Bob");
        assertTrue(run("Bob /nsr reload").contains("你没有权限"));
        set("messages.yml", "mining-rewards.message", "&a矿工奖励 {amount}");
        config("mining-rewards.groups.default.block-rewards.stone", 7);
        assertTrue(run("Admin /nsr reload").contains("重载"));
        String mined = run("break Bob STONE");
        assertTrue(mined.contains("矿工奖励 7.00"), mined);
        assertEquals(7.0, money("Bob"));
    }

    @Test
    void tabCompletionFiltersByPrefixAndPermission() throws Exception {
        start();
        run("join Admin op", "join Bob");
        assertTrue(run("tab Admin nsr re").contains("reload"));
        assertFalse(run("tab Bob nsr re").contains("reload"));
        String signin = run("tab Bob nsr signin t");
        // Under signin, the prefix t keeps top and drops click, which does not start with t.
        assertTrue(signin.contains("top") && !signin.contains("click"), signin);
        assertTrue(run("tab Admin hongbao e").contains("end"));
        assertFalse(run("tab Bob hongbao ").contains(", end"));
    }

    @Test
    void updateCheckReportsNewerUpToDateOrFailure() throws Exception {
        String[] served = {"9.9.9"};
        // Port 0 lets the system pick a free port, which is read back below for update-url; the
        // one-element array lets the handler see each new version string set by the test.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/version.txt", exchange -> {
            byte[] body = served[0].getBytes(StandardCharsets.UTF_8);
            // An empty version makes the handler answer 404 with a length of -1, which in
            // HttpExchange means no body follows.
            exchange.sendResponseHeaders(served[0].isEmpty() ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            config("update-url", "http://127.0.0.1:" + http.getAddress().getPort() + "/version.txt");
            assertTrue(start().contains("发现新版本: 9.9.9"));
            // Each restart runs the check again: 1.0.0 is reported as current, and the 404 is
            // reported as a failure with its status.
            served[0] = "1.0.0";
            assertTrue(restart().contains("已是最新版本: 1.0.0"));
            served[0] = "";
            assertTrue(restart().contains("检查更新失败: HTTP 404"));
        } finally {
            http.stop(0);
        }
    }

    @Test
    void olderConfigVersionMergesMissingKeysAndKeepsUserValues() throws Exception {
        Files.createDirectories(dataFile("."));
        // Version 0 files holding one user value each make the enable upgrade them: the test
        // expects version 1, the user's 42 and prefix kept, and missing defaults such as max-count
        // 100 and the day7 items added.
        Files.writeString(dataFile("config.yml"), "config-version: 0\nhongbao:\n  cooldown: 42\n");
        Files.writeString(dataFile("messages.yml"), "config-version: 0\nprefix: '[Mine] '\n");
        start();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml").toFile());
        assertEquals(1, config.getInt("config-version"));
        assertEquals(42, config.getInt("hongbao.cooldown"));
        assertEquals(100, config.getInt("hongbao.max-count"));
        assertTrue(config.contains("signin-rewards.rewards.day7.items"));
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(dataFile("messages.yml").toFile());
        assertEquals("[Mine] ", messages.getString("prefix"));
        assertTrue(messages.contains("signin.success"));
        run("join Alice");
        assertTrue(run("Alice /nsr checkin").contains("[Mine] 签到成功"));
    }

    @Test
    void enableDeletesRankingRowsOlderThanSevenDays() throws Exception {
        start();
        // The server is stopped before the direct inserts, so the rows are first seen by the next
        // enable.
        server.stop();
        try (Connection db = database();
             PreparedStatement insert = db.prepareStatement(
                     "INSERT INTO daily_signin_order (date, uuid, signin_time) VALUES (?, ?, 0)")) {
            // Rows dated 8 and 7 days back sit on either side of the cut-off: after the restart
            // only the 7-day row may remain.
            for (int daysAgo : new int[] {8, 7}) {
                insert.setString(1, LocalDate.now().minusDays(daysAgo).toString());
                insert.setString(2, uuid("Old" + daysAgo).toString());
                insert.executeUpdate();
            }
        }
        start();
        try (Connection db = database();
             ResultSet rows = db.createStatement().executeQuery("SELECT date FROM daily_signin_order")) {
            assertTrue(rows.next());
            assertEquals(LocalDate.now().minusDays(7).toString(), rows.getString(1));
            assertFalse(rows.next());
        }
    }
}
