// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class PlayerVelocityEvent extends PlayerEvent {
    private final Vector velocity;

    public PlayerVelocityEvent(Player player, Vector velocity) { super(player); this.velocity = velocity; }
    /**
     * There is no setVelocity here, unlike Bukkit.
     */
    public Vector getVelocity() { return velocity; }
}
