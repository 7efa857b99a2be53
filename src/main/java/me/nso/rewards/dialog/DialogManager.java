/*
 * Keeps one process-wide DialogSupport chosen at init, PaperDialogSupport when Platform reports
 * dialog support and LegacyDialogSupport otherwise, and routes every show and close call through
 * it. init must run first; until then showDialog returns false and closeDialog returns silently.
 * On Folia both calls are queued on the player's scheduler instead of running on the calling
 * thread.
 */
package me.nso.rewards.dialog;

import me.nso.rewards.NsoRewardsPlugin;
import me.nso.rewards.platform.Platform;
import me.nso.rewards.platform.PlatformScheduler;
import me.nso.rewards.platform.PlatformSchedulerFactory;

import org.bukkit.entity.Player;

/**
 * 跨平台 Minecraft Dialog API 管理器。
 * <p>
 * 该管理器在初始化时根据运行环境决定是否启用 Dialog API：
 * - 支持 Dialog API 的平台 -> 使用 {@link PaperDialogSupport}
 * - 否则降级为 {@link LegacyDialogSupport}（无操作，返回 false）
 * </p>
 * <p>提供显示/关闭跨平台 Dialog 的统一入口，避免上层直接依赖具体平台实现。</p>
 */
public final class DialogManager {
    private static DialogSupport instance;
    private static boolean initialized = false;

    private DialogManager() {}

    /**
     * 初始化管理器。
     */
    public static synchronized void init(NsoRewardsPlugin plugin) {
        // Repeated calls keep the first choice; reset must run before the support can be chosen
        // again.
        if (initialized) return;

        if (Platform.isDialogSupported()) {
            instance = PaperDialogSupport.create(plugin);
        } else {
            instance = new LegacyDialogSupport(plugin);
        }
        initialized = true;
    }

    /**
     * 是否已初始化。
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * 当前是否支持 Dialog API。
     */
    public static boolean isDialogSupported() {
        return instance != null && instance.isSupported();
    }

    /**
     * 为玩家显示跨平台对话框。
     */
    public static boolean showDialog(Player player, DialogGui gui) {
        if (!initialized || instance == null) {
            return false;
        }
        if (player == null || !player.isOnline()) {
            // Offline players are rejected before anything is shown or queued.
            return false;
        }

        // Folia 需要使用 regionized scheduling
        if (Platform.isFolia()) {
            PlatformScheduler scheduler = PlatformSchedulerFactory.get();
            scheduler.runForPlayer(player, () -> instance.show(player, gui));
            // Returns true once the task is queued; the result of show itself is not reported back
            // on this path.
            return true;
        }

        return instance.show(player, gui);
    }

    /**
     * 为玩家关闭当前对话框。
     */
    public static void closeDialog(Player player) {
        if (!initialized || instance == null) {
            return;
        }
        // Unlike showDialog, closing does not check whether the player is online.
        if (player == null) {
            return;
        }

        // Folia 需要使用 regionized scheduling
        if (Platform.isFolia()) {
            PlatformScheduler scheduler = PlatformSchedulerFactory.get();
            scheduler.runForPlayer(player, () -> instance.close(player));
        } else {
            instance.close(player);
        }
    }

    /**
     * 重置管理器状态。
     */
    public static synchronized void reset() {
        instance = null;
        initialized = false;
    }
}
