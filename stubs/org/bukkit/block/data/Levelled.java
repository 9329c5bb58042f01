// Stand-in for the Bukkit API, written for the CydavoAC stand-in server: a liquid's level (0 = source).
package org.bukkit.block.data;

import org.bukkit.Material;

public class Levelled extends BlockData {
    private final int level;

    public Levelled(Material material, int level) { super(material); this.level = level; }
    public int getLevel() { return level; }
    @Override public String getAsString() { return super.getAsString() + "[level=" + level + "]"; }
}
