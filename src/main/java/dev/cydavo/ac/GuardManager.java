/*
 * Keeps per-player safety metadata and publishes an immutable SafetyRules.Guard snapshot for each
 * player. refresh measures ping and jitter, extends grace on an unstable connection, asks
 * SafetyRules.reason whether the player is trusted, logs changes of that reason and calls the
 * reset callback when a trusted player becomes untrusted. join, grace and quit feed the same
 * metadata, and snapshots sits in a ConcurrentHashMap while metadata is a plain HashMap. Floodgate
 * is reached through reflection to flag Bedrock players.
 */
package dev.cydavo.ac;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class GuardManager {
    /**
     * Caps the grace added by a single grace call at 600000 ms, ten minutes.
     */
    private static final long MAX_GRACE_MS = 600_000;

    private static final class Meta {
        int ping = -1;
        long graceUntil;
        /**
         * Taken from an instance counter that increases with each new Meta, so each join gives the
         * player a new epoch.
         */
        long epoch;
        boolean previouslyTrusted;
        boolean observed;
        String previousReason;

        Meta(long graceUntil, long epoch) {
            this.graceUntil = graceUntil;
            this.epoch = epoch;
        }
    }

    private final AcContext plugin;
    private final Map<UUID, Meta> metadata = new HashMap<>();
    private final ConcurrentHashMap<UUID, SafetyRules.Guard> snapshots = new ConcurrentHashMap<>();
    private long epoch;
    /**
     * Does nothing until onReset installs a callback.
     */
    private Consumer<UUID> reset = uuid -> {
    };
    private Object floodgate;
    private Method floodgateCheck;

    public GuardManager(AcContext plugin) {
        this.plugin = plugin;
        // If any reflective lookup fails, floodgateCheck stays null and isBedrock returns false
        // for every player.
        if (Bukkit.getPluginManager().isPluginEnabled("floodgate")) {
            try {
                Class<?> api = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
                floodgate = api.getMethod("getInstance").invoke(null);
                floodgateCheck = api.getMethod("isFloodgatePlayer", UUID.class);
            } catch (ReflectiveOperationException exception) {
                plugin.getLogger().warning("Не удалось прочитать Floodgate API; добавь invizac.bypass группе Bedrock до исправления интеграции.");
            }
        }
    }

    public void onReset(Consumer<UUID> reset) {
        this.reset = reset;
    }

    public SafetyRules.Guard snapshot(UUID player) {
        return snapshots.get(player);
    }

    public void join(Player player) {
        long now = Clock.now();
        // A join replaces any earlier metadata, restarting the grace period and trust history.
        metadata.put(player.getUniqueId(), new Meta(now + plugin.settings().safety().joinGraceMs(), ++epoch));
        refresh(player, now);
    }

    public void quit(UUID playerId) {
        metadata.remove(playerId);
        snapshots.remove(playerId);
        // The reset callback runs on every quit, whether or not the player was trusted.
        reset.accept(playerId);
    }

    public void refreshAll(long now) {
        for (Player player : Bukkit.getOnlinePlayers()) refresh(player, now);
    }

    public void refresh(Player player, long now) {
        UUID id = player.getUniqueId();
        Settings settings = plugin.settings();
        // Players refreshed without a prior join get metadata with a fresh join grace and epoch.
        Meta meta = metadata.computeIfAbsent(id, ignored ->
                new Meta(now + settings.safety().joinGraceMs(), ++epoch));
        int ping = Math.max(0, player.getPing());
        // Jitter is the change since the previous refresh, 0 on the first one; a ping moving from
        // 80 to 140 gives 60.
        int jitter = meta.ping < 0 ? 0 : Math.abs(ping - meta.ping);
        meta.ping = ping;
        // Unstable connections extend the grace period
        if (ping > settings.safety().maxPingMs() || jitter > settings.safety().maxJitterMs())
            meta.graceUntil = Math.max(meta.graceUntil, now + settings.safety().recoveryMs());
        boolean bypass = player.hasPermission("invizac.bypass");
        boolean frozen = plugin.checks() != null && plugin.checks().isFrozen(id);
        SafetyRules.Guard guard = new SafetyRules.Guard(player.isOnline(), bypass, frozen, isBedrock(id),
                ping, jitter, meta.graceUntil, now, meta.epoch);
        snapshots.put(id, guard);
        String reason = SafetyRules.reason(now, guard, plugin.health().snapshot(), settings.safety());
        // SafetyRules.reason returns null for a trusted player and otherwise names why trust is
        // withheld.
        boolean trusted = reason == null;
        // A diagnostic event is emitted on the first refresh and then only when the reason
        // changes.
        if (plugin.diagnostics() != null && (!meta.observed || !Objects.equals(reason, meta.previousReason))) {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("player", player.getName());
            fields.put("previousReason", meta.previousReason);
            fields.put("reason", reason);
            fields.put("riskReset", meta.previouslyTrusted && !trusted);
            plugin.diagnostics().event("player-safety-transition", id, fields);
        }
        meta.observed = true;
        meta.previousReason = reason;
        // Reset fires only on the move from trusted to untrusted; previouslyTrusted starts false,
        // so the first refresh never triggers it.
        if (meta.previouslyTrusted && !trusted) reset.accept(id);
        meta.previouslyTrusted = trusted;
    }

    public void grace(UUID player, long additionalMs) {
        Meta meta = metadata.get(player);
        if (meta == null) return;
        meta.graceUntil = Math.max(meta.graceUntil, Clock.now() +
                Math.max(0, Math.min(additionalMs, MAX_GRACE_MS)));
        // Reset runs even when the existing deadline was already later than the new one.
        reset.accept(player);
        Player online = Bukkit.getPlayer(player);
        // Refreshing at once makes the stored snapshot reflect the new grace deadline.
        if (online != null) refresh(online, Clock.now());
    }

    private boolean isBedrock(UUID player) {
        if (floodgateCheck == null) return false;
        try {
            return Boolean.TRUE.equals(floodgateCheck.invoke(floodgate, player));
        } catch (ReflectiveOperationException exception) {
            // A failed reflective call treats the player as Bedrock.
            return true;
        }
    }
}
