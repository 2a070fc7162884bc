// Stand-in for the Paper API (org.bukkit.scheduler.BukkitScheduler): a real main thread ticking 20 times a second,
// with an async pool beside it.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        final boolean async;
        long nextTick;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextTick = currentTick + Math.max(1, delay);
            this.period = period;
            this.async = async;
        }

        public int getTaskId() { return id; }
        public boolean isCancelled() { return cancelled; }
        public void cancel() { cancelled = true; tasks.remove(this); }

        void run() {
            if (cancelled) return;
            try {
                runnable.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", t);
            }
        }
    }

    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Runnable> calls = new LinkedBlockingQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;
    private volatile boolean running;
    private Thread mainThread;

    public void start() {
        running = true;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.setDaemon(true);
        mainThread.start();
    }

    public void shutdown() {
        running = false;
        tasks.clear();
        async.shutdownNow();
    }

    private void loop() {
        long nextTickAt = System.nanoTime() + 50_000_000L;
        while (running) {
            try {
                Runnable call = calls.poll(Math.max(0, nextTickAt - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (call != null) {
                    call.run();
                    continue;
                }
            } catch (InterruptedException e) {
                return;
            }
            nextTickAt += 50_000_000L;
            currentTick++;
            for (Task task : tasks) {
                if (task.cancelled || task.nextTick > currentTick) continue;
                if (task.period > 0) task.nextTick = currentTick + task.period;
                else tasks.remove(task);
                if (task.async) async.execute(task::run);
                else task.run();
            }
        }
    }

    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    // Runs on the main thread and waits for the result (the host's own work: commands, joins, clicks)
    public <T> T callSync(Callable<T> call) {
        if (isPrimaryThread()) {
            try {
                return call.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // Unlike Bukkit's callSyncMethod, which returns a Future, this blocks the caller for up to
        // 30 seconds and wraps any failure or timeout in IllegalStateException.
        CompletableFuture<T> result = new CompletableFuture<>();
        calls.add(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancel();
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
        Task task = new Task(plugin, runnable, delay, period, async);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1, false); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1, false); }

    /**
     * A period of 0 or less gives a single run here, where Bukkit turns 0 into 1 and repeats every
     * tick.
     */
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, true);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        // The task starts at once on the pool and is never put in the task list, so cancelTasks
        // does not reach it; Bukkit hands async tasks over on the next tick and can cancel them
        // until then.
        Task task = new Task(plugin, runnable, 0, -1, true);
        async.execute(task::run);
        return task;
    }
}
