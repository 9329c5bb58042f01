// Stand-in for the Bukkit API, written for the CydavoAC stand-in server: a position in the flat world.
package org.bukkit.block;

import java.util.List;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return world.type(x, y, z); }
    public void setType(Material material) { world.type(x, y, z, material); }
    public Location getLocation() { return new Location(world, x, y, z); }
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    public boolean isPassable() { return !getType().isSolid(); }
    public boolean isEmpty() { return getType().isAir(); }
    public BlockData getBlockData() {
        Material type = getType();
        // Liquids always report level 0 here; Bukkit gives the block's actual level.
        return isLiquid() ? new Levelled(type, 0) : new BlockData(type);
    }
    /** Solid materials are full cubes; everything else has no collision box. */
    public VoxelShape getCollisionShape() {
        return new VoxelShape(getType().isSolid() ? List.of(new BoundingBox(0, 0, 0, 1, 1, 1)) : List.of());
    }
    public BoundingBox getBoundingBox() {
        return getType().isSolid() ? new BoundingBox(x, y, z, x + 1, y + 1, z + 1) : new BoundingBox(x, y, z, x, y, z);
    }
    /** Share of the block broken per tick: tool speed / hardness / 30 with the right tool, / 100 without. */
    public float getBreakSpeed(Player player) {
        double hardness = getType().hardness();
        if (hardness < 0) return 0f;
        if (hardness == 0) return 1f;
        // Only a diamond pickaxe counts as the right tool, and effects and enchantments are
        // ignored, unlike Bukkit.
        boolean pickaxe = player.getInventory().getItemInMainHand().getType() == Material.DIAMOND_PICKAXE;
        return (float) ((pickaxe ? 8.0 : 1.0) / hardness / (pickaxe ? 30.0 : 100.0));
    }
    @Override public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return Objects.hash(world, x, y, z); }
    @Override public String toString() { return "Block{" + getType() + "@" + x + "," + y + "," + z + "}"; }
}
