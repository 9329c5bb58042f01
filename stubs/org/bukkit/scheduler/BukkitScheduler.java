// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
// Tasks run on the main thread when the server calls tick(), 20 times a second.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final ConcurrentLinkedQueue<BukkitTask> pending = new ConcurrentLinkedQueue<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 0L); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(new BukkitTask(plugin, task, tick + delay, -1)); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(new BukkitTask(plugin, task, tick + delay, Math.max(1L, period)));
    }
    public void cancelTasks(Plugin plugin) {
        pending.forEach(task -> { if (task.owner == plugin) task.cancel(); });
        tasks.forEach(task -> { if (task.owner == plugin) task.cancel(); });
    }
    private BukkitTask add(BukkitTask task) { pending.add(task); return task; }

    /** Stand-in only: runs what the tasks added from any thread so far, then what is due at this tick. */
    public void runPending() {
        for (BukkitTask task; (task = pending.poll()) != null; ) tasks.add(task);
        for (BukkitTask task : List.copyOf(tasks)) {
            if (task.cancelled || task.due > tick) continue;
            try { task.task.run(); }
            catch (RuntimeException exception) { task.owner.getLogger().log(Level.WARNING, "Task failed", exception); }
            if (task.period > 0) task.due = tick + task.period; else task.cancel();
        }
        tasks.removeIf(task -> task.cancelled);
    }
    /** Stand-in only: the ticks run so far. */
    public long currentTick() { return tick; }
    /** Stand-in only: one server tick. */
    public void tick() { tick++; runPending(); }
}
