/*
 * Checks player movement and combat at the packet level, keeping one Session per player UUID and a
 * shared map of recent entity hitbox histories. Each server tick builds a PlayerFrame for every
 * guarded online player, plus a boat VehicleFrame when one applies, and samples nearby living
 * entities. Inbound movement, vehicle, dig, swing, teleport-confirm and attack packets are then
 * judged against the latest frame. Outbound teleport, vehicle-move, velocity and explosion packets
 * authorize positions or grant impulse grace, so that motion the server causes is not flagged.
 * Findings go through flag to diagnostics and the risk engine; with mitigation on, packets are
 * cancelled and corrections are scheduled on the server thread.
 */
package dev.cydavo.ac;

import dev.cydavo.ac.libs.pe.api.packetevents.PacketEvents;
import dev.cydavo.ac.libs.pe.api.packetevents.event.PacketListenerAbstract;
import dev.cydavo.ac.libs.pe.api.packetevents.event.PacketListenerPriority;
import dev.cydavo.ac.libs.pe.api.packetevents.event.PacketReceiveEvent;
import dev.cydavo.ac.libs.pe.api.packetevents.event.PacketSendEvent;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.ConnectionState;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketType;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.teleport.RelativeFlag;
import dev.cydavo.ac.libs.pe.api.packetevents.util.Vector3d;
import dev.cydavo.ac.libs.pe.api.packetevents.util.Vector3i;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.client.WrapperPlayClientAttack;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.client.WrapperPlayClientTeleportConfirm;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.client.WrapperPlayClientVehicleMove;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server.WrapperPlayServerExplosion;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server.WrapperPlayServerVehicleMove;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

/**
 * Being a PacketEvents listener, the engine receives nothing until start registers it, and close
 * unregisters it and drops all session and entity state.
 */
public final class IndependentEngine extends PacketListenerAbstract implements AutoCloseable {
    private final AcContext plugin;
    /**
     * Supplies every timestamp stored in sessions, frames and histories. The values are compared
     * as milliseconds throughout (250 ms notices, 750 ms frame freshness), and the package-private
     * constructor lets another clock be injected.
     */
    private final LongSupplier clock;
    private final CombatDecoys decoys;

    /**
     * Server-granted velocity and the time until which movement checks should tolerate it. The
     * initial value has until 0, so it grants no grace once the clock is positive.
     */
    private record Impulse(Vec velocity, long until) {
    }

    /**
     * Outcome of the last fully evaluated attack packet. recentAttack reads it to tell whether a
     * given target was hit through this engine within the last 500 ms.
     */
    private record AttackObservation(int target, long at, long sequence, boolean cancelled, String check,
            boolean preciseRayHit) {
    }

    /**
     * Per-player state. The model objects are mutated while packets are handled. The volatile
     * fields are written from the tick, outbound packets or scheduled correction tasks and read
     * while packets are handled. The private buffers are touched only inside synchronized methods.
     */
    private static final class Session {
        final MotionModel motion = new MotionModel();
        final AttackPatterns attacks = new AttackPatterns();
        final AimWindow aim = new AimWindow();
        final DigTracker digging = new DigTracker();
        final DirectionEvidence directions = new DirectionEvidence();
        final DirectionEvidence hitboxEvidence = new DirectionEvidence();
        final PacketCadence cadence = new PacketCadence();
        final TimerGate timer = new TimerGate();
        final AirPhysics physics = new AirPhysics();
        final ClickStatistics clicks = new ClickStatistics();
        final CombatSequence sequence = new CombatSequence();
        final AimAnalysis aimAnalysis = new AimAnalysis();
        final CriticalMotion critical = new CriticalMotion();
        final VehicleMotion vehicle = new VehicleMotion();
        /**
         * Set each tick only while the player is the first passenger of a boat and vehicle checks
         * apply; otherwise null. A non-null value routes VEHICLE_MOVE packets to the vehicle model
         * and skips the on-foot timer check.
         */
        volatile VehicleFrame vehicleFrame;
        volatile long vehicleGraceUntil;
        final AtomicLong packetSequence = new AtomicLong();
        /**
         * Incremented whenever the packet cadence reports a movement boundary. Attack evidence
         * compares against it to know whether a later movement frame arrived after an attack.
         */
        final AtomicLong movementBoundary = new AtomicLong();
        /**
         * Compare-and-set guard that allows one pending correction task per session. It stays true
         * from scheduling until the task's finally block, so corrections requested in between are
         * dropped.
         */
        final AtomicBoolean correcting = new AtomicBoolean();
        /**
         * True only while a correction task is itself teleporting the player, so the resulting
         * teleport is treated as a correction: the timer is kept and the motion model is told it
         * is one.
         */
        volatile boolean applyingCorrection;
        /**
         * Starts at -10000 so that the first correction passes the 750 ms spacing check for any
         * ordinary clock value.
         */
        final AtomicLong lastCorrection = new AtomicLong(-10_000L);
        /**
         * Incremented on every server teleport and authorized vehicle move. Correction tasks
         * capture it when scheduled and abort if it changed, so a stale correction never overrides
         * a newer teleport.
         */
        final AtomicLong teleportSerial = new AtomicLong();
        volatile PlayerFrame frame;
        volatile String version = "unknown";
        volatile Impulse impulse = new Impulse(Vec.ZERO, 0L);
        volatile long environmentUntil;
        volatile long terrainGraceUntil;
        volatile boolean rotationObserved;
        volatile AttackObservation lastAttack;
        private int reachBuffer;
        private int missBuffer;
        private long lastReach;
        private long lastAim;
        private final Map<String, Long> notices = new HashMap<>();

        /**
         * Throttles each check name to one signal per 250 ms. For example, a flag at 1000 is kept,
         * one at 1200 is dropped (200 < 250) and one at 1250 is kept. A check never seen defaults
         * to -10000 and so passes.
         */
        synchronized boolean notice(String check, long now) {
            if (now - notices.getOrDefault(check, -10_000L) < 250L) return false;
            notices.put(check, now);
            return true;
        }

        /**
         * Leaky reach counter. Each too-far hit adds 1, up to 20, and each hit within range
         * subtracts 1, down to 0. A gap of more than 1.2 s first resets it, so from 0, hits too
         * far, too far, within range give 1, 2, 1.
         */
        synchronized int reach(boolean tooFar, long now) {
            if (now - lastReach > 1_200L) reachBuffer = 0;
            lastReach = now;
            return reachBuffer = tooFar ? Math.min(20, reachBuffer + 1) : Math.max(0, reachBuffer - 1);
        }

        /**
         * Like reach, but misses add 1 up to 30 and hits subtract 2, so accurate aim drains it
         * twice as fast. Three misses and then a hit give 1, 2, 3, 1. Idle gaps over 1.2 s also
         * reset it.
         */
        synchronized int miss(boolean missed, long now) {
            if (now - lastAim > 1_200L) missBuffer = 0;
            lastAim = now;
            return missBuffer = missed ? Math.min(30, missBuffer + 1) : Math.max(0, missBuffer - 2);
        }

        /**
         * Full combat reset used after any server teleport. It also clears digging, cadence and
         * air-physics evidence, since positions before the jump no longer relate to the ones after
         * it.
         */
        synchronized void clearCombat() {
            reachBuffer = 0;
            missBuffer = 0;
            lastReach = 0L;
            rotationObserved = false;
            lastAttack = null;
            attacks.clear();
            aim.clear();
            digging.clear();
            directions.clear();
            hitboxEvidence.clear();
            sequence.clear();
            aimAnalysis.clear();
            critical.clear();
            cadence.clear();
            physics.clear();
            clicks.clear();
        }

        /**
         * Lighter reset for attacks that can't be judged (unstable frame, privileged player,
         * unusual weapon). The aim window, digging, cadence and physics are left intact, so look
         * history keeps building for later attacks.
         */
        synchronized void pauseCombat() {
            missBuffer = 0;
            reachBuffer = 0;
            lastAim = 0L;
            lastReach = 0L;
            lastAttack = null;
            attacks.clear();
            directions.clear();
            hitboxEvidence.clear();
            sequence.clear();
            aimAnalysis.clear();
            critical.clear();
            clicks.clear();
        }

        /**
         * Records server-given velocity. A non-finite vector is ignored. When additive and the old
         * grace is still live, the new vector is the component-wise sum of absolute values. For
         * example, (0.2,-0.1,0) plus (-0.3,0.4,0) gives (0.5,0.5,0). Either way the grace length
         * is derived from the resulting vector.
         */
        synchronized void force(Vec velocity, long now, boolean additive) {
            if (!velocity.finite()) return;
            if (additive && now < impulse.until()) {
                Vec current = impulse.velocity();
                velocity = new Vec(Math.abs(current.x()) + Math.abs(velocity.x()), Math.abs(current.y()) + Math.abs(velocity.y()), Math.abs(current.z()) + Math.abs(velocity.z()));
            }
            impulse = new Impulse(velocity, now + MotionModel.impulseGraceMillis(velocity));
        }
    }

    private final ConcurrentHashMap<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Recent bounding-box samples keyed by network entity id. Filled by capture during ticks, read
     * by attack ray tests and pruned every 20 ticks.
     */
    private final ConcurrentHashMap<Integer, EntityHistory> entities = new ConcurrentHashMap<>();
    /**
     * Last UUID seen for each entity id. capture uses it to start a fresh history when an id is
     * reused by a different entity; the tick trims it to the ids still in entities.
     */
    private final Map<Integer, UUID> entityIdentities = new HashMap<>();
    /**
     * Tick counter that spaces the every-5-tick nearby-entity sampling and the every-20-tick
     * pruning.
     */
    private long pulse;
    /**
     * Count of inbound packets cancelled by any check, exposed through rejected and also bumped by
     * rejectAction.
     */
    private final AtomicLong rejected = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();
    /**
     * Time of the last codec-error report; inbound and outbound failures share it, so at most one
     * report goes out per 30 s.
     */
    private volatile long errorNotice;

    public IndependentEngine(AcContext plugin) {
        this(plugin, Clock::now);
    }

    /**
     * Package-private entry point that takes the clock. The public constructor delegates here with
     * the system clock.
     */
    IndependentEngine(AcContext plugin, LongSupplier clock) {
        super(PacketListenerPriority.HIGHEST);
        this.plugin = plugin;
        this.clock = clock;
        decoys = new CombatDecoys(plugin);
    }

    /**
     * Registers this listener before initializing PacketEvents, so the listener is in place from
     * the first packet handled.
     */
    public void start() {
        PacketEvents.getAPI().getEventManager().registerListener(this);
        PacketEvents.getAPI().init();
    }

    public String version() {
        return "CydavoAC 2.6.0-rc.1 / PacketEvents 2.14.0";
    }

    /**
     * Holds the client version string taken from the most recent inbound play packet, and
     * "unknown" before any arrives or when no session exists.
     */
    public String client(UUID id) {
        Session s = sessions.get(id);
        return s == null ? "unknown" : s.version;
    }

