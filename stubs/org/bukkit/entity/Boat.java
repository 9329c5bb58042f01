// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.entity;

import org.bukkit.Location;

public class Boat extends Vehicle {
    public Boat(Location location) { super(EntityType.BOAT, location, 1.375, 0.5625); }
}
