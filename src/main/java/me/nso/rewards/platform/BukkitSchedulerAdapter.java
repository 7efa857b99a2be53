package me.nso.rewards.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs everything on the Bukkit scheduler. Bukkit has no regions, so global and player tasks both
 * go to the main thread. cancelAll cancels every task of this plugin, one-shot tasks included.
 */
public class BukkitSchedulerAdapter implements PlatformScheduler {

    private final JavaPlugin plugin;

    public BukkitSchedulerAdapter(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    private BukkitScheduler scheduler() {
        return Bukkit.getScheduler();
    }

    /**
     * Exceptions are logged here, the same way the Folia adapter does it.
     */
    private Runnable wrap(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                plugin.getLogger().severe("Bukkit 调度任务执行异常: " + t.getMessage());
                t.printStackTrace();
            }
        };
    }

    /**
     * A null means no task was produced.
     */
    private WrappedTask wrapTask(BukkitTask task) {
        return task == null ? null : new BukkitWrappedTask(task);
    }

    @Override
    public void runAsync(Runnable task) {
        scheduler().runTaskAsynchronously(plugin, wrap(task));
    }

    @Override
    public void runAsyncLater(Runnable task, long delayTicks) {
        scheduler().runTaskLaterAsynchronously(plugin, wrap(task), delayTicks);
    }

    @Override
    public WrappedTask runAsyncTimer(Runnable task, long delayTicks, long periodTicks) {
        return wrapTask(scheduler().runTaskTimerAsynchronously(plugin, wrap(task), delayTicks, periodTicks));
    }

    @Override
    public void runGlobal(Runnable task) {
        scheduler().runTask(plugin, wrap(task));
    }

    @Override
    public void runGlobalLater(Runnable task, long delayTicks) {
        scheduler().runTaskLater(plugin, wrap(task), delayTicks);
    }

    @Override
    public WrappedTask runGlobalTimer(Runnable task, long delayTicks, long periodTicks) {
        return wrapTask(scheduler().runTaskTimer(plugin, wrap(task), delayTicks, periodTicks));
    }

    // Player tasks are global tasks here. A null player is ignored and nothing is scheduled, as on
    // Folia.
    @Override
    public void runForPlayer(Player player, Runnable task) {
        if (player != null) runGlobal(task);
    }

    @Override
    public void runForPlayerLater(Player player, Runnable task, long delayTicks) {
        if (player != null) runGlobalLater(task, delayTicks);
    }

    @Override
    public WrappedTask runForPlayerTimer(Player player, Runnable task, long delayTicks, long periodTicks) {
        return player == null ? null : runGlobalTimer(task, delayTicks, periodTicks);
    }

    @Override
    public boolean isGlobalThread() {
        return Bukkit.isPrimaryThread();
    }

    /**
     * Every player lives on the main thread here.
     */
    @Override
    public boolean isPlayerRegionThread(Player player) {
        if (player == null) return false;
        return Bukkit.isPrimaryThread();
    }

    @Override
    public void cancel(WrappedTask task) {
        if (task instanceof BukkitWrappedTask) {
            task.cancel();
        }
    }

    @Override
    public void cancelAll() {
        scheduler().cancelTasks(plugin);
    }

    /**
     * Holds the BukkitTask and passes cancel and queries through to it.
     */
    static class BukkitWrappedTask implements WrappedTask {
        private final BukkitTask task;

        BukkitWrappedTask(BukkitTask task) {
            this.task = task;
        }

        @Override
        public void cancel() {
            task.cancel();
        }

        @Override
        public boolean isCancelled() {
            return task.isCancelled();
        }

        @Override
        public int getTaskId() {
            return task.getTaskId();
        }
    }
}
