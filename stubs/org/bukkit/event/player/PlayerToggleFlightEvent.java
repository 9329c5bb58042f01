// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerToggleFlightEvent extends PlayerEvent {
    /**
     * There is no isFlying here, unlike Bukkit.
     */
    public PlayerToggleFlightEvent(Player player) { super(player); }
}
