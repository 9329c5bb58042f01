// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.damage;

public enum DamageType { FALL, PLAYER_ATTACK, GENERIC }