    /**
     * Builds a read-only snapshot for diagnostics; a missing session is reported as such. Ages and
     * remaining grace times are clamped at 0, and the frame-based sections appear only once a
     * PlayerFrame has been published. Every map passes through Hardening.diagnostic before being
     * returned.
     */
    public Map<String, Object> diagnostic(UUID id) {
        Session s = sessions.get(id);
        if (s == null) return Hardening.diagnostic(Map.of("session", "missing"), plugin, id);
        long now = clock.getAsLong();
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("clientVersion", s.version);
        values.put("motion", s.motion.diagnostic(now));
        values.put("timerGate", s.timer.diagnostic());
        values.put("airPhysics", s.physics.diagnostic());
        values.put("clickStatistics", s.clicks.diagnostic());
        values.put("packetSequence", s.packetSequence.get());
        values.put("aim", s.aim.diagnostic(now));
        values.put("digging", s.digging.diagnostic(now));
        values.put("directionEvidence", s.directions.diagnostic(now));
        values.put("movementBoundary", s.movementBoundary.get());
        values.put("hitboxEvidence", s.hitboxEvidence.diagnostic(now));
        values.put("attackSequence", s.sequence.diagnostic());
        values.put("aimAnalysis", s.aimAnalysis.diagnostic());
        values.put("criticals", s.critical.diagnostic());
        values.put("vehicle", s.vehicle.diagnostic(now));
        VehicleFrame vehicleFrame = s.vehicleFrame;
        if (vehicleFrame != null) values.put("vehicleFrame", Map.of(
            "entityId", vehicleFrame.entityId(),
            "known", vehicleFrame.known(),
            "supported", vehicleFrame.supported(),
            "water", vehicleFrame.water(),
            "complex", vehicleFrame.complex(),
            "frameAgeMs", Math.max(0L, now - vehicleFrame.at()),
            "point", vehicleFrame.point(),
            "bounds", vehicleFrame.bounds()
        ));
        values.put("correcting", s.correcting.get());
        values.put("environmentGraceMs", Math.max(0, s.environmentUntil - now));
        values.put("impulseGraceMs", Math.max(0, s.impulse.until() - now));
        values.put("impulse", s.impulse.velocity());
        PlayerFrame frame = s.frame;
        if (frame != null) {
            MotionModel.Context context = frame.motion();
            // Recomputes the hard movement limits at the current time, so the reported values
            // match what a movement packet arriving now would be judged against.
            MotionModel.Limits hard = MotionModel.limits(context, now);
            values.put("world", frame.world());
            values.put("epoch", frame.epoch());
            values.put("frameAgeMs", Math.max(0, now - context.at()));
            values.put("serverPosition", context.serverPosition());
            values.put("geometryKnown", frame.geometryKnown());
            values.put("unusualWeapon", frame.unusualWeapon());
            values.put("terrain", frame.terrain().diagnostic(s.motion.point()));
            values.put("environment", Map.of(
                "privileged", context.privileged(), "special", context.special(),
                "supported", context.supported(), "usingItem", context.usingItem(),
                "horizontalPerTick", context.horizontalPerTick(),
                "jumpVelocity", context.jumpVelocity(), "gravity", context.gravity()));
            values.put("limits", Map.of(
                "rayPadding", frame.rayPadding(), "hardHorizontal", hard.horizontal(),
                "hardUp", hard.up(), "hardDown", hard.down(),
                "entityReach", frame.entityReach(), "blockReach", frame.blockReach(),
                "eyeHeight", frame.eyeHeight()));
        }
        // The buffers are private and written inside synchronized reach and miss, so reading them
        // under the same lock gives a consistent pair.
        synchronized (s) {
            values.put("combat", Map.of(
                "reachBuffer", s.reachBuffer, "aimMissBuffer", s.missBuffer,
                "rotationObserved", s.rotationObserved));
        }
        return Hardening.diagnostic(values, plugin, id);
    }

    public long rejected() {
        return rejected.get();
    }

    public long failures() {
        return failures.get();
    }

    /**
     * Matches only the same target, a timestamp not after now, and an age of at most 500 ms. With
     * an attack seen at 1000, now=1400 matches with packetAgeMs 400, while now=1600 or a different
     * target id does not.
     */
    public Map<String, Object> recentAttack(UUID id, int target, long now) {
        Session s = sessions.get(id);
        AttackObservation observation = s == null ? null : s.lastAttack;
        if (observation == null || observation.target != target
                || now < observation.at || now - observation.at > 500L) {
            return Map.of("matchedRecentTarget", false);
        }
        return Map.of(
            "matchedRecentTarget", true,
            "packetSequence", observation.sequence,
            "packetAgeMs", now - observation.at,
            "packetCancelled", observation.cancelled,
            "check", observation.check,
            "preciseRayHit", observation.preciseRayHit
        );
    }

    /**
     * Removes a departing player. Decoys are removed through the Player object when the player is
     * still resolvable and only forgotten by UUID otherwise. The session goes last, so later
     * packets for this id are ignored until a new frame is published.
     */
    public void remove(UUID id) {
        Hardening.reset(plugin, id);
        Player player = Bukkit.getPlayer(id);
        if (player == null) decoys.forget(id);
        else decoys.remove(player);
        sessions.remove(id);
    }

    /**
     * Soft reset that keeps the session, frame and authorized position. It clears soft motion
     * state, pauses combat and empties digging, cadence, vehicle, timer and physics evidence.
     */
    public void reset(UUID id) {
        Hardening.reset(plugin, id);
        decoys.expire(id);
        Session s = sessions.get(id);
        if (s == null) return;
        s.motion.clearSoft();
        s.pauseCombat();
        s.digging.clear();
        s.cadence.clear();
        s.vehicle.clear();
        s.timer.clear();
        s.physics.clear();
    }

    /**
     * Applies the same soft reset as reset to every session, after expiring each player's decoys.
     */
    public void resetAll() {
        Hardening.resetAll(plugin);
        sessions.keySet().forEach(decoys::expire);
        sessions.values().forEach(s -> {
            s.motion.clearSoft();
            s.pauseCombat();
            s.digging.clear();
            s.cadence.clear();
            s.vehicle.clear();
            s.timer.clear();
            s.physics.clear();
        });
    }

    /**
     * Permits a teleport the server performed on its own side. Integer.MIN_VALUE is passed as the
     * teleport id instead of a wire id. A null destination only resets hardening state and creates
     * no session. The timer is cleared unless the teleport is a correction, and the destination
     * look seeds the aim window, so a later attack has a known orientation.
     */
    public void authorize(UUID id, Location to) {
        Hardening.reset(plugin, id);
        if (to == null) return;
        decoys.expire(id);
        Session s = sessions.computeIfAbsent(id, ignored -> new Session());
        s.motion.authorize(Integer.MIN_VALUE, vec(to), clock.getAsLong(), s.applyingCorrection);
        if (!s.applyingCorrection) s.timer.clear();
        s.clearCombat();
        s.sequence.clear();
        s.aimAnalysis.clear();
        s.critical.clear();
        s.cadence.clear();
        s.motion.serverLook(to.getYaw(), to.getPitch());
        s.aim.add(to.getYaw(), to.getPitch(), clock.getAsLong());
        s.rotationObserved = true;
        s.teleportSerial.incrementAndGet();
        if (plugin.diagnostics() != null) plugin.diagnostics().event("server-teleport-permit", id, Map.of("source", "bukkit", "destination", vec(to)));
    }

    /**
     * Replaces any current impulse with this velocity; additive is false. Outbound teleport deltas
     * and player velocity packets come through here.
     */
    public void impulse(UUID id, Vec velocity) {
        Hardening.reset(plugin, id);
        sessions.computeIfAbsent(id, ignored -> new Session()).force(velocity, clock.getAsLong(), false);
        if (plugin.diagnostics() != null) plugin.diagnostics().observe(id, "server-impulse", false,
                () -> Map.of("velocity", velocity, "additive", false));
    }

    /**
     * Extends both the environment and the terrain grace to at least 1.5 s from now. Math.max
     * keeps any longer grace already set.
     */
    public void transition(UUID id) {
        Hardening.reset(plugin, id);
        Session s = sessions.computeIfAbsent(id, ignored -> new Session());
        s.environmentUntil = Math.max(s.environmentUntil, clock.getAsLong() + 1_500L);
        s.terrainGraceUntil = Math.max(s.terrainGraceUntil, clock.getAsLong() + 1_500L);
    }

    /**
     * Mitigation needs both the global kick setting and the engine's own mitigate setting.
     */
    public boolean mitigate() {
        return plugin.settings().kicks() && plugin.settings().engine().mitigate();
    }

    public boolean correcting(UUID id) {
        Session session = sessions.get(id);
        if (session != null) return session.applyingCorrection;
        return false;
    }

    public boolean hasImpulse(UUID id, long now) {
        Session session = sessions.get(id);
        if (session != null) return now < session.impulse.until();
        return false;
    }

    public boolean hasEnvironmentGrace(UUID id, long now) {
        Session session = sessions.get(id);
        if (session != null) return now < session.environmentUntil;
        return false;
    }

    public Vec position(UUID id) {
        Session s = sessions.get(id);
        return s == null ? null : s.motion.point();
    }

    /**
     * A player counts as judgeable only when SafetyRules finds no reason to distrust the current
     * guard, server health and safety settings.
     */
    private boolean trusted(UUID id, long now) {
        return SafetyRules.reason(now, plugin.guards().snapshot(id), plugin.health().snapshot(), plugin.settings().safety()) == null;
    }

    public void flag(UUID id, String check, String detail, boolean weak) {
        flag(id, check, detail, weak, Map.of());
    }

    /**
     * Returns the diagnostic event id, or 0 when the check is inside its 250 ms notice window or
     * diagnostics are off. Without a session there is no throttle. The risk engine receives the
     * flag only when a guard snapshot exists, tagged with the guard's epoch, ping and current
     * trust.
     */
    public long flag(UUID id, String check, String detail, boolean weak, Map<String, ?> measurements) {
        long now = clock.getAsLong();
        SafetyRules.Guard guard = plugin.guards().snapshot(id);
        Session session = sessions.get(id);
        if (session != null && !session.notice(check, now)) return 0L;
        long diagnosticId = 0L;
        if (plugin.diagnostics() != null) {
            diagnosticId = plugin.diagnostics().event("check-signal", id, Map.of(
                    "check", check, "advisory", weak, "detail", RiskEngine.logDetail(
                            CheckClassifier.classify(check, weak), detail), "measurements", measurements));
        }
        if (guard != null) plugin.risk().offer(new RiskEngine.Flag(id, guard.epoch(), now, check, detail, weak, guard.pingMs(), trusted(id, now), diagnosticId));
        return diagnosticId;
    }

    /**
     * Records a non-advisory risk flag for an action that was actually prevented. It is dropped
     * when the guard is gone, its epoch has changed since the action, mitigation is off, or the
     * player is not currently trusted.
     */
    public void prevented(UUID id, long epoch, long time, String check, String detail) {
        SafetyRules.Guard guard = plugin.guards().snapshot(id);
        if (guard == null || guard.epoch() != epoch || !mitigate() || !trusted(id, clock.getAsLong())) return;
        plugin.risk().offer(new RiskEngine.Flag(id, epoch, time, check, detail,
                false, guard.pingMs(), true, 0L, true));
    }

