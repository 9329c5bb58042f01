// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
