// Stand-in for the Bukkit API, written for the CydavoAC stand-in server: the one in-memory server's state.
package org.bukkit;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static final Map<UUID, Player> players = new LinkedHashMap<>();
    private static World world = new World("world");
    private static PluginManager plugins = new PluginManager();
    private static BukkitScheduler scheduler = new BukkitScheduler();
    private static final ConsoleCommandSender console = new ConsoleCommandSender();
    /**
     * Here the main thread is the one that first loaded this class or last called reset, rather
     * than a server's own tick thread.
     */
    private static Thread mainThread = Thread.currentThread();

    private Bukkit() {}

    /** Stand-in only: a fresh server whose main thread is the caller. */
    public static void reset() {
        players.clear(); world = new World("world"); plugins = new PluginManager();
        scheduler = new BukkitScheduler(); mainThread = Thread.currentThread();
    }
    /** Stand-in only. */
    public static void addPlayer(Player player) { players.put(player.getUniqueId(), player); }
    /** Stand-in only. */
    public static void removePlayer(Player player) { players.remove(player.getUniqueId()); }
    /** Stand-in only. */
    public static World world() { return world; }

    public static Collection<? extends Player> getOnlinePlayers() { return java.util.List.copyOf(players.values()); }
    public static Player getPlayer(UUID id) { return players.get(id); }
    public static Player getPlayerExact(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
    public static ConsoleCommandSender getConsoleSender() { return console; }
    public static PluginManager getPluginManager() { return plugins; }
    public static BukkitScheduler getScheduler() { return scheduler; }
    public static boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    /**
     * Fixed strings; a real server reports its own build.
     */
    public static String getVersion() { return "StandIn-1.21.4 (MC: 1.21.4)"; }
    public static String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
}
