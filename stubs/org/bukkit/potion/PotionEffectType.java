// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.potion;

public enum PotionEffectType { JUMP_BOOST, SLOW_FALLING, LEVITATION, DOLPHINS_GRACE }
