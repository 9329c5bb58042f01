/*
 * Enforces the check service's freeze through three Bukkit event handlers, each asking
 * plugin.checks() about the player on every event. A frozen player who changes position is put
 * back at the session's anchor. A frozen player's command is cancelled unless its label is in the
 * allowed list. Damage to a protected player is cancelled.
 */
package dev.cydavo.ac;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/** Holds frozen players at their anchor, limits their commands and keeps them from harm. */
public final class ICheckListener implements Listener {
    private final AcContext plugin;

    public ICheckListener(AcContext plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void move(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location to = event.getTo();
        if (to == null || !plugin.checks().isFrozen(player.getUniqueId())) return;
        Location from = event.getFrom();
        // A change of yaw or pitch alone passes untouched, so a frozen player can still look
        // around.
        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) return;
        ICheckService.Session session = plugin.checks().session(player.getUniqueId());
        // Without a session the from position serves as the anchor; the clone keeps the stored
        // anchor free of the yaw and pitch writes below.
        Location anchor = (session == null ? from : session.anchor).clone();
        anchor.setYaw(to.getYaw()); anchor.setPitch(to.getPitch());
        event.setTo(anchor);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void command(PlayerCommandPreprocessEvent event) {
        if (!plugin.checks().isFrozen(event.getPlayer().getUniqueId())) return;
        // Example: "  /Msg bob hi" yields "/Msg", then "Msg", and is looked up as "msg"; a
        // namespaced label such as "minecraft:msg" must be listed in that exact form.
        String label = event.getMessage().stripLeading().split("\\s+", 2)[0];
        if (label.startsWith("/")) label = label.substring(1);
        if (plugin.settings().allowedCommands().contains(label.toLowerCase(Locale.ROOT))) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage("§8[§bCydavoAC§8] §r§cВо время проверки эта команда недоступна. Ответ модератору: /icheck reply <текст>");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void damage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && plugin.checks().isProtected(player.getUniqueId()))
            event.setCancelled(true);
    }
}
