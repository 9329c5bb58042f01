// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.inventory;

/**
 * Hands only; Bukkit also has the armour slots.
 */
public enum EquipmentSlot { HAND, OFF_HAND }
