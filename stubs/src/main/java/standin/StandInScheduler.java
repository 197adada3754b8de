// Stand-in for the Paper server API: runs plug-in tasks on ticks and on a thread pool.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sync tasks run on the primary thread inside {@link #tick(long)}; a task added during tick N
 * runs at tick N+1 at the earliest. Async tasks are handed to a thread pool once their delay has
 * passed (at once when the delay is 0). A repeating async task is not started again while its
 * previous run is still going.
 */
public final class StandInScheduler implements BukkitScheduler {

    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger(1);
    /** Pending tasks, guarded by this. */
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool;

    StandInScheduler(StandInServer server) {
        this.server = server;
        AtomicInteger threads = new AtomicInteger();
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StandIn Async #" + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    private final class Task implements BukkitTask {
        final int id = ids.getAndIncrement();
        final Plugin owner;
        final Runnable body;
        final boolean async;
        /** Ticks between runs, or 0 for a task that runs once. */
        final long period;
        /** The tick this task runs at next. */
        long due;
        volatile boolean cancelled;
        final AtomicBoolean running = new AtomicBoolean();

        Task(Plugin owner, Runnable body, boolean async, long due, long period) {
            this.owner = owner;
            this.body = body;
            this.async = async;
            this.due = due;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return !async;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (StandInScheduler.this) {
                tasks.remove(this);
            }
        }

        void run() {
            if (cancelled || !running.compareAndSet(false, true)) return;
            try {
                body.run();
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            } finally {
                running.set(false);
            }
        }
    }

    private BukkitTask add(Plugin plugin, Runnable body, boolean async, long delay, long period) {
        if (plugin == null || body == null) throw new IllegalArgumentException("Plugin and task must not be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to register a task while disabled");
        long p = period <= 0 ? 0 : period;
        // An async task with no delay starts at once; everything else waits at least until the next tick.
        if (async && delay <= 0) {
            Task t = new Task(plugin, body, true, server.getCurrentTick(), p);
            if (p > 0) {
                t.due = server.getCurrentTick() + p;
                synchronized (this) {
                    tasks.add(t);
                }
            }
            pool.execute(t::run);
            return t;
        }
        Task t = new Task(plugin, body, async, server.getCurrentTick() + Math.max(1, delay), p);
        synchronized (this) {
            tasks.add(t);
        }
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, false, 1, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, false, delay, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, true, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, false, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, true, delay, period);
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        for (Task t : new ArrayList<>(tasks)) if (t.id == taskId) t.cancel();
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : new ArrayList<>(tasks)) if (t.owner == plugin) t.cancel();
    }

    /** Runs (or starts, for async ones) the tasks due at this tick; called on the primary thread. */
    void tick(long tick) {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            for (Task t : new ArrayList<>(tasks)) {
                if (t.due > tick) continue;
                due.add(t);
                if (t.period > 0) t.due = tick + t.period;
                else tasks.remove(t);
            }
        }
        due.sort(Comparator.comparingInt(t -> t.id));
        for (Task t : due) {
            if (t.async) pool.execute(t::run);
            else t.run();
        }
    }


    /** Cancels everything and waits up to five seconds for running async tasks. */
    void shutdown() {
        synchronized (this) {
            for (Task t : tasks) t.cancelled = true;
            tasks.clear();
        }
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
