// Stand-in host: the Bukkit scheduler; sync tasks run on the main thread by tick, async ones on a pool.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandinScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicLong seq = new AtomicLong();
    private final PriorityQueue<Task> queue = new PriorityQueue<>((a, b) ->
            a.nextTick != b.nextTick ? Long.compare(a.nextTick, b.nextTick) : Long.compare(a.order, b.order));
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger asyncPending = new AtomicInteger();
    /** Counts every task run, so the server can see activity. */
    private final AtomicLong runCount = new AtomicLong();
    private final ExecutorService pool;
    private volatile long currentTick;

    public StandinScheduler() {
        AtomicInteger n = new AtomicInteger();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Standin Scheduler Thread - " + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    final class Task implements BukkitTask, Runnable {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        volatile long nextTick;
        long order;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
            this.nextTick = currentTick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelTask(id); }

        @Override
        public void run() {
            try {
                body.run();
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName()
                        + " generated an exception", t);
            } finally {
                runCount.incrementAndGet();
                if (period <= 0) tasks.remove(id);
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (body == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, body, sync, delay, period);
        tasks.put(t.id, t);
        if (!sync && delay <= 0 && period <= 0) {
            submitAsync(t);
        } else {
            synchronized (queue) {
                t.order = seq.incrementAndGet();
                queue.add(t);
            }
        }
        return t;
    }

    private void submitAsync(Task t) {
        asyncPending.incrementAndGet();
        pool.execute(() -> {
            try {
                if (!t.cancelled) t.run();
            } finally {
                asyncPending.decrementAndGet();
            }
        });
    }

    /** Runs server work on the pool; it counts as async activity. */
    void runInternalAsync(Runnable r) {
        asyncPending.incrementAndGet();
        pool.execute(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                org.bukkit.Bukkit.getServer().getLogger().log(Level.SEVERE, "Exception in async server work", t);
            } finally {
                asyncPending.decrementAndGet();
            }
        });
    }

    /** Advances one tick and runs what is due (main thread only). */
    public void tick() {
        currentTick++;
        runDue();
    }

    /** Runs every task due at the current tick (main thread only). */
    public void runDue() {
        while (true) {
            Task t;
            synchronized (queue) {
                t = queue.peek();
                if (t == null || t.nextTick > currentTick) return;
                queue.poll();
            }
            if (t.cancelled) continue;
            if (t.sync) t.run(); else submitAsync(t);
            if (t.period > 0 && !t.cancelled) {
                synchronized (queue) {
                    t.nextTick = currentTick + t.period;
                    t.order = seq.incrementAndGet();
                    queue.add(t);
                }
            }
        }
    }

    public long getRunCount() { return runCount.get(); }
    public boolean isAsyncBusy() { return asyncPending.get() > 0; }

    /** True if a sync task is due by the next tick. */
    public boolean hasSyncDueSoon() {
        synchronized (queue) {
            for (Task t : queue) if (t.sync && !t.cancelled && t.nextTick <= currentTick + 1) return true;
        }
        return false;
    }

    public void cancelAll() {
        for (Task t : tasks.values()) t.cancelled = true;
        tasks.clear();
        synchronized (queue) { queue.clear(); }
    }

    public void shutdown() {
        cancelAll();
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return schedule(p, r, true, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return schedule(p, r, true, delay, -1); }
    /**
     * Any period below 1, including -1, becomes a repeat every tick here. Bukkit raises 0 to 1 but
     * treats a negative period as no repetition, so there such a timer runs only once.
     */
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return schedule(p, r, true, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return schedule(p, r, false, 0, -1); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return schedule(p, r, false, delay, -1); }
    /**
     * The same period rule as runTaskTimer applies: a negative period repeats every tick here but
     * means a single run in Bukkit.
     */
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return schedule(p, r, false, delay, Math.max(1, period)); }

    public void cancelTask(int taskId) {
        Task t = tasks.remove(taskId);
        if (t != null) t.cancelled = true;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : new HashMap<>(tasks).values()) if (t.owner == plugin) cancelTask(t.id);
    }
}
