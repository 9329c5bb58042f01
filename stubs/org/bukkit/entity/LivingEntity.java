// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final double eyeHeight;
    private double health = 20.0, lastDamage;
    private long immuneUntil = Long.MIN_VALUE;

    public LivingEntity(EntityType type, UUID uuid, Location location, double width, double height, double eyeHeight) {
        super(type, uuid, location, width, height); this.eyeHeight = eyeHeight;
    }

    public double getEyeHeight() { return eyeHeight; }
    public Location getEyeLocation() { return getLocation().add(0, eyeHeight, 0); }
    public double getHealth() { return health; }
    /**
     * Fixed false here, as are riptiding, swimming and invulnerability; Bukkit reports the
     * entity's real state.
     */
    public boolean isGliding() { return false; }
    public boolean isRiptiding() { return false; }
    public boolean isSwimming() { return false; }
    public boolean isInvulnerable() { return false; }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    /**
     * Creates an instance for any attribute, where Bukkit returns null if the entity lacks it.
     */
    public AttributeInstance getAttribute(Attribute attribute) { return attributes.computeIfAbsent(attribute, AttributeInstance::new); }

    public void damage(double amount, DamageSource source) {
        damage(new EntityDamageEvent(this, source.cause(), amount));
    }
    /** Stand-in only: fires the event and, unless it is cancelled, takes the damage. As vanilla, for 10 ticks after a hit
     *  the entity ignores a hit that is not stronger (no event) and takes from a stronger one only the difference. */
    public void damage(EntityDamageEvent event) {
        long tick = Bukkit.getScheduler().currentTick();
        boolean immune = tick < immuneUntil;
        if (immune && event.getFinalDamage() <= lastDamage) return;
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        double taken = immune ? event.getFinalDamage() - lastDamage : event.getFinalDamage();
        lastDamage = event.getFinalDamage();
        if (!immune) immuneUntil = tick + 10;
        health = Math.max(0.0, health - taken);
        // Prints each hit to standard output, which Bukkit does not.
        System.out.println("damage " + getName() + " " + taken + " " + event.getCause() + " health " + health);
        if (health <= 0.0) setDead(true);
    }
}
