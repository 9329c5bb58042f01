// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public record ItemStack(Material getType) {
    public boolean hasItemMeta() { return false; }
    public ItemMeta getItemMeta() { return new ItemMeta(); }
}
