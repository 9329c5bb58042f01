/*
 * Spawns short-lived, packet-only zombie decoys behind a player and counts hits on them. arm
 * counts calls for a player and opens a readiness window after two quick ones. tick, under the
 * same per-probe lock, despawns decoys that no longer fit and spawns a new set of up to three when
 * the window is open. hit checks an attacked entity id against live and recently retired decoys.
 * Each Probe keeps the epoch it was created with, so arm and tick stop acting on it once the
 * caller's epoch differs; ids and packets go through a Transport.
 */
package dev.cydavo.ac;

import dev.cydavo.ac.libs.pe.api.packetevents.PacketEvents;
import dev.cydavo.ac.libs.pe.api.packetevents.manager.server.ServerVersion;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.entity.data.EntityData;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.entity.data.EntityDataTypes;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.entity.type.EntityTypes;
import dev.cydavo.ac.libs.pe.api.packetevents.util.Vector3d;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server.WrapperPlayServerSpawnLivingEntity;
import dev.cydavo.ac.libs.pe.impl.packetevents.util.SpigotReflectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class CombatDecoys {
    /**
     * Handles entity-id allocation, packet sending and server version lookup; the two-argument
     * constructor accepts any implementation, and the one-argument constructor delegates to
     * SpigotReflectionUtil and PacketEvents.
     */
    interface Transport {
        int reserve(Player player);
        void send(Player player, PacketWrapper<?> packet);
        ServerVersion version();
    }
    record Target(int id, Vec position) {}
    /**
     * owned means the id is, or recently was, a decoy of this player; signal is true only on the
     * third counted hit; hits is the counted total.
     */
    record Hit(boolean owned, boolean signal, int hits) {}

    /**
     * Per-player decoy state; every field is read and written only while synchronized on the
     * instance, with times in milliseconds like the now arguments.
     */
    private static final class Probe {
        final long epoch;
        /**
         * Starts far in the past so the first arm call passes the 100 ms spacing check.
         */
        long lastArm = -10_000L;
        long readyUntil;
        long nextAllowed;
        long until;
        long started;
        long lastHit = -10_000L;
        int arms;
        int hits;
        boolean expire;
        Vec anchor;
        float yaw;
        List<Target> targets = List.of();
        /**
         * Ids of despawned decoys, mapped to the time until which hits on them are still reported
         * as owned.
         */
        Map<Integer, Long> retired = new HashMap<>();

        Probe(long epoch) {
            this.epoch = epoch;
        }
    }

    private final AcContext plugin;
    private final Transport transport;
    /**
     * The concurrent map only covers lookup; each Probe's fields are guarded by that Probe's own
     * monitor.
     */
    private final ConcurrentHashMap<UUID, Probe> probes = new ConcurrentHashMap<>();

    CombatDecoys(AcContext plugin) {
        this(plugin, new Transport() {
            @Override
            public int reserve(Player player) {
                return SpigotReflectionUtil.generateEntityId(player.getWorld());
            }

            @Override
            public void send(Player player, PacketWrapper<?> packet) {
                PacketEvents.getAPI().getPlayerManager().sendPacket(player, packet);
            }

            @Override
            public ServerVersion version() {
                return PacketEvents.getAPI().getServerManager().getVersion();
            }
        });
    }

    CombatDecoys(AcContext plugin, Transport transport) {
        this.plugin = plugin;
        this.transport = transport;
    }

    /**
     * Does nothing unless decoys, kicks and mitigation are all enabled. Calls closer than 100 ms
     * are ignored, a gap over 3 s restarts the count, and the second counted call opens a 1.5 s
     * window: arm at 0 gives arms 1, arm at 150 gives arms 2 and readyUntil 1650.
     */
    void arm(UUID player, long epoch, long now) {
        if (!plugin.settings().prevention().decoys() || !plugin.settings().kicks()
                || !plugin.settings().engine().mitigate()) return;
        Probe probe = probes.computeIfAbsent(player, id -> new Probe(epoch));
        synchronized (probe) {
            // A probe from another epoch, or one still in the cooldown set by a previous spawn,
            // rejects the call.
            if (probe.epoch != epoch || now < probe.nextAllowed
                    || now - probe.lastArm < 100) return;
            if (now - probe.lastArm > 3_000) probe.arms = 0;
            probe.lastArm = now;
            if (++probe.arms >= 2) probe.readyUntil = now + 1_500;
        }
    }

    /**
     * Only flags the decoys for teardown on the next tick and cancels pending readiness; no packet
     * is sent here.
     */
    void expire(UUID player) {
        Probe probe = probes.get(player);
        if (probe == null) return;
        synchronized (probe) {
            probe.expire = true;
            probe.readyUntil = 0L;
            probe.arms = 0;
        }
    }

    /**
     * A null frame, a frame from another epoch, trusted false or any disabled setting makes the
     * tick disallowed, which despawns live decoys and clears arming.
     */
    void tick(Player player, PlayerFrame frame, long now, boolean trusted) {
        Probe probe = probes.get(player.getUniqueId());
        if (probe == null) return;
        synchronized (probe) {
            // Drops retired ids whose 5 s grace has passed, so hit stops claiming them.
            probe.retired.entrySet().removeIf(entry -> entry.getValue() < now);
            boolean allowed = trusted && plugin.settings().prevention().decoys()
                    && plugin.settings().kicks() && plugin.settings().engine().mitigate()
                    && frame != null && probe.epoch == frame.epoch()
                    && !frame.motion().privileged() && !frame.unusualWeapon()
                    && !player.isInsideVehicle();
            Vec location = IndependentEngine.vec(player.getLocation());
            float yaw = player.getLocation().getYaw();
            // Live decoys go when flagged to expire, disallowed, past their 2.5 s life, more than
            // 1 block from the anchor, or turned over 65 degrees; IEEEremainder wraps the yaw
            // difference, so anchor 10 and yaw 350 differ by 20, not 340.
            if (!probe.targets.isEmpty() && (probe.expire || !allowed
                    || now >= probe.until
                    || location.distance(probe.anchor) > 1.0D
                    || Math.abs(Math.IEEEremainder(yaw - probe.yaw, 360.0D)) > 65.0D)) destroy(player, probe, now);
            // The expire flag is consumed here whether or not any decoys were live.
            probe.expire = false;
            if (!allowed) {
                probe.readyUntil = 0L;
                probe.arms = 0;
                return;
            }
            // Spawns only when none are live, readyUntil is set and not yet past, and the 15 s
            // cooldown has elapsed.
            if (!probe.targets.isEmpty() || probe.readyUntil < now || probe.readyUntil <= 0L
                    || now < probe.nextAllowed) return;
            probe.readyUntil = 0L;
            probe.arms = 0;
            // Cooldown and lifetime are set before any packet goes out, so a failure below still
            // leaves the cooldown in place.
            probe.nextAllowed = now + 15_000L;
            probe.hits = 0;
            probe.lastHit = -10_000L;
            probe.started = now;
            probe.until = now + 2_500L;
            probe.anchor = location;
            probe.yaw = yaw;
            List<Target> created = new ArrayList<>();
            try {
                // Any candidate that clearLive rejects is skipped, so fewer than three decoys may
                // appear, and the diagnostic count reflects that.
                for (Vec position : positions(location, yaw)) {
                    if (!IndependentEngine.clearLive(player.getWorld(), position)) continue;
                    Target target = new Target(transport.reserve(player), position);
                    created.add(target);
                    // targets is updated before this target's packets are sent so that, if sending
                    // throws, destroy also despawns the decoy whose spawn was partly sent.
                    probe.targets = List.copyOf(created);
                    for (var packet : spawn(target, transport.version())) transport.send(player, packet);
                }
                if (plugin.diagnostics() != null) plugin.diagnostics().event("decoys-created", player.getUniqueId(),
                        Map.of("count", probe.targets.size(), "durationMs", 2_500, "packetOnly", true));
            } catch (RuntimeException | LinkageError exception) {
                destroy(player, probe, now);
                if (plugin.diagnostics() != null) plugin.diagnostics().event("decoys-unavailable",
                        player.getUniqueId(), Map.of("errorClass", exception.getClass().getName()));
            }
        }
    }

    /**
     * Ids not live are owned only while still in retired and unexpired. A live id is counted only
     * if stable, not flagged to expire, before until, at least 200 ms plus ping after spawn and
     * 100 ms after the last counted hit; with ping 80, hits before started+280 are owned but
     * uncounted.
     */
    Hit hit(UUID player, int target, long now, boolean stable, int pingMs) {
        Probe probe = probes.get(player);
        if (probe == null) return new Hit(false, false, 0);
        synchronized (probe) {
            if (probe.targets.stream().noneMatch(item -> item.id() == target)) {
                return new Hit(probe.retired.getOrDefault(target, -1L) >= now, false, 0);
            }
            if (!stable || probe.expire || now >= probe.until
                    || now - probe.started < 200 + Math.max(0, pingMs)
                    || now - probe.lastHit < 100) return new Hit(true, false, probe.hits);
            probe.lastHit = now;
            probe.hits++;
            return new Hit(true, probe.hits == 3, probe.hits);
        }
    }

    /**
     * Three points from Vec.look at yaw+150, yaw+180 and yaw+210 with pitch 0, each multiplied by
     * 2.65 and added to location; the returned list is unmodifiable.
     */
    static List<Vec> positions(Vec location, float yaw) {
        List<Vec> result = new ArrayList<>();
        for (float offset : new float[]{-30F, 0F, 30F}) {
            result.add(location.add(Vec.look(yaw + 180F + offset, 0F).multiply(2.65D)));
        }
        return List.copyOf(result);
    }

    /**
     * From 1.19 the spawn packet carries no metadata, so the separate metadata packet supplies it;
     * older servers also get it inside the living-entity spawn. The float entry's index is 9 from
     * 1.17, 8 from 1.14 and 7 before that, and each call uses a fresh random UUID.
     */
    static List<PacketWrapper<?>> spawn(Target target, ServerVersion version) {
        Vec position = target.position();
        Vector3d vector = new Vector3d(position.x(), position.y(), position.z());
        int scale = version.isNewerThanOrEquals(ServerVersion.V_1_17) ? 9
                : version.isNewerThanOrEquals(ServerVersion.V_1_14) ? 8 : 7;
        var metadata = List.of(new EntityData(0, EntityDataTypes.BYTE, (byte) 0x20),
                new EntityData(4, EntityDataTypes.BOOLEAN, true),
                new EntityData(5, EntityDataTypes.BOOLEAN, true),
                new EntityData(scale, EntityDataTypes.FLOAT, 1F));
        PacketWrapper<?> spawn = version.isNewerThanOrEquals(ServerVersion.V_1_19)
                ? new WrapperPlayServerSpawnEntity(target.id(), Optional.of(UUID.randomUUID()), EntityTypes.ZOMBIE,
                vector, 0F, 0F, 0F, 0, Optional.of(Vector3d.zero()))
                : new WrapperPlayServerSpawnLivingEntity(target.id(), UUID.randomUUID(), EntityTypes.ZOMBIE,
                vector, 0F, 0F, 0F, Vector3d.zero(), metadata);
        return List.of(spawn, new WrapperPlayServerEntityMetadata(target.id(), metadata));
    }

    /**
     * Caller must hold the probe's monitor. State is cleared and every id retired for 5 s before
     * sending, so late hits stay owned even if the destroy packet fails; with no ids nothing is
     * sent.
     */
    private void destroy(Player player, Probe probe, long now) {
        int[] ids = probe.targets.stream().mapToInt(Target::id).toArray();
        probe.targets = List.of();
        probe.readyUntil = 0L;
        probe.arms = 0;
        for (int id : ids) probe.retired.put(id, now + 5_000L);
        if (ids.length == 0) return;
        try {
            transport.send(player, new WrapperPlayServerDestroyEntities(ids));
        } catch (RuntimeException | LinkageError exception) {
            if (plugin.diagnostics() != null) plugin.diagnostics().event("decoys-cleanup-error",
                    player.getUniqueId(), Map.of("errorClass", exception.getClass().getName()));
        }
    }

    /**
     * Drops the probe and despawns its decoys; forget only drops it and sends nothing.
     */
    void remove(Player player) {
        Probe probe = probes.remove(player.getUniqueId());
        if (probe == null) return;
        synchronized (probe) {
            destroy(player, probe, Clock.now());
        }
    }

    void forget(UUID player) {
        probes.remove(player);
    }

    /**
     * Despawns decoys for online players first, then clears probes left for players who are no
     * longer online.
     */
    void close() {
        for (Player player : Bukkit.getOnlinePlayers()) remove(player);
        probes.clear();
    }
}
