// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType getType, int getDuration, int getAmplifier) {}
