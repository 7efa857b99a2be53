/*
 * Implements PlatformScheduler on Folia by calling its global region, async and entity schedulers
 * through reflection. The constructor resolves every Method handle once. Each scheduling call
 * wraps the Runnable in a Consumer that ignores the ScheduledTask argument and logs failures.
 * Repeating tasks are recorded in a shared concurrent map so cancelAll can stop them, and
 * FoliaWrappedTask handles remove their own entry when cancelled. A reflection failure while
 * scheduling is logged and the call returns without scheduling; the timer methods return null in
 * that case.
 */
package me.nso.rewards.platform;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class FoliaSchedulerAdapter implements PlatformScheduler {

    private final JavaPlugin plugin;
    private Object globalRegionScheduler;
    private Object asyncScheduler;
    /**
     * Used as a set of the ScheduledTask objects of repeating tasks only; the value is always
     * TRUE. Entries leave only through FoliaWrappedTask.cancel or cancelAll.
     */
    private final Map<Object, Boolean> tasks = new ConcurrentHashMap<>();

    /**
     * Resolved once in init and reused on every call.
     */
    private Method mGlobalRun;
    private Method mGlobalRunDelayed;
    private Method mGlobalRunAtFixedRate;
    private Method mAsyncRunNow;
    private Method mAsyncRunDelayed;
    private Method mAsyncRunAtFixedRate;
    private Method mEntityRun;
    private Method mEntityRunDelayed;
    private Method mEntityRunAtFixedRate;
    private Method mEntityGetScheduler;
    private Method mScheduledTaskCancel;
    private Method mScheduledTaskIsCancelled;

    /**
     * A failure in any lookup is logged and rethrown, so no half-initialised adapter is ever
     * returned.
     */
    public FoliaSchedulerAdapter(JavaPlugin plugin) {
        this.plugin = plugin;
        try {
            init();
        } catch (Exception e) {
            plugin.getLogger().severe("Folia 调度器反射初始化失败: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            throw new RuntimeException("Folia 调度器反射初始化失败", e);
        }
    }

    private void init() throws Exception {
        Class<?> globalRegionCls = Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler");
        // Static getters on Bukkit are invoked with a null receiver; the async scheduler below is
        // obtained the same way.
        globalRegionScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
        mGlobalRun = globalRegionCls.getMethod("run", Plugin.class, Consumer.class);
        mGlobalRunDelayed = globalRegionCls.getMethod("runDelayed", Plugin.class, Consumer.class, long.class);
        mGlobalRunAtFixedRate = globalRegionCls.getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class);

        Class<?> asyncSchedulerCls = Class.forName("io.papermc.paper.threadedregions.scheduler.AsyncScheduler");
        asyncScheduler = Bukkit.class.getMethod("getAsyncScheduler").invoke(null);
        mAsyncRunNow = asyncSchedulerCls.getMethod("runNow", Plugin.class, Consumer.class);
        mAsyncRunDelayed = asyncSchedulerCls.getMethod("runDelayed", Plugin.class, Consumer.class, long.class, TimeUnit.class);
        mAsyncRunAtFixedRate = asyncSchedulerCls.getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class, TimeUnit.class);

        Class<?> entitySchedulerCls = Class.forName("io.papermc.paper.threadedregions.scheduler.EntityScheduler");
        // Entity schedulers belong to each entity, so only the getter is stored, and it is called
        // again on each player request.
        mEntityGetScheduler = Entity.class.getMethod("getScheduler");
        mEntityRun = entitySchedulerCls.getMethod("run", Plugin.class, Consumer.class, Runnable.class);
        mEntityRunDelayed = entitySchedulerCls.getMethod("runDelayed", Plugin.class, Consumer.class, Runnable.class, long.class);
        mEntityRunAtFixedRate = entitySchedulerCls.getMethod("runAtFixedRate", Plugin.class, Consumer.class, Runnable.class, long.class, long.class);

        Class<?> scheduledTaskCls = Class.forName("io.papermc.paper.threadedregions.scheduler.ScheduledTask");
        mScheduledTaskCancel = scheduledTaskCls.getMethod("cancel");
        mScheduledTaskIsCancelled = scheduledTaskCls.getMethod("isCancelled");
    }

    /**
     * The Consumer's argument is the ScheduledTask, which the task never sees. Catching Throwable
     * stops a failing task from throwing into the scheduler and leaves a log entry plus a stack
     * trace instead.
     */
    private Consumer<Object> wrap(Runnable task) {
        return (scheduledTask) -> {
            try {
                task.run();
            } catch (Throwable t) {
                plugin.getLogger().severe("Folia 调度任务执行异常: " + t.getMessage());
                t.printStackTrace();
            }
        };
    }

    /**
     * A null task from the scheduler returns null and records nothing.
     */
    private WrappedTask register(Object scheduledTask) {
        if (scheduledTask == null) return null;
        tasks.put(scheduledTask, Boolean.TRUE);
        return new FoliaWrappedTask(scheduledTask);
    }

    /**
     * One-shot methods return nothing and are not recorded in tasks, so cancelAll cannot stop
     * them.
     */
    @Override
    public void runAsync(Runnable task) {
        try {
            mAsyncRunNow.invoke(asyncScheduler, plugin, wrap(task));
        } catch (Exception e) {
            plugin.getLogger().severe("Folia runAsync 失败: " + e.getMessage());
        }
    }

    @Override
    public void runAsyncLater(Runnable task, long delayTicks) {
        try {
            // The async scheduler takes wall-clock time: one tick is 50 ms
            mAsyncRunDelayed.invoke(asyncScheduler, plugin, wrap(task), delayTicks * 50, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            plugin.getLogger().severe("Folia runAsyncLater 失败: " + e.getMessage());
        }
    }

    @Override
    public WrappedTask runAsyncTimer(Runnable task, long delayTicks, long periodTicks) {
        try {
            // Both values are converted the same way: a 20-tick delay and a 100-tick period become
            // 1000 ms and 5000 ms.
            Object scheduled = mAsyncRunAtFixedRate.invoke(asyncScheduler, plugin,
                    wrap(task), delayTicks * 50, periodTicks * 50, TimeUnit.MILLISECONDS);
            return register(scheduled);
        } catch (Exception e) {
            plugin.getLogger().severe("Folia runAsyncTimer 失败: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void runGlobal(Runnable task) {
        try {
            mGlobalRun.invoke(globalRegionScheduler, plugin, wrap(task));
        } catch (Exception e) {
            plugin.getLogger().severe("Folia runGlobal 失败: " + e.getMessage());
        }
    }

    @Override
    public void runGlobalLater(Runnable task, long delayTicks) {
        try {
            // The global region scheduler takes ticks, so delayTicks is passed unchanged.
            mGlobalRunDelayed.invoke(globalRegionScheduler, plugin, wrap(task), delayTicks);
        } catch (Exception e) {
            plugin.getLogger().severe("Folia runGlobalLater 失败: " + e.getMessage());
        }
    }

    @Override
    public WrappedTask runGlobalTimer(Runnable task, long delayTicks, long periodTicks) {
        try {
            Object scheduled = mGlobalRunAtFixedRate.invoke(globalRegionScheduler, plugin,
                    wrap(task), delayTicks, periodTicks);
            return register(scheduled);
        } catch (Exception e) {
            plugin.getLogger().severe("Folia runGlobalTimer 失败: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void runForPlayer(Player player, Runnable task) {
        if (player == null) return;
        try {
            Object entityScheduler = mEntityGetScheduler.invoke(player);
            // The third argument is the Runnable that EntityScheduler takes alongside the task;
            // null supplies none here and in the delayed and repeating variants.
            mEntityRun.invoke(entityScheduler, plugin, wrap(task), null);
        } catch (Exception e) {
            plugin.getLogger().severe("Folia runForPlayer 失败: " + e.getMessage());
        }
    }

    @Override
    public void runForPlayerLater(Player player, Runnable task, long delayTicks) {
        if (player == null) return;
        try {
            Object entityScheduler = mEntityGetScheduler.invoke(player);
            mEntityRunDelayed.invoke(entityScheduler, plugin, wrap(task), null, delayTicks);
        } catch (Exception e) {
            plugin.getLogger().severe("Folia runForPlayerLater 失败: " + e.getMessage());
        }
    }

    @Override
    public WrappedTask runForPlayerTimer(Player player, Runnable task, long delayTicks, long periodTicks) {
        if (player == null) return null;
        try {
            Object entityScheduler = mEntityGetScheduler.invoke(player);
            Object scheduled = mEntityRunAtFixedRate.invoke(entityScheduler, plugin,
                    wrap(task), null, delayTicks, periodTicks);
            return register(scheduled);
        } catch (Exception e) {
            plugin.getLogger().severe("Folia runForPlayerTimer 失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * The Folia method is looked up on every call. When the class or method is missing, or the
     * call fails, the Bukkit primary-thread check answers instead.
     */
    @Override
    public boolean isGlobalThread() {
        try {
            Class<?> regionizedServer = Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            Method mIsGlobalTick = regionizedServer.getMethod("isGlobalTickThread");
            return (Boolean) mIsGlobalTick.invoke(null);
        } catch (Exception e) {
            return Bukkit.isPrimaryThread();
        }
    }

    @Override
    public boolean isPlayerRegionThread(Player player) {
        if (player == null) return false;
        try {
            // Only probes for the region API; region ownership itself is not queried
            Class<?> regionizedServer = Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            regionizedServer.getMethod("isOwnedByCurrentRegion",
                    World.class, int.class, int.class);
            return false;
        } catch (Exception e) {
            // Reached when the region API is absent; the Bukkit primary-thread check then answers.
            return Bukkit.isPrimaryThread();
        }
    }

    @Override
    public void cancel(WrappedTask task) {
        // Handles from other adapters, and null, fail the instanceof test and are ignored.
        if (task instanceof FoliaWrappedTask) {
            task.cancel();
        }
    }

    @Override
    public void cancelAll() {
        // Iterates a snapshot of the keys. An exception from one cancel is swallowed so the
        // remaining tasks are still cancelled.
        for (Object scheduledTask : new ArrayList<>(tasks.keySet())) {
            try {
                if (scheduledTask != null) {
                    mScheduledTaskCancel.invoke(scheduledTask);
                }
            } catch (Exception ignored) {
            }
        }
        // Clearing after the loop drops every entry, including tasks whose cancel threw.
        tasks.clear();
    }

    /**
     * An inner class, so it can use the outer Method handles and remove itself from tasks.
     */
    class FoliaWrappedTask implements WrappedTask {
        private final Object task;

        FoliaWrappedTask(Object task) {
            this.task = task;
        }

        @Override
        public void cancel() {
            try {
                // Cancel is only invoked when the task reports it is not yet cancelled; any
                // reflection error is ignored.
                if (task != null && !(Boolean) mScheduledTaskIsCancelled.invoke(task)) {
                    mScheduledTaskCancel.invoke(task);
                }
            } catch (Exception ignored) {
            }
            // Runs even if the reflection above failed, so the entry never outlives this call.
            if (task != null) {
                tasks.remove(task);
            }
        }

        @Override
        public boolean isCancelled() {
            try {
                // A failed reflection call is reported as cancelled.
                return task == null || (Boolean) mScheduledTaskIsCancelled.invoke(task);
            } catch (Exception e) {
                return true;
            }
        }

        @Override
        public int getTaskId() {
            // Returns the identity hash code of the ScheduledTask object rather than an id issued
            // by the scheduler; -1 only for a null task.
            return task == null ? -1 : System.identityHashCode(task);
        }
    }
}
