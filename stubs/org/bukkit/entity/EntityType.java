// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.entity;

public enum EntityType { PLAYER, BOAT, SHULKER }
