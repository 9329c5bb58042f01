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
    private double health = 20.0;

    public LivingEntity(EntityType type, UUID uuid, Location location, double width, double height, double eyeHeight) {
        super(type, uuid, location, width, height); this.eyeHeight = eyeHeight;
    }

    public double getEyeHeight() { return eyeHeight; }
    public Location getEyeLocation() { return getLocation().add(0, eyeHeight, 0); }
    public double getHealth() { return health; }
    public boolean isGliding() { return false; }
    public boolean isRiptiding() { return false; }
    public boolean isSwimming() { return false; }
    public boolean isInvulnerable() { return false; }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    public AttributeInstance getAttribute(Attribute attribute) { return attributes.computeIfAbsent(attribute, AttributeInstance::new); }

    public void damage(double amount, DamageSource source) {
        damage(new EntityDamageEvent(this, source.cause(), amount));
    }
    /** Stand-in only: fires the event and, unless it is cancelled, takes the damage. */
    public void damage(EntityDamageEvent event) {
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        health = Math.max(0.0, health - event.getFinalDamage());
        System.out.println("damage " + getName() + " " + event.getFinalDamage() + " " + event.getCause() + " health " + health);
        if (health <= 0.0) setDead(true);
    }
}
