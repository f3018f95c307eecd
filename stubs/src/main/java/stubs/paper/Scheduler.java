// Stand-in server's scheduler: sync tasks on the ticking main thread, async ones on a cached pool, all timed in ticks.
package stubs.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {
    private final Map<Integer, Task> tasks = new ConcurrentSkipListMap<>();
    private final ConcurrentLinkedQueue<Runnable> mainQueue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger asyncThreads = new AtomicInteger();
    final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async task #" + asyncThreads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    final class Task implements BukkitTask, Runnable {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        volatile long nextTick;
        volatile boolean cancelled;
        final AtomicBoolean running = new AtomicBoolean();

        Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
            this.nextTick = currentTick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
        }

        @Override
        public void run() {
            try {
                body.run();
            } catch (Throwable t) {
                owner.getLogger().log(java.util.logging.Level.WARNING, "Plugin " + owner.getName() + " generated an exception while executing task " + id, t);
            } finally {
                running.set(false);
            }
        }
    }

    private static void check(Plugin plugin, Object task) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (task == null) throw new IllegalArgumentException("Task cannot be null");
    }

    private Task schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        check(plugin, body);
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, body, sync, delay, period <= 0 ? -1 : period);
        tasks.put(t.id, t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, false, delay, -1); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, delay, Math.max(1, period)); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        check(plugin, task);
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        // This task never goes into the tasks map, so cancelTask with its id and cancelTasks for
        // its plugin do not reach it. Only its own cancel stops it, and only if called before the
        // pool starts it. In Bukkit, both of those calls cancel a pending async task.
        Task t = new Task(plugin, task, false, 0, -1);
        t.running.set(true);
        pool.execute(() -> {
            if (!t.cancelled) t.run();
        });
        return t;
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        check(plugin, task);
        FutureTask<T> future = new FutureTask<>(task);
        schedule(plugin, future, true, 0, -1);
        return future;
    }

    @Override
    public void cancelTask(int taskId) {
        Task t = tasks.remove(taskId);
        if (t != null) t.cancelled = true;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : List.copyOf(tasks.values())) if (t.owner == plugin) t.cancel();
    }

    /** Queues work for the main thread's next tick (console lines, verbs). */
    void onMain(Runnable r) { mainQueue.add(r); }

    /** One tick on the main thread: queued work, then every task due now, in id order. */
    void tick() {
        currentTick++;
        for (Runnable r; (r = mainQueue.poll()) != null; ) {
            try {
                r.run();
            } catch (Throwable t) {
                Out.severe("Exception on the main thread", t);
            }
        }
        List<Task> due = new ArrayList<>();
        for (Task t : tasks.values()) if (t.nextTick <= currentTick) due.add(t);
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.nextTick = currentTick + t.period;
            else tasks.remove(t.id);
            if (t.sync) {
                t.run();
            } else if (t.running.compareAndSet(false, true)) {
                pool.execute(t);
            }
        }
    }
}
