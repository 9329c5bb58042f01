/*
 * Hides the leave and quit messages for kicks the risk module marked as private, matched on the
 * player's guard epoch at the time of each event. kick blanks the leave message at HIGHEST,
 * observed records at MONITOR whether the kick went through, quit blanks the quit message only for
 * an observed kick, and join drops any leftover marker.
 */
package dev.cydavo.ac;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

final class PrivateKickListener implements Listener {
    private final AcContext plugin;

    PrivateKickListener(AcContext plugin) {
        this.plugin = plugin;
    }

    private long epoch(UUID player) {
        SafetyRules.Guard guard = plugin.guards().snapshot(player);
        // Without a guard snapshot Long.MIN_VALUE is used, which matches only a marker issued with
        // that same epoch.
        return guard == null ? Long.MIN_VALUE : guard.epoch();
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void kick(PlayerKickEvent event) {
        UUID player = event.getPlayer().getUniqueId();
        if (plugin.risk().privateKicks().owns(player, epoch(player), Clock.now())) {
            event.setLeaveMessage("");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void observed(PlayerKickEvent event) {
        UUID player = event.getPlayer().getUniqueId();
        plugin.risk().privateKicks().observed(player, epoch(player), Clock.now(), event.isCancelled());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void quit(PlayerQuitEvent event) {
        UUID player = event.getPlayer().getUniqueId();
        if (plugin.risk().privateKicks().quit(player, epoch(player), Clock.now())) {
            event.setQuitMessage("");
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void join(PlayerJoinEvent event) {
        plugin.risk().privateKicks().clear(event.getPlayer().getUniqueId());
    }
}
