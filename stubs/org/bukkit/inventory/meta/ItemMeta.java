// Stand-in for the Bukkit API, written for the CydavoAC stand-in server: plain items carry no meta.
package org.bukkit.inventory.meta;

public class ItemMeta {}
