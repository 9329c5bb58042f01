// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockPlaceEvent extends BlockEvent {
    private final Block against;
    private final Player player;

    public BlockPlaceEvent(Block placed, Block against, Player player) { super(placed); this.against = against; this.player = player; }
    public Block getBlockPlaced() { return getBlock(); }
    public Block getBlockAgainst() { return against; }
    public Player getPlayer() { return player; }
}
