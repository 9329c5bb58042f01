// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerItemConsumeEvent extends PlayerEvent {
    private final ItemStack item;

    public PlayerItemConsumeEvent(Player player, ItemStack item) { super(player); this.item = item; }
    /**
     * There is no setItem here, unlike Bukkit.
     */
    public ItemStack getItem() { return item; }
}
