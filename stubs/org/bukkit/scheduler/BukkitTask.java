// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final Plugin owner;
    final Runnable task;
    final long period;
    long due;
    boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long due, long period) { this.owner = owner; this.task = task; this.due = due; this.period = period; }
    public boolean isCancelled() { return cancelled; }
    /**
     * Only sets the flag; Bukkit's cancel also unschedules the task.
     */
    public void cancel() { cancelled = true; }
}
