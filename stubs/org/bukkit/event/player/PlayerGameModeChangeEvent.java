// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerGameModeChangeEvent extends PlayerEvent {
    public PlayerGameModeChangeEvent(Player player) { super(player); }
}
