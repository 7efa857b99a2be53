/*
 * Checks for a newer plugin version and only logs the result. checkUpdate reads the update-url
 * setting and the running version, then on an async task fetches the first line at that URL and
 * compares the two with compareVersions. A missing URL, a non-200 reply, an empty body or any
 * other exception becomes a warning; nothing is returned.
 */
package me.nso.rewards.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import me.nso.rewards.NsoRewardsPlugin;

/**
 * 更新检查器
 * 从配置项 update-url 读取最新版本号（纯文本），与当前插件版本比较并写入日志
 */
public class UpdateChecker {

    private final NsoRewardsPlugin plugin;

    public UpdateChecker(NsoRewardsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 异步检查更新，不阻塞主线程
     */
    public void checkUpdate() {
        // Both strings are read before the task is queued, so the async task uses only these two
        // captured values.
        String url = plugin.getConfigManager().getConfig().getString("update-url", "");
        String current = plugin.getDescription().getVersion();
        plugin.getAsyncTaskManager().runAsync(() -> {
            if (url == null || url.isEmpty()) {
                plugin.getLogger().warning("检查更新失败: 未配置 update-url");
                return;
            }
            try {
                String latest = fetchLatestVersion(url);
                // Only a strictly newer remote version counts; equal or older logs as up to date,
                // e.g. remote 1.0.0 against running 1.0.0-SNAPSHOT compares equal.
                if (compareVersions(latest, current) > 0) {
                    plugin.getLogger().info("发现新版本: " + latest + "，当前版本: " + current);
                } else {
                    plugin.getLogger().info("已是最新版本: " + current);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("检查更新失败: " + e.getMessage());
            }
        });
    }

    /**
     * 读取响应的第一行作为版本号
     */
    private String fetchLatestVersion(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        // Five-second connect and read limits make an unreachable server end as a warning instead
        // of holding the async thread.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + code);
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line = reader.readLine();
                if (line == null || line.trim().isEmpty()) {
                    throw new IllegalStateException("空的版本号");
                }
                return line.trim();
            }
        } finally {
            // Runs on every path, including the HTTP error and the empty-body throw.
            conn.disconnect();
        }
    }

    /**
     * Compares dotted versions part by part as numbers, e.g. 1.10.0 is newer than 1.9.2. Only the
     * leading digits of each part count, so "1.0.0-SNAPSHOT" reads as 1.0.0; missing parts are 0.
     */
    static int compareVersions(String a, String b) {
        // split takes a regex, so the dot is escaped. Example: "2" against "1.9.9" compares 2 with
        // 1 at the first part and returns positive at once.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long na = i < pa.length ? leadingNumber(pa[i]) : 0;
            long nb = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (na != nb) {
                return Long.compare(na, nb);
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        // A part with no leading digit, such as "beta", counts as 0; a digit run too long for a
        // long makes parseLong throw, which checkUpdate logs as a failure.
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