    /**
     * Runs once per server tick. For each online player with a guard it scans the surrounding
     * blocks, derives speed, jump, gravity and reach allowances, publishes a PlayerFrame and a
     * VehicleFrame, and samples entity boxes.
     */
    public void tick(long now) {
        pulse++;
        Set<Integer> livingEntities = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            SafetyRules.Guard guard = plugin.guards().snapshot(player.getUniqueId());
            if (guard == null) continue;
            Session session = sessions.computeIfAbsent(player.getUniqueId(), ignored -> new Session());
            if (plugin.diagnostics() != null) plugin.diagnostics().player(player.getUniqueId(), player.getName());
            PlayerFrame oldFrame = session.frame;
            // A guard epoch different from the stored frame's means a new guarded period, so all
            // evidence is discarded by starting a new Session.
            if (oldFrame != null && oldFrame.epoch() != guard.epoch()) {
                session = new Session();
                sessions.put(player.getUniqueId(), session);
            }
            // Decoys see the frame from the previous tick, because the new one is published
            // further down.
            decoys.tick(player, session.frame, now, trusted(player.getUniqueId(), now));

            Location bukkit = player.getLocation();
            Vec feet = vec(bukkit);
            // Privileged players (exempt, frozen, bedrock, dead) are carried in the motion
            // context, not skipped here, so their frames still exist for other checks.
            boolean privileged = guard.exempt() || guard.frozen() || guard.bedrock() || player.isDead();
            boolean specialMode = player.isGliding() || player.isRiptiding() || player.isInsideVehicle()
                || player.isSwimming() || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING);
            List<Box> solids = new ArrayList<>();
            List<Box> sources = new ArrayList<>();
            List<Box> flowing = new ArrayList<>();
            boolean geometryKnown = true;
            Set<String> terrainModes = new HashSet<>();
            if (specialMode) terrainModes.add("player-mode-or-effect");
            boolean terrainChanging = false;
            int bx = bukkit.getBlockX(), by = bukkit.getBlockY(), bz = bukkit.getBlockZ();
            // Scans a 3x3 column area five blocks high (y-2 to y+2), 45 blocks in total. Positions
            // outside world height are skipped, and any block in an unloaded chunk marks the
            // geometry unknown. Shifting by 4 converts block coordinates to chunk coordinates.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = -2; y <= 2; y++) {
                int sx = bx + x, sz = bz + z, sy = by + y;
                if (sy < player.getWorld().getMinHeight() || sy >= player.getWorld().getMaxHeight()) continue;
                if (!player.getWorld().isChunkLoaded(sx >> 4, sz >> 4)) {
                    geometryKnown = false;
                    continue;
                }
                Block block = player.getWorld().getBlockAt(sx, sy, sz);
                String type = block.getType().name();
                // Slime and bed blocks can bounce the player, so they stretch the grace windows
                // below from 1.5 s to 4 s.
                terrainChanging |= type.contains("SLIME") || type.endsWith("_BED");
                boolean unusual = type.contains("ICE") || type.contains("SLIME") || type.contains("HONEY")
                    || type.contains("LADDER") || type.contains("VINE") || type.contains("SCAFFOLD")
                    || type.contains("WEB") || type.contains("POWDER_SNOW") || type.contains("BUBBLE")
                    || type.contains("PISTON") || type.contains("SOUL_SAND") || type.endsWith("_BED");
                // Liquids and the listed surfaces change movement physics, so any of them in the
                // scan puts the frame in special mode.
                if (block.isLiquid() || unusual) specialMode = true;
                if (unusual) terrainModes.add(type.toLowerCase(Locale.ROOT));
                if (block.isLiquid()) {
                    Box source = new Box(sx, sy, sz, sx + 1, sy + 1, sz + 1);
                    // A level-0 Levelled liquid is treated as a source block; every other liquid
                    // block goes to the flowing list. Liquids contribute no solid boxes.
                    if (block.getBlockData() instanceof Levelled levelled && levelled.getLevel() == 0) {
                        sources.add(source);
                    } else flowing.add(source);
                    continue;
                }
                if (block.getType().isAir()) continue;
                for (BoundingBox part : block.getCollisionShape().getBoundingBoxes()) {
                    // Zero-volume collision parts are dropped so they can't count as floor or
                    // ceiling.
                    if (part.getVolume() > 0.0) solids.add(collisionBox(block, part));
                }
            }
            // Non-short-circuit OR; relaxed becomes true for special modes or unknown geometry.
            boolean relaxed = specialMode | !geometryKnown;
            if (player.getNearbyEntities(1.5, 2.0, 1.5).stream().anyMatch(entity ->
                entity instanceof Vehicle || entity.getType().name().equals("SHULKER"))) {
                relaxed = true;
                terrainModes.add("nearby-vehicle-or-shulker");
            }
            // Each attribute falls back to the shown default when it can't be read, e.g. 0.1
            // movement speed and 0.42 jump strength.
            double baseSpeed = attribute(player, "movement_speed", "GENERIC_MOVEMENT_SPEED", 0.1);
            double jump = attribute(player, "jump_strength", "GENERIC_JUMP_STRENGTH", 0.42);
            PotionEffect jumpBoost = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
            // Jump Boost adds 0.1 per level. Amplifier 1 (level II) adds 0.2, giving 0.62 on the
            // default jump strength.
            if (jumpBoost != null) jump += 0.1 * (jumpBoost.getAmplifier() + 1);
            double gravity = attribute(player, "gravity", "GENERIC_GRAVITY", 0.08);
            // A ceiling is a solid part whose span overlaps 1.75 to 2.05 above the feet within a
            // 0.30 half-width column. This is the range where a jump hits the head.
            boolean ceiling = solids.stream().anyMatch(part -> part.minY() < feet.y() + 2.05
                    && part.maxY() > feet.y() + 1.75 && part.minX() < feet.x() + 0.30
                    && part.maxX() > feet.x() - 0.30 && part.minZ() < feet.z() + 0.30
                    && part.maxZ() > feet.z() - 0.30);
            // Ground means a solid top within 0.14 of the feet height that overlaps the 0.29
            // half-width footprint.
            boolean onGround = solids.stream().anyMatch(part -> Math.abs(feet.y() - part.maxY()) < 0.14
                    && feet.x() + 0.29 > part.minX() && feet.x() - 0.29 < part.maxX()
                    && feet.z() + 0.29 > part.minZ() && feet.z() - 0.29 < part.maxZ());
            double ordinary = MovementAllowance.cap(baseSpeed, player.isSprinting(), onGround, player.getWalkSpeed(), ceiling);
            boolean permittedFlight = player.getAllowFlight() || player.isFlying()
                    || player.getGameMode() == GameMode.CREATIVE
                    || player.getGameMode() == GameMode.SPECTATOR;
            if (permittedFlight) {
                relaxed = true;
                terrainModes.add("allowed-flight");
                // Permitted flight raises the cap to at least fly speed times 20 plus 0.5. A fly
                // speed of 0.1 gives 2.5 per tick.
                ordinary = Math.max(ordinary, Math.abs(player.getFlySpeed()) * 20.0F + 0.5);
            }
            if (player.isInsideVehicle()) {
                Entity vehicle = player.getVehicle();
                double vehicleSpeed = vehicle == null ? 0.0 : vehicle.getVelocity().clone().setY(0).length();
                // In a vehicle, the cap is at least 4.0 or twice the vehicle's horizontal speed
                // plus 1. A speed of 2.0 gives 5.0.
                ordinary = Math.max(ordinary, Math.max(4.0, vehicleSpeed * 2.0 + 1.0));
            }
            if (player.isGliding() || player.isRiptiding()) {
                // Gliding or riptiding overrides the cap with twice the player's speed plus 2,
                // clamped to 8..100. A speed of 3 gives 8, and a speed of 10 gives 22.
                ordinary = Math.max(8.0, Math.min(100.0, player.getVelocity().length() * 2.0 + 2.0));
            }
            if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) terrainModes.add("dolphins-grace");
            // Any terrain mode starts or extends the terrain grace to at least 1.5 s, or 4 s near
            // slime or beds. While it lasts, later ticks report an environment-transition mode.
            if (!terrainModes.isEmpty()) session.terrainGraceUntil = Math.max(session.terrainGraceUntil,
                    now + (terrainChanging ? 4_000L : 1_500L));
            if (now < session.terrainGraceUntil) terrainModes.add("environment-transition");
            if (relaxed) session.environmentUntil = Math.max(session.environmentUntil,
                    now + (terrainChanging ? 4_000L : 1_500L));
            // special stays true after relaxed conditions end until the environment grace expires,
            // so leaving water or flight is judged leniently for 1.5 to 4 s.
            boolean special = relaxed | now < session.environmentUntil;
            boolean usingItem = plugin.settings().engine().noSlow() && ItemUseAllowance.slowed(player);
            // While an item slows the player, the cap becomes 60% with a floor of 0.2. For
            // example, 0.3 becomes 0.2 because 0.18 is raised to the floor.
            if (usingItem) ordinary = Math.max(0.2, ordinary * 0.6);
            double reach = attribute(player, "entity_interaction_range",
                    "PLAYER_ENTITY_INTERACTION_RANGE", 3.0);
            double blockReach = attribute(player, "block_interaction_range",
                    "PLAYER_BLOCK_INTERACTION_RANGE", 4.5);
            ItemStack mainHand = player.getInventory().getItemInMainHand();
            String held = mainHand.getType().name();
            // Reach from the held item replaces the attribute value. An unknown item, a spear or
            // creative/spectator mode marks the weapon unusual, and attack checks are then
            // skipped.
            NativeCombatRange.Allowance nativeReach = NativeCombatRange.read(mainHand, reach);
            reach = nativeReach.reach();
            boolean unusualWeapon = !nativeReach.known() || held.contains("SPEAR")
                    || player.getGameMode() == GameMode.CREATIVE
                    || player.getGameMode() == GameMode.SPECTATOR;
            if (player.getGameMode() == GameMode.CREATIVE) blockReach += 2.0;
            Impulse impulse = session.impulse;
            MotionModel.Context context = new MotionModel.Context(now, feet, privileged,
                special, onGround, ordinary, jump, gravity, impulse.until(), impulse.velocity(), guard.pingMs(),
                usingItem);
            // The terrain snapshot covers the scanned blocks from bx-1 to bx+2 on x and z and by-2
            // to by+3 on y, clamped to world height. Later checks can then tell whether a point
            // lies inside known geometry.
            TerrainFrame terrainFrame = new TerrainFrame(geometryKnown,
                new Box(bx - 1, Math.max(by - 2, player.getWorld().getMinHeight()), bz - 1,
                    bx + 2, Math.min(by + 3, player.getWorld().getMaxHeight()), bz + 2),
                solids, sources, flowing, terrainModes, ceiling);
            publish(player.getUniqueId(), new PlayerFrame(player.getWorld().getUID(), guard.epoch(),
                player.getEntityId(), context, player.getEyeHeight(), reach, blockReach,
                    solids, geometryKnown, unusualWeapon, terrainFrame,
                    nativeReach.padding()));
            // Rebuilt every tick, so leaving the boat or disabling vehicle checks clears it on the
            // next tick.
            session.vehicleFrame = vehicleFrame(player, guard, session, now);

            // The player's own box is sampled every tick. Nearby entities are sampled every 5th
            // tick, stopping after 96 entities of any kind have been counted. The shared
            // livingEntities set keeps an entity from being sampled twice in one tick.
            capture(player, now, livingEntities);
            if (pulse % 5L == 0L) {
                int count = 0;
                for (Entity entity : player.getNearbyEntities(16.0, 12.0, 16.0)) {
                    if (++count > 96) break;
                    if (entity instanceof LivingEntity) capture(entity, now, livingEntities);
                }
            }
        }
        // Every 20 ticks, drops histories that are empty or whose last sample is older than 1.6 s.
        // Identities are then trimmed to the same ids, and sessions with neither a frame nor a
        // guard are dropped.
        if (pulse % 20L == 0L) {
            entities.entrySet().removeIf(entry -> entry.getValue().samples().isEmpty()
                || now - entry.getValue().samples().get(entry.getValue().samples().size() - 1).at() > 1_600L);
            entityIdentities.keySet().retainAll(entities.keySet());
            sessions.entrySet().removeIf(entry -> entry.getValue().frame == null
                && plugin.guards().snapshot(entry.getKey()) == null);
        }
        Hardening.tick(plugin, now);
    }

    /**
     * Installs a new frame, starting a fresh Session when the epoch differs from the stored
     * frame's. The motion model and hardening state are then seeded with the server position.
     */
    void publish(UUID id, PlayerFrame frame) {
        Session s = sessions.computeIfAbsent(id, ignored -> new Session());
        if (s.frame != null && s.frame.epoch() != frame.epoch()) {
            s = new Session();
            sessions.put(id, s);
        }
        s.frame = frame;
        s.motion.seed(frame.motion().serverPosition());
        Hardening.seed(plugin, id, s.motion);
    }

    /**
     * Returns null, disabling vehicle checks, when the setting is off, the player is exempt,
     * frozen, bedrock, flight-capable, dead, creative, spectator or holds the vehicle bypass
     * permission, or is not the first passenger of a boat.
     */
    private VehicleFrame vehicleFrame(Player player, SafetyRules.Guard guard, Session session, long now) {
        if (!plugin.settings().engine().vehicle() || guard.exempt() || guard.frozen() || guard.bedrock()
                || player.getAllowFlight() || player.isDead() || player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR || player.hasPermission("invizac.vehicle-bypass")) return null;
        Entity entity = player.getVehicle();
        if (!(entity instanceof Boat boat) || boat.getPassengers().isEmpty()
                || !boat.getPassengers().get(0).getUniqueId().equals(player.getUniqueId())) return null;
        Location location = boat.getLocation();
        Vec point = vec(location);
        int x = location.getBlockX(), y = location.getBlockY(), z = location.getBlockZ();
        // A boat without gravity starts as complex; complex frames get extra grace and are judged
        // leniently.
        boolean known = true, supported = false, water = false, complex = !boat.hasGravity();
        Box vehicleBox = box(boat.getBoundingBox());
        // Scans the same 3x3x5 area as for players, around the boat's block position.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int dy = -2; dy <= 2; dy++) {
            int sx = x + dx, sz = z + dz, sy = y + dy;
            if (sy < boat.getWorld().getMinHeight() || sy >= boat.getWorld().getMaxHeight()) continue;
            if (!boat.getWorld().isChunkLoaded(sx >> 4, sz >> 4)) {
                known = false;
                continue;
            }
            Block block = boat.getWorld().getBlockAt(sx, sy, sz);
            String type = block.getType().name();
            if (type.contains("ICE") || type.contains("BUBBLE") || type.contains("SLIME")
                    || type.contains("PISTON") || type.contains("WEB") || type.contains("HONEY")
                    || type.contains("POWDER_SNOW")) complex = true;
            // Water means a liquid block that overlaps the boat's box horizontally, rises above
            // the boat's floor (point y below sy+1.25) and lies below the boat's top. Every other
            // block, including a non-overlapping liquid, is tested for support instead.
            if (block.isLiquid() && vehicleBox.minX() < sx + 1 && vehicleBox.maxX() > sx
                    && vehicleBox.minZ() < sz + 1 && vehicleBox.maxZ() > sz
                    && point.y() < sy + 1.25 && vehicleBox.maxY() > sy) water = true;
            else for (BoundingBox part : block.getCollisionShape().getBoundingBoxes()) {
                Box solid = collisionBox(block, part);
                // Support is a collision top within 0.22 of the boat's y that overlaps the boat's
                // footprint.
                if (Math.abs(point.y() - solid.maxY()) < 0.22 && vehicleBox.minX() < solid.maxX()
                        && vehicleBox.maxX() > solid.minX() && vehicleBox.minZ() < solid.maxZ()
                        && vehicleBox.maxZ() > solid.minZ()) supported = true;
            }
        }
        if (boat.getNearbyEntities(1.5, 2.0, 1.5).stream().anyMatch(nearby -> nearby instanceof Vehicle
                || nearby.getType().name().equals("SHULKER"))) complex = true;
        // Complex surroundings extend the vehicle grace to at least 1.5 s from now, and the grace
        // end travels with the frame.
        if (complex) session.vehicleGraceUntil = Math.max(session.vehicleGraceUntil, now + 1_500L);
        return new VehicleFrame(player.getWorld().getUID(), guard.epoch(), boat.getUniqueId(), boat.getEntityId(),
            point, new Box(x - 1, Math.max(y - 2, player.getWorld().getMinHeight()), z - 1, x + 2,
                Math.min(y + 3, player.getWorld().getMaxHeight()), z + 2), known, supported,
            water, complex, now, session.vehicleGraceUntil);
    }

    /**
     * Authorizes a server-side boat teleport for every player passenger that has a session,
     * bumping the teleport serial to cancel corrections already scheduled.
     */
    public void vehicleTeleport(Entity vehicle, Location destination) {
        if (destination == null || !(vehicle instanceof Boat)) return;
        for (Entity passenger : vehicle.getPassengers()) {
            if (!(passenger instanceof Player)) continue;
            Session session = sessions.get(passenger.getUniqueId());
            if (session == null) continue;
            session.vehicle.authorize(vec(destination), clock.getAsLong());
            session.teleportSerial.incrementAndGet();
            if (plugin.diagnostics() != null) plugin.diagnostics().observe(passenger.getUniqueId(), "vehicle-server-update", false,
                () -> Map.of("destination", vec(destination), "source", "bukkit-teleport", "teleportPermit", true));
        }
    }

    /**
     * Samples one entity per tick. New ids are refused once 4096 histories exist, while known ids
     * keep updating. A history restarts when the entity changed world or the id now belongs to a
     * different UUID. The sample is marked attackable only while the entity is alive and valid.
     */
    private void capture(Entity entity, long now, Set<Integer> livingEntities) {
        int id = entity.getEntityId();
        if (!livingEntities.add(id)) return;
        if (entities.size() >= 4_096 && !entities.containsKey(id)) return;
        UUID previousIdentity = entityIdentities.put(id, entity.getUniqueId());
        Box box = box(entity.getBoundingBox());
        UUID world = entity.getWorld().getUID();
        EntityHistory existing = entities.get(id);
        EntityHistory fresh = (existing == null || !world.equals(existing.world())
                || !entity.getUniqueId().equals(previousIdentity))
                ? new EntityHistory(world, List.of(), true) : existing;
        entities.put(id, fresh.add(now, box, !entity.isDead() && entity.isValid()));
    }

    /**
     * Hardening sees every inbound packet first, even cancelled or non-play ones. The engine
     * itself needs a session with a published frame.
     */
    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        Hardening.receive(plugin, event);
        if (event.isCancelled() || event.getConnectionState() != ConnectionState.PLAY) return;
        UUID id = event.getUser().getUUID();
        if (id == null) return;
        Session session = sessions.get(id);
        if (session == null || session.frame == null) return;
        long now = clock.getAsLong();
        PlayerFrame frame = session.frame;
        // Every play packet is counted, so the sequence numbers in evidence order packets of all
        // types.
        session.packetSequence.incrementAndGet();
        if (event.getUser().getClientVersion() != null)
            session.version = event.getUser().getClientVersion().toString();
        try {
            // A frame older than 750 ms is stale. Checks then still run, but their flags are
            // advisory and they don't enforce strict ground truth.
            boolean fresh = now - frame.motion().at() < 750L;
            boolean groundTruthStable = fresh && trusted(id, now);
            // Vehicle moves are judged only while a boat frame exists; otherwise they fall through
            // to the branches below and match none of them.
            if (event.getPacketType() == PacketType.Play.Client.VEHICLE_MOVE
                    && plugin.settings().engine().vehicle() && session.vehicleFrame != null) {
                WrapperPlayClientVehicleMove packet = new WrapperPlayClientVehicleMove(event);
                Vector3d point = packet.getPosition();
                Vec to = new Vec(point.getX(), point.getY(), point.getZ());
                VehicleFrame vehicle = session.vehicleFrame;
                // A timer overflow ends handling here; timer returns true only when it cancelled
                // the packet.
                if (timer(event, id, session, frame, now, groundTruthStable && !frame.motion().privileged(), true)) return;
                MotionModel.Decision decision = session.vehicle.movement(to, packet.getYaw(),
                    packet.getPitch(), vehicle, now, groundTruthStable);
                // Checks whose names start with "Invalid" are cancelled even when mitigation is
                // off.
                boolean mitigated = decision.block() && (mitigate() || decision.check().startsWith("Invalid"));
                LinkedHashMap<String, Object> evidence = new LinkedHashMap<>(Map.of(
                    "proposed", to, "vehicleId", vehicle.entityId(), "known", vehicle.known(),
                    "supported", vehicle.supported(), "water", vehicle.water(), "cancelled", mitigated,
                    "check", decision.check() == null ? "none" : decision.check()));
                evidence.put("nativePoint", vehicle.point());
                evidence.put("snapshotBounds", vehicle.bounds());
                evidence.put("proposedCovered", vehicle.covers(to));
                evidence.put("nativeFrameAgeMs", Math.max(0L, now - vehicle.at()));
                evidence.put("vehicleEvidence", session.vehicle.diagnostic(now));
                if (plugin.diagnostics() != null) plugin.diagnostics().observe(id, "vehicle-movement",
                    mitigated, () -> evidence);
                if (decision.block()) {
                    flag(id, decision.check(), decision.detail(),
                        !groundTruthStable || !vehicle.known(), evidence);
                    if (mitigated) {
                        event.setCancelled(true);
                        rejected.incrementAndGet();
                        correctVehicle(id, session, vehicle, now, decision.check(), groundTruthStable);
                    } else session.vehicle.observe(to);
                }
                return;
            }
            if (WrapperPlayClientPlayerFlying.isFlying(event.getPacketType())) {
                WrapperPlayClientPlayerFlying flying = new WrapperPlayClientPlayerFlying(event);
                dev.cydavo.ac.libs.pe.api.packetevents.protocol.world.Location location = flying.getLocation();
                Vec from = session.motion.point();
                Vec to = flying.hasPositionChanged() ? new Vec(location.getX(), location.getY(), location.getZ()) : from;
                MotionModel.Move move = new MotionModel.Move(flying.hasPositionChanged(), to, flying.hasRotationChanged(),
                    location.getYaw(), location.getPitch(), flying.isOnGround());
                // Duplicate position-look packets from legacy clients are dropped before any
                // check, so they can't count twice toward timer or motion.
                if (session.cadence.duplicate(move, event.getUser().getClientVersion(), now, session.motion.recentTeleport(now))) {
                    if (plugin.diagnostics() != null) plugin.diagnostics().observe(id, "packet-boundary", false,
                        () -> Map.of("duplicateLegacyPositionLook", true));
                    return;
                }
                boolean moveCheck = plugin.settings().engine().movement();
                MotionModel.Context evaluatedContext = frame.motion();
                // While environment grace outlasts the frame's own special flag, the context is
                // rebuilt as special with at least 2.5 horizontal per tick.
                if (now < session.environmentUntil && !evaluatedContext.special()) {
                    evaluatedContext = new MotionModel.Context(evaluatedContext.at(),
                            evaluatedContext.serverPosition(), evaluatedContext.privileged(),
                            true, evaluatedContext.supported(), Math.max(2.5, evaluatedContext.horizontalPerTick()),
                            evaluatedContext.jumpVelocity(), evaluatedContext.gravity(),
                            evaluatedContext.impulseUntil(), evaluatedContext.impulse(), evaluatedContext.ping(),
                            evaluatedContext.usingItem());
                }
                Impulse velocity = session.impulse;
                // Outbound velocity or explosion packets can update the session impulse after the
                // frame was built, so the newer impulse replaces the frame's copy.
                if (velocity.until() != evaluatedContext.impulseUntil()
                        || !velocity.velocity().equals(evaluatedContext.impulse())) {
                    evaluatedContext = new MotionModel.Context(evaluatedContext.at(),
                        evaluatedContext.serverPosition(), evaluatedContext.privileged(),
                        evaluatedContext.special(), evaluatedContext.supported(),
                        evaluatedContext.horizontalPerTick(), evaluatedContext.jumpVelocity(),
                        evaluatedContext.gravity(), velocity.until(), velocity.velocity(),
                        evaluatedContext.ping(), evaluatedContext.usingItem());
                }
                // The on-foot timer runs only when no boat frame exists, since vehicle moves have
                // their own timer call.
                if (session.vehicleFrame == null && timer(event, id, session, frame, now,
                    groundTruthStable && !evaluatedContext.privileged(), false)) return;
                MotionModel.Decision decision = Hardening.movement(session.motion, move,
                    evaluatedContext, now, groundTruthStable, moveCheck,
                    plugin.settings().engine().fly(), frame.terrain(), plugin.settings().engine().airJump(),
                    plugin.settings().engine().jesus(), plugin, id);
                boolean mitigated = decision.check() != null && (mitigate() || decision.check().startsWith("Invalid"));
                String safetyReason = !fresh ? "stale-frame" : SafetyRules.reason(now,
                    plugin.guards().snapshot(id), plugin.health().snapshot(), plugin.settings().safety());
                MotionModel.Limits hard = MotionModel.limits(evaluatedContext, now);
                if (plugin.diagnostics() != null) plugin.diagnostics().observe(id, "movement", mitigated,
                    () -> movementData(move, from, decision, safetyReason, mitigated, hard));
                // A failed move clears air-physics history, because the mismatched positions would
                // corrupt its candidates. When cancelled, a correction is scheduled and handling
                // stops. Otherwise the move is accepted into the motion model.
                if (decision.check() != null) {
                    session.physics.clear();
                    flag(id, decision.check(), decision.detail(), !groundTruthStable,
                        movementData(move, from, decision, safetyReason, mitigated, hard));
                    if (mitigate() || decision.check().startsWith("Invalid")) {
                        event.setCancelled(true);
                        rejected.incrementAndGet();
                        correct(id, session, frame, now, decision.check(), groundTruthStable);
                        return;
                    }
                    session.motion.observe(move, now);
                }
                // The clear-air simulation runs only on stable frames with movement, air-physics
                // and its own setting enabled, no other failure and no recent teleport. Its flag
                // is always advisory.
                if (session.physics.movement(from, move, evaluatedContext, frame.terrain(), now,
                    groundTruthStable && moveCheck && plugin.settings().engine().airPhysics()
                    && decision.check() == null && !session.motion.recentTeleport(now))) {
                    flag(id, "Simulation", "repeated mismatch of clear-air vertical candidates (1-3 ticks); advisory",
                        true, session.physics.diagnostic());
                }
                // Rotations feed the aim window used for attack ray tests. On stable frames,
                // stationary look restores linked to attacks raise AimSnap.
                if (move.rotation()) {
                    session.rotationObserved = true;
                    session.aim.add(move.yaw(), move.pitch(), now);
                    if (groundTruthStable && plugin.settings().engine().combatAnalysis()
                            && session.sequence.look(move.yaw(), move.pitch(), session.motion.point(), now)) {
                        flag(id, "AimSnap",
                                "repeated attack-linked rotation restores while stationary", true,
                                session.sequence.diagnostic());
                    }
                }
                if (groundTruthStable && plugin.settings().engine().criticals() && move.position() && from != null) {
                    session.critical.movement(from, to, evaluatedContext, frame.terrain(), now, true);
                }
                // The boundary counter is bumped before the evidence frames below, which read it
                // through their attack results.
                if (session.cadence.boundary(now)) session.movementBoundary.incrementAndGet();
                if (groundTruthStable) {
                    List<AimWindow.Look> looks = session.aim.recent(now, evaluatedContext.ping());
                    Vec body = session.motion.point();
                    // Marks each candidate target as covered when any recent look from any eye
                    // point ray-hits its history within reach plus 0.5. Unknown or other-world
                    // targets count as covered, so they never add miss evidence. This set uses at
                    // least 0.35 padding.
                    if (body != null) session.directions.frame(now, target -> {
                        EntityHistory history = entities.get(target);
                        if (history == null || !history.world().equals(frame.world())) return true;
                        return looks.stream().anyMatch(look -> AimWindow.eyes(body, frame.eyeHeight())
                            .stream().anyMatch(eye -> history.ray(eye, Vec.look(look.yaw(), look.pitch()), frame.entityReach() + 0.5,
                                now, frame.motion().ping(), Math.max(0.35, frame.rayPadding()))));
                    });
                    // Same coverage test with the frame's own ray padding, which backs the
                    // stricter HitBox evidence.
                    if (body != null) session.hitboxEvidence.frame(now, target -> {
                        EntityHistory history = entities.get(target);
                        if (history == null || !history.world().equals(frame.world())) return true;
                        return looks.stream().anyMatch(look -> AimWindow.eyes(body, frame.eyeHeight())
                            .stream().anyMatch(eye -> history.ray(eye, Vec.look(look.yaw(), look.pitch()),
                            frame.entityReach() + 0.5, now, frame.motion().ping(), frame.rayPadding())));
                    });
                } else {
                    session.directions.clear();
                    session.hitboxEvidence.clear();
                }
                Hardening.ground(this, plugin, event, id, flying, from, to, frame, now);
                // GroundSpoof requires a stable known frame with no special state, privilege or
                // impulse, an on-ground claim, a drop of more than 0.025, a position within 1.0 of
                // the server's, and no support under the new point. For example, 64.0 to 63.9 over
                // open air qualifies.
                if (plugin.settings().engine().noFall() && groundTruthStable && frame.geometryKnown() && !evaluatedContext.special()
                        && !evaluatedContext.privileged() && now >= evaluatedContext.impulseUntil() && flying.isOnGround() && to != null
                        && from != null && to.y() < from.y() - 0.025 && to.distance(evaluatedContext.serverPosition()) < 1.0
                        && !frame.supported(to)) {
                    flag(id, "GroundSpoof", "ground=true during an unsupported descent", true,
                        Map.of("before", from, "proposed", to, "sanitized", mitigate()));
                    if (mitigate()) {
                        // Mitigation rewrites the ground flag and re-encodes the packet instead of
                        // cancelling it, so the position still goes through.
                        flying.setOnGround(false);
                        event.markForReEncode(true);
                    }
                }
            } else if (event.getPacketType() == PacketType.Play.Client.PLAYER_DIGGING) {
                WrapperPlayClientPlayerDigging packet = new WrapperPlayClientPlayerDigging(event);
                Vector3i digPoint = packet.getBlockPosition();
                DigTracker.Key key = new DigTracker.Key(digPoint.getX(), digPoint.getY(), digPoint.getZ());
                // Records the dig action with the current motion position and look, for later
                // matching through dig and digTargets.
                session.digging.record(packet.getAction().name(), key, frame,
                    session.motion.point(), session.motion.yaw(), session.motion.pitch(),
                    packet.getSequence(), now);
                if (plugin.diagnostics() != null) plugin.diagnostics().observe(id, "dig-packet", false,
                    () -> Map.of("action", packet.getAction().name(), "block", key.point(),
                        "digSequence", packet.getSequence(),
                        "packetSequence", session.packetSequence.get(),
                        "safetyStable", groundTruthStable, "digging", session.digging.diagnostic(now)));
            } else if (event.getPacketType() == PacketType.Play.Client.ANIMATION
                    || event.getPacketType() == PacketType.Play.Client.CLIENT_TICK_END) {
                // Swings are recorded so attacks without a matching swing can raise AttackNoSwing.
                if (event.getPacketType() == PacketType.Play.Client.ANIMATION) session.sequence.swing(now);
                if (plugin.diagnostics() != null) plugin.diagnostics().observe(id, "packet-boundary", false,
                        () -> Map.of("packetType", event.getPacketType().toString(),
                        "packetSequence", session.packetSequence.get()));
            } else if (event.getPacketType() == PacketType.Play.Client.TELEPORT_CONFIRM) {
                WrapperPlayClientTeleportConfirm packet = new WrapperPlayClientTeleportConfirm(event);
                boolean matched = session.motion.confirm(packet.getTeleportId(), now);
                if (plugin.diagnostics() != null) plugin.diagnostics().observe(id, "teleport-ack", false,
                    () -> Map.of("teleportId", packet.getTeleportId(), "matched", matched));
                // An unmatched confirmation is flagged only on stable frames, and only as
                // advisory.
                if (!matched && groundTruthStable) flag(id, "TeleportAck", "unmatched confirmation", true);
            } else if (event.getPacketType() == PacketType.Play.Client.INTERACT_ENTITY) {
                WrapperPlayClientInteractEntity packet = new WrapperPlayClientInteractEntity(event);
                // Only ATTACK interactions are judged; interact and interact-at packets pass
                // untouched.
                if (packet.getAction() != WrapperPlayClientInteractEntity.InteractAction.ATTACK) return;
                attack(event, id, session, frame, packet.getEntityId(), now, groundTruthStable);
            } else if (event.getPacketType() == PacketType.Play.Client.ATTACK) {
                attack(event, id, session, frame, new WrapperPlayClientAttack(event).getEntityId(), now, groundTruthStable);
            }
        } catch (RuntimeException | LinkageError error) {
            failures.incrementAndGet();
            if (now - errorNotice > 30_000L) {
                errorNotice = now;
                plugin.getLogger().warning("CydavoAC packet check suspended after decode error: "
                    + error.getClass().getSimpleName());
                if (plugin.diagnostics() != null) plugin.diagnostics().event("codec-error", id,
                    Map.of("direction", "inbound", "packetType", event.getPacketType().toString(),
                    "errorClass", error.getClass().getName(), "total", failures.get()));
            }
        }
    }

    /**
     * Returns true only when the packet was cancelled. A timer flag is always raised when the gate
     * rejects, but without mitigation the packet goes on to the remaining checks. On cancel,
     * physics and click evidence are cleared and the matching vehicle or player correction is
     * scheduled.
     */
    private boolean timer(PacketReceiveEvent event, UUID id, Session session, PlayerFrame frame,
            long now, boolean stable, boolean vehicle) {
        if (!session.timer.reject(now, stable && plugin.settings().engine().movement()
                && plugin.settings().engine().timer())) return false;
        Map<String, Object> evidence = new LinkedHashMap<>(session.timer.diagnostic());
        evidence.put("cancelled", mitigate());
        evidence.put("vehicle", vehicle);
        flag(id, "Timer", "sustained movement clock overflow", false, evidence);
        if (!mitigate()) return false;
        event.setCancelled(true);
        rejected.incrementAndGet();
        session.physics.clear();
        session.clicks.clear();
        if (plugin.diagnostics() != null) plugin.diagnostics().observe(
            id, "timer-mitigation", true, () -> evidence);
        if (vehicle && session.vehicleFrame != null) {
            correctVehicle(id, session, session.vehicleFrame, now, "Timer", stable);
        } else correct(id, session, frame, now, "Timer", stable);
        return true;
    }

    /**
     * Assembles movement evidence. The outcome is cancel when mitigated, accept when no check
     * failed, and observe-reject when a check failed without cancelling.
     */
    private static Map<String, Object> movementData(MotionModel.Move move, Vec from,
            MotionModel.Decision decision, String safetyReason, boolean mitigated, MotionModel.Limits hard) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("before", from);
        data.put("proposed", move.point());
        data.put("positionChanged", move.position());
        data.put("rotationChanged", move.rotation());
        data.put("yaw", move.yaw());
        data.put("pitch", move.pitch());
        data.put("onGroundClaim", move.ground());
        if (from != null && move.point() != null) {
            Vec delta = move.point().subtract(from);
            data.put("delta", delta);
            data.put("horizontalDelta", delta.horizontal());
        }
        data.put("check", decision.check());
        data.put("safetyReason", safetyReason);
        data.put("evaluatedLimits", Map.of(
            "hardHorizontal", hard.horizontal(), "hardUp", hard.up(),
            "hardDown", hard.down()));
        data.put("outcome", mitigated ? "cancel" : decision.check() == null ? "accept" : "observe-reject");
        return data;
    }

    /**
     * Judges one attack packet. Hardening and decoys can consume it first. Unstable, privileged,
     * self-targeted and unknown-target attacks stop early. The rest are measured for reach,
     * rotation hit and patterns, and the outcome is stored in lastAttack.
     */
    private void attack(PacketReceiveEvent event, UUID id, Session session, PlayerFrame frame,
            int targetId, long now, boolean stable) {
        if (Hardening.attack(this, plugin, event, id, session.motion, session.rotationObserved,
            frame, targetId, now)) return;
        // Cleared up front so that an early return leaves no stale observation for recentAttack.
        session.lastAttack = null;
        CombatDecoys.Hit decoyHit = decoys.hit(id, targetId, now, stable, frame.motion().ping());
        // Attacks on the player's private decoys are always cancelled, whatever the mitigation
        // setting, and the flag is advisory.
        if (decoyHit.owned()) {
            event.setCancelled(true);
            if (decoyHit.signal()) flag(id, "AuraDecoy",
                "repeated attacks on private packet-only probes; advisory", true,
                Map.of("hits", decoyHit.hits()));
            if (plugin.diagnostics() != null) plugin.diagnostics().observe(id, "decoy-attack", true,
                () -> Map.of("targetEntityId", targetId, "hits", decoyHit.hits(),
                "advisoryOnly", true));
            return;
        }
        if (!stable || frame.motion().privileged() || frame.unusualWeapon()) {
            if (plugin.diagnostics() != null) plugin.diagnostics().observe(id, "attack", false,
                () -> Map.of("targetEntityId", targetId, "evaluated", false,
                "skipReason", !stable ? "unstable-or-stale-frame" : frame.motion().privileged()
                ? "privileged" : "unusual-weapon"));
            session.pauseCombat();
            return;
        }
        if (targetId == frame.entityId()) {
            flag(id, "InvalidAttack", "client targeted its own player entity", true,
                Map.of("targetEntityId", targetId, "cancelled", mitigate()));
            if (plugin.diagnostics() != null) plugin.diagnostics().observe(id, "attack", mitigate(),
                () -> Map.of("targetEntityId", targetId, "outcome", "self-target"));
            if (mitigate()) {
                event.setCancelled(true);
                rejected.incrementAndGet();
            }
            return;
        }
        EntityHistory history = entities.get(targetId);
        Vec body = session.motion.point();
        if (history == null || !history.attackable() || !history.world().equals(frame.world()) || body == null) {
            session.clicks.clear();
            if (plugin.diagnostics() != null) plugin.diagnostics().observe(id, "attack", false,
                () -> Map.of("targetEntityId", targetId, "evaluated", false,
                "skipReason", "target-history-unavailable"));
            return;
        }
        Vec eye = body.add(new Vec(0.0, frame.eyeHeight(), 0.0));
        double distance = history.distance(eye, now, frame.motion().ping());
        // A non-finite distance (no usable samples) ends evaluation without recording an attack.
        if (!Double.isFinite(distance)) return;
        boolean criticalSignal = plugin.settings().engine().criticals()
                && session.critical.attack(now);
        if (plugin.settings().engine().combatAnalysis()) {
            if (session.sequence.attack(now, frame.motion().ping())) flag(id, "AttackNoSwing",
                    "persistent primary attacks without matching swing", true,
                    session.sequence.diagnostic());
            if (session.rotationObserved && session.aimAnalysis.attack(targetId, eye,
                    session.motion.yaw(), session.motion.pitch(), history, now,
                    frame.motion().ping())) flag(id, "AimLock",
                    "persistent precise lock on moving target centre", true,
                    session.aimAnalysis.diagnostic());
        }
        if (plugin.settings().engine().attackPatterns()) {
            AttackPatterns.Signal pattern = session.attacks.hit(targetId, now);
            if (pattern.rate()) flag(id, "AttackRate",
                "sustained high attack packet rate across real time; advisory", true);
            if (pattern.targets()) flag(id, "AttackTargets",
                "attack packets selected 5+ entities within 400 ms; advisory", true);
        }
        if (plugin.settings().engine().clickStatistics()) {
            if (session.clicks.attack(now, session.movementBoundary.get())) flag(id, "ClickPattern",
                "persistent low-variation or repeating attack intervals; advisory", true,
                session.clicks.diagnostic());
        } else session.clicks.clear();
        // Reach limit: entity reach plus 0.18 plus 0.0007 per ms of ping, with the ping part
        // capped at 0.30. Reach 3.0 at 100 ms gives 3.25; at 600 ms the ping part caps, giving
        // 3.48.
        double limit = frame.entityReach() + 0.18 + Math.min(0.30, frame.motion().ping() * 0.0007);
        boolean exceeded = distance > limit;
        int buffer = session.reach(exceeded, now);
        // && binds tighter than ||: the attack is mitigated when mitigation is on and either a
        // critical signal fired or the reach check is enabled and exceeded.
        boolean mitigated = criticalSignal && mitigate()
            || plugin.settings().engine().reach() && exceeded && mitigate();
        String motionEffect = plugin.settings().engine().reach() && exceeded && mitigate() ? "Reach" : null;
        if (criticalSignal) {
            flag(id, "CriticalSpoof", "repeated attack-linked flat-floor micro-arcs", true,
                    session.critical.diagnostic());
            if (mitigate()) {
                event.setCancelled(true);
                rejected.incrementAndGet();
            }
        }
        // historyWindowMs is ping plus 200, clamped to 0..1200. Ping 150 gives 350.
        Map<String, Object> evidence = new LinkedHashMap<>(Map.of(
            "targetEntityId", targetId, "eye", eye, "distance", distance,
            "allowance", limit, "reachBuffer", buffer, "tooFar", exceeded,
            "cancelled", mitigated, "historySamples", history.samples().size(),
            "historyWindowMs", (int) Math.min(1_200L, Math.max(0L, frame.motion().ping()) + 200L)));
        evidence.put("packetSequence", session.packetSequence.get());
        evidence.put("targetEnvelope", history.envelope(now, frame.motion().ping()));
        if (plugin.settings().engine().reach() && exceeded) {
            flag(id, "Reach", "hitbox distance=" + RiskEngine.round(distance)
                + " limit=" + RiskEngine.round(limit), false, evidence);
            if (mitigate()) {
                event.setCancelled(true);
                rejected.incrementAndGet();
            }
        }
        boolean hit = false;
        boolean behindTarget = false;
        // Rotation tests run only within reach and once a rotation has been observed, since a
        // reach failure already explains the attack.
        if (!exceeded && session.rotationObserved
                && (plugin.settings().engine().hitboxes()
                || plugin.settings().engine().attackDirection())) {
            List<AimWindow.Look> looks = session.aim.recent(now, frame.motion().ping());
            List<Vec> attackEyes = new ArrayList<>(AimWindow.eyes(body, frame.eyeHeight()));
            // When the client position is within 1 block of the server position, eyes at the
            // server position are added too, covering either side of a lag boundary.
            if (body.distance(frame.motion().serverPosition()) < 1.0) {
                attackEyes.addAll(AimWindow.eyes(frame.motion().serverPosition(), frame.eyeHeight()));
            }
            // The lenient hit uses padding of at least 0.35; the precise hit below uses the
            // frame's own padding and so can fail where the lenient one passes.
            hit = looks.stream().anyMatch(look -> attackEyes.stream().anyMatch(origin ->
                history.ray(origin, Vec.look(look.yaw(), look.pitch()), limit, now,
                    frame.motion().ping(), Math.max(0.35, frame.rayPadding()))));
            boolean preciseHit = looks.stream().anyMatch(look -> attackEyes.stream().anyMatch(origin ->
                history.ray(origin, Vec.look(look.yaw(), look.pitch()), limit, now,
                    frame.motion().ping(), frame.rayPadding())));
            boolean observed = !looks.isEmpty();
            behindTarget = observed && !hit && AimWindow.entirelyBehind(
                    history.envelope(now, frame.motion().ping()), attackEyes, looks);
            // Misses count only when looks exist; an empty aim window adds no miss evidence.
            int miss = session.miss(observed && !hit, now);
            DirectionEvidence.Result direction = session.directions.attack(
                    targetId, observed && !hit, now, session.movementBoundary.get());
            DirectionEvidence.Result hitboxEvidence = session.hitboxEvidence.attack(
                    targetId, observed && !preciseHit, now, session.movementBoundary.get());
            evidence.put("rayHit", hit);
            evidence.put("directionEvaluated", observed);
            evidence.put("aimMissBuffer", miss);
            evidence.put("aim", session.aim.diagnostic(now));
            evidence.put("preciseRayHit", preciseHit);
            evidence.put("rayPadding", frame.rayPadding());
            evidence.put("eyes", attackEyes);
            evidence.put("targetHistory", history.diagnostic(now, frame.motion().ping()));
            evidence.put("hitboxEvidence", Map.of(
                "samples", hitboxEvidence.samples(), "spanMs", hitboxEvidence.spanMs(),
                "futureMovementFrame", hitboxEvidence.futureFrame(),
                "confirmed", hitboxEvidence.confirmed()));
            evidence.put("entireTargetBehindRecentLooks", behindTarget);
            evidence.put("directionEvidence", Map.of(
                "samples", direction.samples(), "spanMs", direction.spanMs(),
                "futureMovementFrame", direction.futureFrame(),
                "confirmed", direction.confirmed()));
            // Direction blocking already requires mitigation, while hitboxBlocked does not, so
            // mitigation is checked separately wherever it cancels.
            boolean directionBlocked = plugin.settings().engine().attackDirection()
                    && observed && !hit && direction.confirmed() && mitigate();
            boolean hitboxBlocked = plugin.settings().engine().hitboxes() && observed && !preciseHit
                    && hitboxEvidence.confirmed();
            if (directionBlocked || hitboxBlocked && mitigate()) {
                // An attack already cancelled for reach or criticals is not counted as rejected a
                // second time.
                if (!mitigated) {
                    event.setCancelled(true);
                    rejected.incrementAndGet();
                    mitigated = true;
                    evidence.put("cancelled", true);
                }
            }
            if (directionBlocked) motionEffect = "AttackDirection";
            else if (hitboxBlocked && mitigate()) motionEffect = "HitBox";
            // At most one of these flags fires per attack: AttackDirection, then HitBox, then
            // advisory AimConsistency at 12 or more misses. AimConsistency then lowers the miss
            // buffer by 2, so it does not fire on every following miss.
            if (plugin.settings().engine().attackDirection() && observed && !hit && direction.confirmed()) {
                flag(id, "AttackDirection", "repeated primary attacks miss all recent orientations and expanded target history", false, evidence);
            } else if (hitboxBlocked) {
                flag(id, "HitBox", "repeated primary attacks miss server hitboxes with pose, look-order and position history allowances", false, evidence);
            } else if (plugin.settings().engine().hitboxes() && miss >= 12) {
                flag(id, "AimConsistency", "repeated attacks outside expanded historic ray hitboxes", true, evidence);
                session.miss(false, now);
            }
        } else evidence.put("directionEvaluated", false);
        evidence.put("cancelled", mitigated);
        // An enforced reach, direction or hitbox outcome is reported as prevented and arms decoys
        // for this epoch.
        if (motionEffect != null) {
            prevented(id, frame.epoch(), now, motionEffect, "attack-cancelled");
            decoys.arm(id, frame.epoch(), now);
        }
        // Reach takes precedence over critical spoofing, which takes precedence over a precise
        // miss. When no ray test ran, preciseRayHit is absent, and the label is none.
        String attackCheck = exceeded ? "Reach"
                : criticalSignal ? "CriticalSpoof"
                : Boolean.FALSE.equals(evidence.get("preciseRayHit")) ? "HitBox" : "none";
        session.lastAttack = new AttackObservation(targetId, now,
                session.packetSequence.get(), mitigated, attackCheck,
                Boolean.TRUE.equals(evidence.get("preciseRayHit")));
        if (plugin.diagnostics() != null) plugin.diagnostics().observe(id, "attack", mitigated,
            () -> evidence);
    }

    /**
     * Tracks outbound packets that move or push the player, creating a session if needed so that
     * impulses sent before the first frame are kept.
     */
    @Override
    public void onPacketSend(PacketSendEvent event) {
        if (event.isCancelled() || event.getConnectionState() != ConnectionState.PLAY) return;
        UUID id = event.getUser().getUUID();
        if (id == null) return;
        Session s = sessions.computeIfAbsent(id, ignored -> new Session());
        long now = clock.getAsLong();
        try {
            if (event.getPacketType() == PacketType.Play.Server.PLAYER_POSITION_AND_LOOK) {
                // A server teleport expires decoys, because their placement relates to the old
                // position.
                decoys.expire(id);
                WrapperPlayServerPlayerPositionAndLook packet = new WrapperPlayServerPlayerPositionAndLook(event);
                Vec base = s.motion.point();
                if (base == null && s.frame != null) base = s.frame.motion().serverPosition();
                // Relative axes resolve against the motion position or else the frame's server
                // position. Without either, a relative teleport can't be resolved and is ignored.
                // A base of (10,64,10) with relative x=2 and absolute y=70 gives (12,70,z).
                if (base == null && (packet.isRelativeFlag(RelativeFlag.X)
                        || packet.isRelativeFlag(RelativeFlag.Y)
                        || packet.isRelativeFlag(RelativeFlag.Z))) return;
                if (base == null) base = Vec.ZERO;
                Vec destination = new Vec(
                    packet.getX() + (packet.isRelativeFlag(RelativeFlag.X) ? base.x() : 0.0),
                    packet.getY() + (packet.isRelativeFlag(RelativeFlag.Y) ? base.y() : 0.0),
                    packet.getZ() + (packet.isRelativeFlag(RelativeFlag.Z) ? base.z() : 0.0));
                // The teleport is a correction when a correction task is running or the
                // destination matches the model's pending correction target. Only non-corrections
                // reset the timer.
                boolean correction = s.applyingCorrection || s.motion.correctionTarget(destination, now);
                s.motion.authorize(packet.getTeleportId(), destination, now, correction);
                if (!correction) s.timer.clear();
                s.clearCombat();
                s.sequence.clear();
                s.aimAnalysis.clear();
                s.critical.clear();
                s.cadence.clear();
                // Relative yaw and pitch are added to the model's current look before seeding the
                // aim window.
                float serverYaw = packet.getYaw()
                        + (packet.isRelativeFlag(RelativeFlag.YAW) ? s.motion.yaw() : 0.0f);
                float serverPitch = packet.getPitch()
                        + (packet.isRelativeFlag(RelativeFlag.PITCH) ? s.motion.pitch() : 0.0f);
                s.motion.serverLook(serverYaw, serverPitch);
                s.aim.add(serverYaw, serverPitch, now);
                s.rotationObserved = true;
                s.teleportSerial.incrementAndGet();
                if (plugin.diagnostics() != null) plugin.diagnostics().observe(id, "server-teleport", false,
                    () -> Map.of("destination", destination, "teleportId", packet.getTeleportId(),
                    "source", "wire"));
                Vec serverImpulse = new Vec(packet.getDeltaMovement().getX(),
                        packet.getDeltaMovement().getY(), packet.getDeltaMovement().getZ());
                // Teleport delta movement above 0.05 becomes a replacing impulse, so smaller
                // residues grant no grace.
                if (serverImpulse.length() > 0.05) impulse(id, serverImpulse);
            } else if (event.getPacketType() == PacketType.Play.Server.VEHICLE_MOVE) {
                WrapperPlayServerVehicleMove packet = new WrapperPlayServerVehicleMove(event);
                Vector3d point = packet.getPosition();
                Vec destination = new Vec(point.getX(), point.getY(), point.getZ());
                // The teleport serial is bumped only when reconcile reports that the server
                // actually moved the vehicle.
                boolean corrected = s.vehicle.reconcile(destination, now);
                if (corrected) s.teleportSerial.incrementAndGet();
                if (plugin.diagnostics() != null) plugin.diagnostics().observe(id, "vehicle-server-update",
                    false, () -> Map.of("destination", destination, "source", "wire-correction",
                    "teleportPermit", false, "positionChanged", corrected));
            } else if (event.getPacketType() == PacketType.Play.Server.ENTITY_VELOCITY && s.frame != null) {
                WrapperPlayServerEntityVelocity packet = new WrapperPlayServerEntityVelocity(event);
                // Velocity for the player's own entity becomes a replacing impulse. Velocity for
                // the controlled boat feeds the vehicle model instead.
                if (packet.getEntityId() == s.frame.entityId()) {
                    impulse(id, new Vec(packet.getVelocity().getX(), packet.getVelocity().getY(), packet.getVelocity().getZ()));
                }
                if (s.vehicleFrame != null && packet.getEntityId() == s.vehicleFrame.entityId()) {
                    s.vehicle.velocity(new Vec(packet.getVelocity().getX(), packet.getVelocity().getY(), packet.getVelocity().getZ()), now);
                }
            } else if (event.getPacketType() == PacketType.Play.Server.EXPLOSION) {
                Vector3d push = new WrapperPlayServerExplosion(event).getKnockback();
                if (push != null) {
                    Vec velocity = new Vec(push.getX(), push.getY(), push.getZ());
                    // Explosion knockback is additive, so several blasts within one grace window
                    // add up.
                    if (velocity.finite() && velocity.length() > 1.0e-5) {
                        s.force(velocity, now, true);
                        if (plugin.diagnostics() != null) plugin.diagnostics().observe(id, "server-impulse", false,
                            () -> Map.of("velocity", velocity, "additive", true));
                    }
                }
            }
        } catch (RuntimeException | LinkageError error) {
            failures.incrementAndGet();
            if (now - errorNotice > 30_000L) {
                errorNotice = now;
                if (plugin.diagnostics() != null) plugin.diagnostics().event("codec-error", id,
                    Map.of("direction", "outbound", "packetType", event.getPacketType().toString(),
                    "errorClass", error.getClass().getName(), "total", failures.get()));
            }
        }
    }

    /**
     * Package-private hook that delegates to the correction planner for the given check.
     */
    static Vec correctionPoint(String check, MotionModel model, TerrainFrame terrain) {
        return MovementCorrections.plan(check, model, terrain);
    }

    /**
     * Schedules a return of the boat and rider to the vehicle model's last safe point. Requests
     * are spaced at least 750 ms apart, and nothing is scheduled without a verified safe point.
     */
    private void correctVehicle(UUID id, Session session, VehicleFrame vehicle, long now, String check, boolean stable) {
        if (now - session.lastCorrection.get() < 750L || !session.correcting.compareAndSet(false, true)) return;
        session.lastCorrection.set(now);
        Vec safe = session.vehicle.safe();
        long serial = session.teleportSerial.get();
        if (safe == null) {
            session.correcting.set(false);
            if (plugin.diagnostics() != null) plugin.diagnostics().event("vehicle-correction", id,
                Map.of("success", false, "reason", "no-verified-contact"));
            return;
        }
        Bukkit.getScheduler().runTask(plugin.owner(), () -> {
            try {
                Player player = Bukkit.getPlayer(id);
                SafetyRules.Guard guard = plugin.guards().snapshot(id);
                // Everything is checked again on the server thread, because player, guard epoch,
                // world, boat and teleport serial may all have changed since scheduling.
                if (player == null || !player.isOnline() || guard == null || guard.epoch() != vehicle.epoch()
                        || player.hasPermission("invizac.bypass") || player.hasPermission("invizac.vehicle-bypass")
                        || plugin.checks().isFrozen(id) || player.getAllowFlight()
                        || !player.getWorld().getUID().equals(vehicle.world()) || session.teleportSerial.get() != serial) return;
                Entity current = player.getVehicle();
                if (!(current instanceof Boat boat) || boat.getEntityId() != vehicle.entityId()
                        || boat.getPassengers().isEmpty() || !boat.getPassengers().get(0).getUniqueId().equals(id)) return;
                Location destination = new Location(player.getWorld(), safe.x(), safe.y(), safe.z(),
                        boat.getLocation().getYaw(), 0.0f);
                // The rider is placed 0.65 above the safe point, and that spot must be clear
                // before anything moves.
                if (!clearLive(player.getWorld(), safe.add(new Vec(0.0, 0.65, 0.0)))) return;
                boolean sole = boat.getPassengers().size() == 1;
                // The rider is dismounted first. The boat is moved only when the rider was its
                // sole passenger, so other passengers are not teleported.
                if (!boat.removePassenger(player)) return;
                session.applyingCorrection = true;
                boolean moved = sole && boat.teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN);
                boolean playerMoved = player.teleport(destination.clone().add(0.0, 0.65, 0.0),
                        PlayerTeleportEvent.TeleportCause.PLUGIN);
                if (moved) session.vehicle.authorize(safe, clock.getAsLong());
                // Prevention is credited only on stable frames, when the player landed within 0.15
                // of the intended spot.
                if (stable && playerMoved && vec(player.getLocation()).distance(safe.add(new Vec(0.0, 0.65, 0.0))) < 0.15)
                    prevented(id, vehicle.epoch(), now, check, "vehicle-corrected");
                if (plugin.diagnostics() != null) plugin.diagnostics().event("vehicle-correction", id,
                    Map.of("vehicleId", vehicle.entityId(), "destination", safe,
                    "vehicleMoved", moved, "playerReturned", playerMoved, "alone", sole));
            } finally {
                session.applyingCorrection = false;
                session.correcting.set(false);
            }
        });
    }

    /**
     * True when all four corners at ±0.25 around the point sit on source water one layer at
     * floor(y - 0.2), with nothing collidable above. For y=63.1 the water layer is 62. An unloaded
     * chunk or either world height limit gives false.
     */
    static boolean sourceContact(World world, Vec point) {
        int floor = (int) Math.floor(point.y() - 0.2);
        if (floor < world.getMinHeight() || floor + 1 >= world.getMaxHeight()) return false;
        for (double x : new double[]{-0.25, 0.25}) for (double z : new double[]{-0.25, 0.25}) {
            int bx = (int) Math.floor(point.x() + x), bz = (int) Math.floor(point.z() + z);
            if (!world.isChunkLoaded(bx >> 4, bz >> 4)) return false;
            Block block = world.getBlockAt(bx, floor, bz);
            if (!block.isLiquid() || block.getType() != Material.WATER
                    || !(block.getBlockData() instanceof Levelled level) || level.getLevel() != 0) return false;
            if (!world.getBlockAt(bx, floor + 1, bz).getCollisionShape().getBoundingBoxes().isEmpty()) return false;
        }
        return true;
    }

    /**
     * Schedules a teleport of the player to a vetted correction point. Spacing comes from
     * Hardening, and the planned point must survive Hardening.destination before any task is
     * queued.
     */
    private void correct(UUID id, Session s, PlayerFrame frame, long now, String cause, boolean stable) {
        if (now - s.lastCorrection.get() < Hardening.correctionInterval(750L, plugin)
                || !s.correcting.compareAndSet(false, true)) return;
        s.lastCorrection.set(now);
        long serial = s.teleportSerial.get();
        Vec candidate = correctionPoint(cause, s.motion, frame.terrain());
        Vec safe = Hardening.destination(candidate, plugin, id, cause, s.motion, frame.terrain());
        if (safe == null) {
            s.correcting.set(false);
            return;
        }
        Bukkit.getScheduler().runTask(plugin.owner(), () -> {
            try {
                Player player = Bukkit.getPlayer(id);
                SafetyRules.Guard current = plugin.guards().snapshot(id);
                // Mitigation, trust, permission, epoch, frozen state and world are checked again
                // on the server thread, because any of them may have changed since scheduling.
                if (player == null || !player.isOnline() || !mitigate() || !trusted(id, clock.getAsLong())
                        || player.hasPermission("invizac.bypass") || current == null
                        || current.epoch() != frame.epoch() || plugin.checks().isFrozen(id)
                        || !player.getWorld().getUID().equals(frame.world())) return;
                if (s.teleportSerial.get() != serial) return;
                // Legitimate movement sources at run time (flight, gliding, riptide, vehicle,
                // death, live impulse, creative or spectator) cancel the correction.
                if (player.getAllowFlight() || player.isGliding() || player.isRiptiding()
                        || player.isInsideVehicle() || player.isDead() || hasImpulse(id, clock.getAsLong())
                        || player.getGameMode() == GameMode.CREATIVE
                        || player.getGameMode() == GameMode.SPECTATOR) return;
                // Jesus corrections also need the current point to lie on a fluid plane in
                // source-water contact, so they never pull a swimmer or a player who has left the
                // water.
                if ("Jesus".equals(cause) && (player.isSwimming() || player.isInsideVehicle()
                        || s.motion.point() == null || !s.frame.terrain().fluidPlane(s.motion.point())
                        || !sourceContact(player.getWorld(), s.motion.point()))) return;
                PlayerFrame live = s.frame;
                // A newer frame whose server position moved more than 8 blocks from the one that
                // failed means the player has gone elsewhere, so the old correction is dropped.
                if (live != null && live.motion().at() > now
                        && live.motion().serverPosition().distance(frame.motion().serverPosition()) > 8.0) return;
                Location destination = new Location(player.getWorld(), safe.x(), safe.y(), safe.z(),
                        player.getLocation().getYaw(), player.getLocation().getPitch());
                if (!clearLive(player.getWorld(), safe)) return;
                // For short pulls of 2 blocks or less on these causes, the straight path is
                // sampled every 0.125 blocks and must be clear all along. A 1.0-block pull takes 8
                // steps, 9 samples.
                if (Set.of("Jesus", "Fly", "AirJump", "Speed", "NoSlow")
                        .contains(cause) && s.motion.point() != null
                        && s.motion.point().distance(safe) <= 2.0) {
                    Vec from = s.motion.point();
                    Vec delta = safe.subtract(from);
                    int steps = Math.max(1, (int) Math.ceil(delta.length() / 0.125));
                    for (int i = 0; i <= steps; i++) if (!clearLive(player.getWorld(),
                            from.add(delta.multiply((double) i / steps)))) return;
                }
                s.applyingCorrection = true;
                boolean accepted = player.teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN);
                if (stable && accepted && vec(player.getLocation()).distance(safe) < 0.15)
                    prevented(id, frame.epoch(), now, cause, "movement-corrected");
                if (plugin.diagnostics() != null) plugin.diagnostics().event(
                    "movement-correction", id, Map.of("check", cause,
                    "destination", safe, "success", accepted));
            } finally {
                s.applyingCorrection = false;
                s.correcting.set(false);
            }
        });
    }

    /**
     * Tests whether a player body at these feet fits in loaded, collision-free blocks with no lava
     * or fire. Points that are non-finite, below minimum height or whose 1.8-high body exceeds
     * maximum height fail.
     */
    static boolean clearLive(World world, Vec feet) {
        if (feet == null || !feet.finite() || feet.y() < world.getMinHeight()
                || feet.y() + 1.8 > world.getMaxHeight()) return false;
        Box body = MovementCorrections.body(feet);
        for (int x = (int) Math.floor(body.minX()); x <= Math.floor(body.maxX()); x++)
            for (int z = (int) Math.floor(body.minZ()); z <= Math.floor(body.maxZ()); z++) {
                if (!world.isChunkLoaded(x >> 4, z >> 4)) return false;
                for (int y = (int) Math.floor(body.minY()); y <= Math.floor(body.maxY()); y++) {
                Block block = world.getBlockAt(x, y, z);
                if (block.getType() == Material.LAVA || block.getType() == Material.FIRE
                        || block.getType() == Material.SOUL_FIRE) return false;
                for (BoundingBox shape : block.getCollisionShape().getBoundingBoxes()) {
                    if (MovementCorrections.intersects(body, collisionBox(block, shape))) return false;
                }
                }
            }
        return true;
    }

    public PlayerFrame frame(UUID id) {
        Session s = sessions.get(id);
        return s == null ? null : s.frame;
    }

    /**
     * Package-private hook that replaces the session's vehicle frame directly, creating the
     * session when absent.
     */
    void publishVehicle(UUID id, VehicleFrame frame) {
        sessions.computeIfAbsent(id, ignored -> new Session()).vehicleFrame = frame;
    }

    /**
     * Recent looks for a player, with an empty list when no session exists.
     */
    List<AimWindow.Look> looks(UUID id, long now, int ping) {
        Session s = sessions.get(id);
        return s == null ? List.of() : s.aim.recent(now, ping);
    }

    /**
     * Looks up the recorded dig intent for a block, matched to the frame's world and epoch; null
     * without a session.
     */
    DigTracker.Intent dig(UUID id, DigTracker.Key key, PlayerFrame frame, long now) {
        Session s = sessions.get(id);
        return s == null ? null : s.digging.matching(key, frame.world(), frame.epoch(), now);
    }

    /**
     * Counts the distinct blocks recently dug; 0 without a session.
     */
    int digTargets(UUID id, long now) {
        Session s = sessions.get(id);
        return s == null ? 0 : s.digging.distinct(now);
    }

    public EntityHistory history(int id) {
        return entities.get(id);
    }

    public void rejectAction() {
        rejected.incrementAndGet();
    }

    /**
     * Package-private hook that replaces an entity history directly, bypassing capture's size cap
     * and identity checks.
     */
    void publishEntity(int id, EntityHistory history) {
        entities.put(id, history);
    }

    public static Vec vec(Location l) {
        return new Vec(l.getX(), l.getY(), l.getZ());
    }

    public static Box box(BoundingBox b) {
        return new Box(b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ());
    }

    static Box collisionBox(Block block, BoundingBox part) {
        // Parts within the block's local bounds (up to 1.5 high) are offset to world coordinates;
        // anything else is taken as already absolute.
        if (part.getMinX() >= 0 && part.getMinZ() >= 0
                && part.getMaxX() <= 1 && part.getMaxZ() <= 1
                && part.getMinY() >= 0 && part.getMaxY() <= 1.5) {
            // A local part (0,0,0)-(1,0.5,1) of the block at (10,64,-3) becomes
            // (10,64,-3)-(11,64.5,-2).
            return new Box(block.getX() + part.getMinX(), block.getY() + part.getMinY(),
                    block.getZ() + part.getMinZ(), block.getX() + part.getMaxX(),
                    block.getY() + part.getMaxY(), block.getZ() + part.getMaxZ());
        }
        return box(part);
    }

    /** Reads a player attribute by registry key, then by legacy field name, falling back to the default. */
    static double attribute(Player player, String namespaced, String legacyName, double fallback) {
        try {
            Attribute attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft(namespaced));
            if (attribute == null) try {
                attribute = (Attribute) Attribute.class.getField(legacyName).get(null);
            } catch (ReflectiveOperationException ignored) {
            }
            AttributeInstance instance = attribute == null ? null : player.getAttribute(attribute);
            double value = instance == null ? fallback : instance.getValue();
            // Non-finite values fall back. Negative values also fall back, except for gravity,
            // which may be negative.
            return Double.isFinite(value) && (value >= 0.0 || namespaced.equals("gravity")) ? value : fallback;
        } catch (RuntimeException | LinkageError ignored) {
            return fallback;
        }
    }

    /**
     * Decoys are closed while the listener is still registered; the listener is then unregistered,
     * PacketEvents terminated and all sessions and entity histories cleared.
     */
    @Override
    public void close() {
        decoys.close();
        PacketEvents.getAPI().getEventManager().unregisterListener(this);
        PacketEvents.getAPI().terminate();
        sessions.clear();
        entities.clear();
    }
}
