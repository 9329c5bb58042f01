/*
 * Flags attackers whose melee hits on other players repeatedly spread over many distinct targets.
 * Each attacker has a Window of recent hits, kept for targetWindowMs, and episode times, kept for
 * targetEvidenceMs. Enough distinct targets among the hits makes an episode, and enough episodes
 * produce a risk flag and a staff broadcast. A non-null SafetyRules reason discards the attacker's
 * window entirely, and quitting drops it too.
 */
package dev.cydavo.ac;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class CombatHeuristics implements Listener {
    private final AcContext plugin;

    private record Hit(long at, UUID target) {
    }

    private static final class Window {
        final Deque<Hit> hits = new ArrayDeque<>();
        final Deque<Long> episodes = new ArrayDeque<>();
    }

    private final Map<UUID, Window> data = new HashMap<>();

    public CombatHeuristics(AcContext plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR with ignoreCancelled means only damage that still stands after all other listeners
     * is counted.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void attack(EntityDamageByEntityEvent event) {
        Settings settings = plugin.settings();
        if (!settings.multiTarget() || event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK
                || !(event.getDamager() instanceof Player attacker) || !(event.getEntity() instanceof Player target))
            return;
        long now = Clock.now();
        var guard = plugin.guards().snapshot(attacker.getUniqueId());
        if (SafetyRules.reason(now, guard, plugin.health().snapshot(), settings.safety()) != null) {
            data.remove(attacker.getUniqueId());
            return;
        }
        Window window = data.computeIfAbsent(attacker.getUniqueId(), ignored -> new Window());
        window.hits.addLast(new Hit(now, target.getUniqueId()));
        while (!window.hits.isEmpty() && now - window.hits.peekFirst().at > settings.targetWindowMs())
            window.hits.removeFirst();
        // Caps the hit deque at 64, so a very dense window counts only the latest 64 hits.
        while (window.hits.size() > 64)
            window.hits.removeFirst();
        while (!window.episodes.isEmpty() && now - window.episodes.peekFirst() > settings.targetEvidenceMs())
            window.episodes.removeFirst();
        Set<UUID> targets = new HashSet<>();
        window.hits.forEach(hit -> targets.add(hit.target));
        if (targets.size() < settings.distinctTargets()) return;
        // Clearing hits after an episode makes one burst count once: with distinctTargets 3, hits
        // on A, B and C make an episode, and the next needs three distinct targets again.
        window.episodes.addLast(now);
        window.hits.clear();
        if (window.episodes.size() < settings.repeatWindows()) return;
        plugin.risk().offer(new RiskEngine.Flag(attacker.getUniqueId(), guard.epoch(), now, "CydavoMultiTarget",
                "repeated primary attacks on " + settings.distinctTargets() + "+ players", false, guard.pingMs(), true));
        plugin.alerts().broadcast("§e" + attacker.getName()
                + " §7— повторяющиеся атаки по многим игрокам. §8Возможная KillAura; требуется наблюдение. "
                + "Автонаказание отключено для этой эвристики.");
        // Episodes reset after a flag, so another flag needs repeatWindows fresh episodes.
        window.episodes.clear();
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        data.remove(event.getPlayer().getUniqueId());
    }

    public void clear() {
        data.clear();
    }
}
