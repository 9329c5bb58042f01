// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.util;

import org.bukkit.block.Block;

public record RayTraceResult(Vector getHitPosition, Block getHitBlock) {}
