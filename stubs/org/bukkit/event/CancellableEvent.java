// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.event;

/** Stand-in only: the cancel flag that Bukkit's cancellable events each hold. */
public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
