// Stand-in for CraftBukkit (org.bukkit.craftbukkit): the in-memory server MC GUI runs on off-server.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.server.MinecraftServer;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The server thread, ticking 20 times a second, and the plugins' tasks: sync ones run on the
 * server thread at their tick, async ones are handed to a small pool at theirs. Between ticks the
 * thread runs what is given to it as an {@link Executor}.
 */
public final class CraftScheduler implements BukkitScheduler, Executor {

    private static final long TICK_NANOS = 50_000_000L;

    private final Logger logger;
    private final Thread thread;
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger workers = new AtomicInteger();
    /**
     * Four threads at most here, so a fifth running async task waits for a free one; CraftBukkit's
     * scheduler uses a cached pool that grows as needed.
     */
    private final ExecutorService async = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + workers.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile long tick;
    private volatile boolean running = true;

    CraftScheduler(Logger logger) {
        this.logger = logger;
        this.thread = new Thread(this::loop, "Server thread");
        thread.start();
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Runnable job;
                try {
                    job = queue.poll(wait, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    continue;
                }
                if (job != null) {
                    run(job, "A task on the server thread");
                }
                continue;
            }
            tick++;
            MinecraftServer.currentTick = (int) tick;
            heartbeat();
            next += TICK_NANOS;
        }
    }

    private void heartbeat() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) {
                if (t.nextRun <= tick) {
                    due.add(t);
                    t.nextRun = t.period > 0 ? tick + t.period : Long.MAX_VALUE;
                }
            }
            tasks.removeIf(t -> t.nextRun == Long.MAX_VALUE);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            String what = "Task #" + t.id + " for " + t.plugin.getDescription().getFullName();
            if (t.async) async.execute(() -> run(t.task, what));
            else run(t.task, what);
        }
    }

    private void run(Runnable job, String what) {
        try {
            job.run();
        } catch (Throwable e) {
            logger.log(Level.WARNING, what + " generated an exception", e);
        }
    }

    /** Runs the job on the server thread, soon. */
    @Override
    public void execute(Runnable job) {
        // Always queued, even when called on the server thread, so the job runs only after the
        // caller returns; Minecraft's server, as an executor, runs a job given on its own thread
        // at once.
        queue.add(job);
    }

    boolean isServerThread() {
        return Thread.currentThread() == thread;
    }

    /** Drops every task of the plugin. */
    void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            for (Task t : tasks) {
                if (t.plugin == plugin) t.cancelled = true;
            }
            tasks.removeIf(t -> t.cancelled);
        }
    }

    /** Stops ticking, after the jobs already given to the server thread, and stops the pool. */
    void shutdown() {
        execute(() -> running = false);
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        async.shutdown();
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period, boolean async) {
        if (!plugin.isEnabled()) {
            // IllegalStateException here; CraftBukkit throws IllegalPluginAccessException, so a
            // catch for that type misses this.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task t = new Task(ids.incrementAndGet(), plugin, task, tick + Math.max(0, delay), period, async);
        synchronized (tasks) {
            tasks.add(t);
        }
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period becomes 1 and repeats every tick here; CraftBukkit runs a task with a
        // negative period once.
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, true);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    private static final class Task implements BukkitTask {

        final int id;
        final Plugin plugin;
        final Runnable task;
        final long period;
        final boolean async;
        long nextRun;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable task, long nextRun, long period, boolean async) {
            this.id = id;
            this.plugin = plugin;
            this.task = task;
            this.nextRun = nextRun;
            this.period = period;
            this.async = async;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
