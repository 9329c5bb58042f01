// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.damage;

import org.bukkit.event.entity.EntityDamageEvent.DamageCause;

public record DamageSource(DamageType type) {
    public static Builder builder(DamageType type) { return new Builder(type); }
    /** Stand-in only: the event cause this source stands for. */
    public DamageCause cause() {
        return switch (type) { case FALL -> DamageCause.FALL; case PLAYER_ATTACK -> DamageCause.ENTITY_ATTACK; default -> DamageCause.CUSTOM; };
    }
    public record Builder(DamageType type) { public DamageSource build() { return new DamageSource(type); } }
}
