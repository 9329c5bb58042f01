// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Vehicle extends Entity {
    public Vehicle(EntityType type, Location location, double width, double height) { super(type, UUID.randomUUID(), location, width, height); }
}
