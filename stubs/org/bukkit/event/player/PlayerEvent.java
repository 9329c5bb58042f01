// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/** Stand-in base of the player events; cancellable ones expose it through Cancellable. */
public abstract class PlayerEvent extends CancellableEvent {
    private final Player player;

    protected PlayerEvent(Player player) { this.player = player; }
    public Player getPlayer() { return player; }
}
