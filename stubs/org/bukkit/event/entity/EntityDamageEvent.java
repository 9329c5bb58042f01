// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityDamageEvent extends CancellableEvent {
    public enum DamageCause { ENTITY_ATTACK, FALL, CUSTOM }
    private final Entity entity;
    private final DamageCause cause;
    private final double damage;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) { this.entity = entity; this.cause = cause; this.damage = damage; }
    public Entity getEntity() { return entity; }
    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    /**
     * Gives the raw damage in this stub, unlike Bukkit, which takes off armour and other
     * modifiers.
     */
    public double getFinalDamage() { return damage; }
}
