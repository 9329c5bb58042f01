// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityTeleportEvent extends CancellableEvent {
    private final Entity entity;
    /**
     * No setters here; Bukkit lets listeners change from and to.
     */
    private final Location from, to;

    public EntityTeleportEvent(Entity entity, Location from, Location to) { this.entity = entity; this.from = from; this.to = to; }
    public Entity getEntity() { return entity; }
    public Location getFrom() { return from; }
    public Location getTo() { return to; }
}
