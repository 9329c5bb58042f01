// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.block.data;

import java.util.Locale;

import org.bukkit.Material;

public class BlockData {
    private final Material material;

    public BlockData(Material material) { this.material = material; }
    public String getAsString() { return "minecraft:" + material.name().toLowerCase(Locale.ROOT); }
}
