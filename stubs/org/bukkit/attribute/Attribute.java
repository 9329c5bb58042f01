// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.attribute;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum Attribute {
    MOVEMENT_SPEED(0.1), JUMP_STRENGTH(0.42), GRAVITY(0.08), STEP_HEIGHT(0.6), SCALE(1.0),
    ENTITY_INTERACTION_RANGE(3.0), BLOCK_INTERACTION_RANGE(4.5), SAFE_FALL_DISTANCE(3.0), FALL_DAMAGE_MULTIPLIER(1.0);

    private final double base;
    Attribute(double base) { this.base = base; }
    public double base() { return base; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
