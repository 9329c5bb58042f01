// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockPhysicsEvent extends BlockEvent {
    public BlockPhysicsEvent(Block block) { super(block); }
}
