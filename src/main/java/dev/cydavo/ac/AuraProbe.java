/*
 * Keeps at most one packet-only decoy player per watched player, two blocks behind them, and tells
 * whether the player attacks it. request opens a short spawn window for a frame epoch. tick is
 * called with the current time; it spawns, moves or tears down the decoy through the Transport and
 * returns true once a hit has been judged suspicious. hit receives attacked entity ids and feeds
 * the evidence tracker. Each Probe's fields change only inside blocks synchronized on that Probe,
 * while the map itself is a ConcurrentHashMap. sweep and close send removal packets for decoys
 * whose players are gone or at shutdown.
 */
package dev.cydavo.ac;

import dev.cydavo.ac.libs.pe.api.packetevents.PacketEvents;
import dev.cydavo.ac.libs.pe.api.packetevents.manager.server.ServerVersion;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.entity.data.EntityData;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.entity.data.EntityDataTypes;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.entity.type.EntityTypes;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.player.GameMode;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.player.UserProfile;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.world.Location;
import dev.cydavo.ac.libs.pe.api.packetevents.util.Vector3d;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfo;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server.WrapperPlayServerSpawnPlayer;
import dev.cydavo.ac.libs.pe.impl.packetevents.util.SpigotReflectionUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class AuraProbe {
    /**
     * Covers entity id allocation, packet sending and version lookup; the one-argument constructor
     * binds it to PacketEvents and the world's entity id generator, and the two-argument
     * constructor accepts any other implementation.
     */
    interface Transport {
        int reserve(Player player);
        void send(Player player, PacketWrapper<?> packet);
        ServerVersion version();
    }

    /**
     * entityId is -1 while no decoy is live. epoch is the frame epoch the live decoy was spawned
     * in, and requestEpoch/requestAt record the last request. retired maps ids of destroyed decoys
     * to the time until which hits on them still count; requestAt starts at -10_000 so the 500 ms
     * and 2_500 ms request windows start closed.
     */
    static final class Probe {
        long epoch;
        long requestEpoch;
        long requestAt = -10_000L;
        int entityId = -1;
        UUID profile;
        Vec point;
        long spawnedAt;
        long updatedAt;
        long retryAt;
        boolean kick;
        boolean expire;
        final ProbeEvidence evidence = new ProbeEvidence();
        final Map<Integer, Long> retired = new HashMap<>();
    }

    private final AcContext plugin;
    private final Transport transport;
    private final ConcurrentHashMap<UUID, Probe> probes = new ConcurrentHashMap<>();
    private long errorsUntil;

    AuraProbe(AcContext plugin) {
        this(plugin, new Transport() {
            @Override public int reserve(Player player) {
                return SpigotReflectionUtil.generateEntityId(player.getWorld());
            }

            @Override public void send(Player player, PacketWrapper<?> packet) {
                PacketEvents.getAPI().getPlayerManager().sendPacket(player, packet);
            }

            @Override public ServerVersion version() {
                return PacketEvents.getAPI().getServerManager().getVersion();
            }
        });
    }

    AuraProbe(AcContext plugin, Transport transport) {
        this.plugin = plugin;
        this.transport = transport;
    }

    /**
     * Creates the probe on first use and records the request. A live decoy from another epoch is
     * only flagged here, because destroying it needs the Player that tick receives.
     */
    void request(UUID player, long epoch, long now) {
        Probe probe = probes.computeIfAbsent(player, ignored -> new Probe());
        synchronized (probe) {
            probe.requestAt = now;
            probe.requestEpoch = epoch;
            if (probe.entityId >= 0 && probe.epoch != epoch) probe.expire = true;
        }
    }

    /**
     * Makes the next tick destroy any live decoy, closes the request window and drops a pending
     * kick so tick won't report it; an unknown player is ignored.
     */
    void expire(UUID player) {
        Probe probe = probes.get(player);
        if (probe != null) synchronized (probe) {
            probe.expire = true;
            probe.requestAt = -10_000L;
            probe.kick = false;
        }
    }

    /**
     * Returns whether the id is this player's live decoy or a retired one still inside its
     * deadline, e.g. retired at 1_000 it counts while now is at most 6_000. Evidence is weighed
     * only for the live decoy, when it isn't pending expiry and both frame and model are present;
     * a positive verdict sets kick for tick to consume.
     */
    boolean hit(UUID player, int entity, long now, PlayerFrame frame, MotionModel model,
                boolean trusted, boolean recentTurn) {
        Probe probe = probes.get(player);
        if (probe == null) return false;
        synchronized (probe) {
            if (probe.entityId != entity) return probe.retired.getOrDefault(entity, -1L) >= now;
            if (!probe.expire && frame != null && model != null && probe.evidence.hit(now, frame.epoch(),
                    frame.motion().ping(), model.point(), probe.point, model.yaw(), model.pitch(),
                    trusted, recentTurn)) probe.kick = true;
            return true;
        }
    }

    /**
     * Order matters: stale retired ids are pruned, a stale decoy is destroyed, then a pending kick
     * is handled and returns before any spawn or move. Only a consumed kick yields true.
     */
    boolean tick(Player player, PlayerFrame frame, long now, boolean enabled, boolean actionable) {
        Probe probe = probes.get(player.getUniqueId());
        if (probe == null) return false;
        synchronized (probe) {
            probe.retired.entrySet().removeIf(entry -> entry.getValue() < now);
            boolean want = enabled && actionable && frame != null && !frame.motion().special()
                    && !frame.unusualWeapon() && !player.isDead() && !player.isInsideVehicle() && player.isOnline();
            // A live decoy is dropped when flagged, unwanted, from an older epoch, unrequested for
            // over 2_500 ms or alive over 10_000 ms, so even under constant requests it is
            // replaced after 10 s. A null frame makes want false, and !want is tested before
            // frame.epoch(), so no null dereference occurs.
            if (probe.entityId >= 0 && (probe.expire || !want || probe.epoch != frame.epoch()
                    || now - probe.requestAt > 2_500 || now - probe.spawnedAt > 10_000)) destroy(player, probe, now);
            // The expire flag is consumed whether or not a decoy existed.
            probe.expire = false;
            // Disabling also closes the request window, so after re-enabling a fresh request is
            // needed before anything spawns.
            if (!want) { probe.requestAt = -10_000L; probe.kick = false; return false; }
            // A kick removes the decoy and resets the request, so a new decoy needs a new request.
            if (probe.kick) {
                probe.kick = false;
                destroy(player, probe, now);
                probe.requestAt = -10_000;
                return true;
            }
            // The target is the point from behind for the player's yaw; if clearLive rejects it,
            // any live decoy is removed and nothing is spawned this tick.
            Vec point = behind(IndependentEngine.vec(player.getLocation()), player.getLocation().getYaw());
            if (!IndependentEngine.clearLive(player.getWorld(), point)) {
                if (probe.entityId >= 0) destroy(player, probe, now);
                return false;
            }
            try {
                // Spawning needs no live decoy, a request for this same epoch within the last 500
                // ms and the retry back-off to have passed; the evidence tracker restarts at the
                // spawn time and epoch.
                if (probe.entityId < 0 && probe.requestEpoch == frame.epoch() && now - probe.requestAt <= 500 && now >= probe.retryAt) {
                    probe.entityId = transport.reserve(player);
                    probe.profile = UUID.randomUUID();
                    probe.point = point;
                    probe.epoch = frame.epoch();
                    probe.updatedAt = now;
                    probe.spawnedAt = now;
                    probe.evidence.start(now, probe.epoch);
                    for (PacketWrapper<?> packet : spawn(probe.entityId, probe.profile, point, transport.version())) {
                        transport.send(player, packet);
                    }
                    plugin.audit("aura-probe-created", Map.of("uuid", player.getUniqueId(),
                            "entityId", probe.entityId, "distance", 2.0, "invisible", true,
                            "packetOnly", true));
                } else if (probe.entityId >= 0 && now - probe.updatedAt >= 100 &&
                        probe.point.distance(point) > 0.08) {
                    // A live decoy is moved at most every 100 ms, and only once the target has
                    // drifted more than 0.08 blocks from where it was last placed.
                    transport.send(player, new WrapperPlayServerEntityTeleport(probe.entityId,
                            new Vector3d(point.x(), point.y(), point.z()), 0f, 0f, false));
                    probe.point = point;
                    probe.updatedAt = now;
                }
            } catch (RuntimeException | LinkageError exception) {
                // A failure in allocation or sending removes the decoy and blocks respawning for
                // 60 s. The warning is limited to once per 60 s through errorsUntil, which all
                // players share.
                destroy(player, probe, now);
                probe.retryAt = now + 60_000;
                if (now >= errorsUntil) {
                    errorsUntil = now + 60_000;
                    plugin.getLogger().warning("Aura probe unavailable: " + exception.getClass().getSimpleName());
                }
            }
            return false;
        }
    }

    /**
     * Offsets the point by twice Vec.look at the reversed yaw and level pitch, so the height of
     * eye is kept.
     */
    static Vec behind(Vec eye, float yaw) {
        return eye.add(Vec.look(yaw + 180f, 0f).multiply(2.0));
    }

    /**
     * Builds, in send order, a player-info entry that introduces the profile, a spawn packet and a
     * metadata packet. From 1.19.3 the player-info update packet is used, before that legacy
     * ADD_PLAYER. From 1.20.2 the generic spawn-entity packet is used; before that the
     * player-spawn packet, which also carries the metadata. The returned list is unmodifiable.
     */
    static List<PacketWrapper<?>> spawn(int id, UUID profile, Vec point, ServerVersion version) {
        UserProfile user = new UserProfile(profile, "CydavoProbe");
        List<PacketWrapper<?>> result = new ArrayList<>();
        if (version.isNewerThanOrEquals(ServerVersion.V_1_19_3)) {
            WrapperPlayServerPlayerInfoUpdate.PlayerInfo info = new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(
                    user, false, 0, GameMode.SURVIVAL, null, null);
            result.add(new WrapperPlayServerPlayerInfoUpdate(EnumSet.of(WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER,
                    WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_GAME_MODE,
                    WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED), info));
        } else {
            result.add(new WrapperPlayServerPlayerInfo(WrapperPlayServerPlayerInfo.Action.ADD_PLAYER,
                    new WrapperPlayServerPlayerInfo.PlayerData(null, user, GameMode.SURVIVAL, 0)));
        }
        Location location = new Location(point.x(), point.y(), point.z(), 0f, 0f);
        List<EntityData> metadata = List.of(
                new EntityData(0, EntityDataTypes.BYTE, (byte) 0x20),
                new EntityData(4, EntityDataTypes.BOOLEAN, true),
                new EntityData(5, EntityDataTypes.BOOLEAN, true));
        if (version.isNewerThanOrEquals(ServerVersion.V_1_20_2)) {
            result.add(new WrapperPlayServerSpawnEntity(id, profile, EntityTypes.PLAYER,
                    location, 0f, 0, null));
        } else {
            result.add(new WrapperPlayServerSpawnPlayer(id, profile, location, metadata));
        }
        result.add(new WrapperPlayServerEntityMetadata(id, metadata));
        return List.copyOf(result);
    }

    /**
     * Does nothing without a live decoy. State is cleared and the id retired for 5 s before
     * sending, so a failed send, which is swallowed, still leaves the probe reset. profile is kept
     * so the matching version-specific player-info removal can name it.
     */
    private void destroy(Player player, Probe probe, long now) {
        if (probe.entityId < 0) return;
        int id = probe.entityId;
        UUID profile = probe.profile;
        probe.retired.put(id, now + 5_000);
        probe.entityId = -1;
        probe.point = null;
        probe.kick = false;
        try {
            transport.send(player, new WrapperPlayServerDestroyEntities(id));
            if (transport.version().isNewerThanOrEquals(ServerVersion.V_1_19_3)) {
                transport.send(player, new WrapperPlayServerPlayerInfoRemove(profile));
            } else {
                transport.send(player, new WrapperPlayServerPlayerInfo(WrapperPlayServerPlayerInfo.Action.REMOVE_PLAYER,
                        new WrapperPlayServerPlayerInfo.PlayerData(null, new UserProfile(profile, "CydavoProbe"), GameMode.SURVIVAL, 0)));
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Removes probes whose player is offline or unknown; removal packets go out only while a
     * Player object can still be resolved.
     */
    void sweep(long now) {
        probes.entrySet().removeIf(entry -> {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && player.isOnline()) return false;
            synchronized (entry.getValue()) { if (player != null) destroy(player, entry.getValue(), now); }
            return true;
        });
    }

    /**
     * Sends removal packets to each player that can still be resolved, then empties the map.
     */
    void close() {
        for (var entry : probes.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) synchronized (entry.getValue()) { destroy(player, entry.getValue(), Clock.now()); }
        }
        probes.clear();
    }
}
