// Stand-in for the Bukkit API, written for the CydavoAC stand-in server: an entity of the one in-memory world.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

import dev.cydavo.ac.libs.pe.impl.packetevents.util.SpigotReflectionUtil;

public class Entity {
    private final int id = SpigotReflectionUtil.generateEntityId(null);
    private final UUID uuid;
    private final EntityType type;
    private final double width, height;
    protected Location location;
    private Vector velocity = new Vector();
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private float fallDistance;
    private boolean dead;

    public Entity(EntityType type, UUID uuid, Location location, double width, double height) {
        this.type = type; this.uuid = uuid; this.location = location.clone(); this.width = width; this.height = height;
    }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    /**
     * Gives the enum constant's name, where Bukkit gives the custom or default display name.
     */
    public String getName() { return type.name(); }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float distance) { fallDistance = distance; }
    /**
     * Does nothing here; in Bukkit it sets how many ticks the entity burns.
     */
    public void setFireTicks(int ticks) { /* nothing burns in the stand-in world */ }
    public boolean hasGravity() { return true; }
    public boolean isDead() { return dead; }
    public void setDead(boolean dead) { this.dead = dead; }
    public boolean isValid() { return !dead && getWorld().getEntities().contains(this); }
    public BoundingBox getBoundingBox() {
        return new BoundingBox(location.getX() - width / 2, location.getY(), location.getZ() - width / 2,
            location.getX() + width / 2, location.getY() + height, location.getZ() + width / 2);
    }
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        BoundingBox area = getBoundingBox(); area = new BoundingBox(area.getMinX() - x, area.getMinY() - y, area.getMinZ() - z,
            area.getMaxX() + x, area.getMaxY() + y, area.getMaxZ() + z);
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getWorld().getEntities())
            if (entity != this && area.overlaps(entity.getBoundingBox())) found.add(entity);
        return found;
    }

    public boolean isInsideVehicle() { return vehicle != null; }
    public Entity getVehicle() { return vehicle; }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public boolean addPassenger(Entity passenger) {
        if (passenger.vehicle != null) passenger.leaveVehicle();
        passengers.add(passenger); passenger.vehicle = this; return true;
    }
    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) return false;
        passenger.vehicle = null; return true;
    }
    public boolean leaveVehicle() { return vehicle != null && vehicle.removePassenger(this); }

    public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }
    /**
     * Always succeeds, ignores the cause and leaves passengers and vehicle as they are; Bukkit
     * refuses to teleport a dead entity or one carrying passengers.
     */
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        location = to.clone(); return true;
    }
    /** Stand-in only: moves the entity without events. */
    public void place(Location to) { location = to.clone(); }
    @Override public String toString() { return getName() + "#" + id; }
}
