// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.util;

import java.util.Collection;
import java.util.List;

public record VoxelShape(List<BoundingBox> boxes) {
    public Collection<BoundingBox> getBoundingBoxes() { return boxes; }
}
