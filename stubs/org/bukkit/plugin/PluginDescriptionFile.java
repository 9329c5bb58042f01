// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.plugin;

public record PluginDescriptionFile(String getName, String getVersion, String getMain) {}
