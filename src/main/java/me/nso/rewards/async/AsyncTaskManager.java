/*
 * Wraps the platform scheduler so callers can run work asynchronously, after a delay, on repeating
 * timers or on the global thread. Every task is wrapped in a try/catch that logs an Exception
 * instead of letting it reach the scheduler, and the one-shot async methods report completion or
 * failure through a CompletableFuture.
 */
package me.nso.rewards.async;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.nso.rewards.platform.PlatformScheduler;
import me.nso.rewards.platform.PlatformSchedulerFactory;
import me.nso.rewards.platform.WrappedTask;

import org.bukkit.plugin.java.JavaPlugin;

public class AsyncTaskManager {
    
    private final JavaPlugin plugin;
    private final Logger logger;
    private final PlatformScheduler scheduler;
    
    public AsyncTaskManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        // Fetched once at construction, so every method here uses the scheduler that was in place
        // at that moment.
        this.scheduler = PlatformSchedulerFactory.get();
    }
    
    public CompletableFuture<Void> runAsync(Runnable task) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        
        scheduler.runAsync(() -> {
            try {
                task.run();
                // The future completes only after the task returns normally; a caught Exception
                // completes it exceptionally instead.
                future.complete(null);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "异步任务执行失败: " + e.getMessage(), e);
                future.completeExceptionally(e);
            }
        });
        
        return future;
    }
    
    public CompletableFuture<Void> runAsyncDelayed(Runnable task, long delayTicks) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        
        scheduler.runAsyncLater(() -> {
            try {
                task.run();
                future.complete(null);
            } catch (Exception e) {
                // Unlike runAsync, this failure is logged as a warning with the message only and
                // no stack trace.
                logger.warning("延迟异步任务执行失败: " + e.getMessage());
                future.completeExceptionally(e);
            }
        }, delayTicks);
        
        return future;
    }
    
    public WrappedTask runTaskTimer(Runnable task, long delay, long period) {
        // Runs on the global thread each period; an Exception is logged and swallowed, and the
        // returned WrappedTask is what cancelTask expects.
        return scheduler.runGlobalTimer(() -> {
            try {
                task.run();
            } catch (Exception e) {
                logger.warning("定时任务执行失败: " + e.getMessage());
            }
        }, delay, period);
    }
    
    public WrappedTask runTaskTimerAsync(Runnable task, long delay, long period) {
        return scheduler.runAsyncTimer(() -> {
            try {
                task.run();
            } catch (Exception e) {
                logger.warning("异步定时任务执行失败: " + e.getMessage());
            }
        }, delay, period);
    }
    
    public void cancelTask(WrappedTask task) {
        // Null or already cancelled tasks are ignored, so cancelling twice is harmless.
        if (task != null && !task.isCancelled()) {
            scheduler.cancel(task);
        }
    }
    
    public void cancelAllTasks() {
        scheduler.cancelAll();
    }
    
    public void shutdown() {
        cancelAllTasks();
    }
    
    public void runSync(Runnable task) {
        // On the global thread the task runs immediately and finishes before runSync returns; from
        // any other thread it is queued and runSync returns at once.
        if (scheduler.isGlobalThread()) {
            try {
                task.run();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "同步任务执行失败: " + e.getMessage(), e);
            }
        } else {
            scheduler.runGlobal(() -> {
                try {
                    task.run();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "同步任务执行失败: " + e.getMessage(), e);
                }
            });
        }
    }
    
    public PlatformScheduler getScheduler() {
        return scheduler;
    }
}
