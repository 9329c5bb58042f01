// Stand-in for the Bukkit API, written for the CydavoAC stand-in server: one flat world, STONE up to y=63.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<List<Integer>, Material> changed = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    /**
     * Always true here; Bukkit reports true only for chunks actually loaded.
     */
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public List<Entity> getEntities() { return List.copyOf(entities); }

    /** Stand-in only: the material at a position. */
    public Material type(int x, int y, int z) {
        Material set = changed.get(List.of(x, y, z));
        return set != null ? set : y < getMinHeight() || y >= getMaxHeight() || y > 63 ? Material.AIR : Material.STONE;
    }
    /** Stand-in only. */
    public void type(int x, int y, int z, Material material) { changed.put(List.of(x, y, z), material); }
    /** Stand-in only. */
    public void add(Entity entity) { entities.add(entity); }
    /** Stand-in only. */
    public void remove(Entity entity) { entities.remove(entity); }

    /** First solid block hit by the ray, stepping finely along it. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        // Samples points 0.05 apart, so it can miss thin corners and returns the sampled point,
        // where Bukkit computes the exact hit.
        Vector step = direction.clone().normalize().multiply(0.05);
        Vector point = start.toVector();
        for (double walked = 0; walked <= maxDistance; walked += 0.05, point.add(step)) {
            Block block = getBlockAt((int) Math.floor(point.getX()), (int) Math.floor(point.getY()), (int) Math.floor(point.getZ()));
            for (BoundingBox box : block.getCollisionShape().getBoundingBoxes())
                if (box.clone().shift(block.getX(), block.getY(), block.getZ()).contains(point))
                    return new RayTraceResult(point.clone(), block);
        }
        return null;
    }
}
