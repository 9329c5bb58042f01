/*
 * Applies server-side hardening on top of an anti-cheat engine. It rate-limits and validates
 * movement and attack packets, and cancels attacks that fail server geometry. It also corrects the
 * client ground flag against collision and restores fall damage the server never applied. One
 * instance per AcContext lives in INSTANCES; every public static entry point looks it up and does
 * nothing when none is installed, so install must run before the others take effect. Per-player
 * State is created lazily by UUID and dropped on reset, reload and close. Packet hooks act
 * immediately, while tick runs probe kicks and fall restoration.
 */
package dev.cydavo.ac;

import dev.cydavo.ac.libs.pe.api.packetevents.event.PacketReceiveEvent;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.ConnectionState;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class Hardening implements Listener {
    /**
     * Holds at most one installed instance per context; install uses putIfAbsent so a second
     * install for the same context is ignored.
     */
    private static final ConcurrentHashMap<AcContext, Hardening> INSTANCES = new ConcurrentHashMap<>();
    /**
     * Caches, per ItemMeta class, the public "hasAttackRange" method, or null when the lookup
     * fails, so reflection runs once per class rather than on every seed call.
     */
    private static final ClassValue<Method> WEAPON_RANGE = new ClassValue<>() {
        protected Method computeValue(Class<?> type) {
            try {
                return NativeCombatRange.publicMethod(type, "hasAttackRange");
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
    };

    /**
     * Per-player mutable data shared between packet threads and the tick loop, hence the
     * concurrent map and volatile fields.
     */
    private static final class State {
        final FallLedger fall = new FallLedger();
        final StrictMovement strict = new StrictMovement();
        /**
         * Sized from the options current when the State is built, so changed attack settings only
         * reach a player once the State is recreated.
         */
        final ActionBudget attacks;
        /**
         * Movement packet budget, built with the same argument order as the attack budget, whose
         * arguments are the configured burst and rate.
         */
        final ActionBudget moves = new ActionBudget(240.0, 120.0);
        /**
         * Last time each notice key fired, used to throttle flags and audits per player and per
         * reason.
         */
        final ConcurrentHashMap<String, Long> notices = new ConcurrentHashMap<>();
        /**
         * Compared by identity in seed and attack to tell whether the current MotionModel instance
         * has already been seeded from the server look.
         */
        volatile MotionModel seededMotion;
        volatile boolean explicitWeaponRange;
        /**
         * Starts at 0.0 until seed sees the first eye height, so the first real height always
         * counts as a change.
         */
        volatile double lastEye;
        volatile double previousEye;
        /**
         * Time of the last eye-height change; attack accepts the previous eye as an extra origin
         * for 150 ms after it.
         */
        volatile long eyeChangeAt;

        State(HardeningOptions options) {
            this.attacks = new ActionBudget(options.attackBurst(), options.attackRate());
        }

        /**
         * Returns true at most once per second per key: the first call for a key wins via
         * putIfAbsent. Later calls win only when 1000 ms have passed and the compare-and-replace
         * succeeds, so concurrent callers cannot both pass. Example: true at 0, false at 500, true
         * at 1200, which stores 1200.
         */
        boolean notice(String key, long now) {
            Long previous = notices.putIfAbsent(key, now);
            if (previous == null) return true;
            return now - previous >= 1000L && notices.replace(key, previous, now);
        }
    }

    private final AcContext plugin;
    private final ConcurrentHashMap<UUID, State> players = new ConcurrentHashMap<>();
    /**
     * Swapped whole by reload; readers take one volatile read per access, so a single check can
     * see old and new options across separate reads.
     */
    private volatile HardeningOptions options;
    private volatile EnforcementOptions enforcement = EnforcementOptions.defaults();
    /**
     * Rear-attack bait probes; hit, tick, request, sweep and expire are driven from attack, tick
     * and the reset paths.
     */
    private final AuraProbe probes;
    /**
     * Replaced by install and reload with a client built from the current enforcement settings;
     * the previous client is closed first.
     */
    private volatile PolicyClient policies;
    /**
     * Monotonic counters reported only by diagnostic; they are never reset, not even by reload.
     */
    private final AtomicLong cancelledHits = new AtomicLong();
    private final AtomicLong groundChanges = new AtomicLong();
    private final AtomicLong restoredFalls = new AtomicLong();
    private final AtomicLong protocolDrops = new AtomicLong();
    private final AtomicLong auraKicks = new AtomicLong();
    private final AtomicLong strictRejects = new AtomicLong();

    /**
     * Starts a policy client from the default enforcement settings; install closes and replaces it
     * once the real settings are read.
     */
    private Hardening(AcContext plugin, HardeningOptions options) {
        this.plugin = plugin;
        this.options = options;
        probes = new AuraProbe(plugin);
        policies = new PolicyClient(plugin, enforcement);
    }

    /**
     * Creates a State from the current options on first use; most packet paths use this, while
     * destination, tick and nativeFall use players.get and never create one.
     */
    private State state(UUID uuid) {
        return players.computeIfAbsent(uuid, ignored -> new State(options));
    }

    /**
     * Loads config.yml and migrates it when hardening.schema is below 2, validating it either way;
     * any failure is rethrown as IllegalStateException, so a bad file stops startup instead of
     * running with partial settings.
     */
    public static void prepare(AcContext plugin) {
        File dedicated = new File(plugin.getDataFolder(), "config.yml");
        try {
            YamlConfiguration config = new YamlConfiguration();
            config.load(dedicated);
            if (config.getInt("hardening.schema", 0) < 2) {
                // The backup is written only once; a later migration run keeps the first copy.
                File backup = new File(plugin.getDataFolder(), "config-before-2.6.0-rc.1.yml");
                if (!backup.exists()) Files.copy(dedicated.toPath(), backup.toPath());
                // Only the old default values are replaced, so a custom value survives; a missing
                // key also reads as the default and is therefore written with the new value.
                if (config.getInt("safety.join-grace-ms", 12000) == 12000) {
                    config.set("safety.join-grace-ms", 0);
                }
                if (config.getInt("safety.teleport-grace-ms", 4000) == 4000) {
                    config.set("safety.teleport-grace-ms", 1000);
                }
                // Adds each missing hardening key with its default and never overwrites one
                // already present.
                for (var entry : Map.ofEntries(
                        Map.entry("enabled", true), Map.entry("combat", true), Map.entry("ground", true),
                        Map.entry("restore-fall-damage", true), Map.entry("protocol", true),
                        Map.entry("reach-tolerance", 0.03), Map.entry("hitbox-padding", 0.035),
                        Map.entry("attack-burst", 40), Map.entry("attack-rate", 40),
                        Map.entry("strict-movement", true), Map.entry("movement-tolerance", 0.06),
                        Map.entry("correction-interval-ms", 150), Map.entry("aura-probe", true),
                        Map.entry("aura-probe-kick", true)).entrySet()) {
                    if (!config.contains("hardening." + entry.getKey())) {
                        config.set("hardening." + entry.getKey(), entry.getValue());
                    }
                }
                for (var entry : Map.of("enabled", false,
                        "endpoint", EnforcementOptions.defaults().endpoint(),
                        "token-env", "INVIZAC_API_TOKEN",
                        "refresh-seconds", 300).entrySet()) {
                    if (!config.contains("api." + entry.getKey())) {
                        config.set("api." + entry.getKey(), entry.getValue());
                    }
                }
                // Validation happens after the schema bump but before saving, so an invalid
                // migrated file is never written to disk.
                config.set("hardening.schema", 2);
                validateOptions(config);
                config.save(dedicated);
            } else {
                validateOptions(config);
            }
        } catch (Exception e) {
            throw new IllegalStateException("CydavoAC cannot safely load/migrate configuration", e);
        }
    }

    /**
     * Reads both option sets, builds the instance and registers it as a Bukkit listener only if no
     * instance already exists for this context. It then creates State for players already online
     * and starts the policy client.
     */
    public static void install(AcContext plugin) {
        try {
            YamlConfiguration config = new YamlConfiguration();
            config.load(new File(plugin.getDataFolder(), "config.yml"));
            Hardening created = new Hardening(plugin, HardeningOptions.read(config));
            created.enforcement = EnforcementOptions.read(config);
            created.policies.close();
            created.policies = new PolicyClient(plugin, created.enforcement);
            // When another instance is already installed this one is discarded without being
            // registered or started.
            Hardening previous = INSTANCES.putIfAbsent(plugin, created);
            if (previous != null) return;
            Bukkit.getPluginManager().registerEvents(created, plugin.owner());
            // Players who were online before install get State now, because tick skips players
            // without one.
            for (Player player : Bukkit.getOnlinePlayers()) created.state(player.getUniqueId());
            plugin.engine().tick(Clock.now());
            created.policies.start();
            plugin.getLogger().info("CydavoAC 2.6.0-rc.1: strict movement, rear PLAYER probes, geometry and fall reconciliation active.");
        } catch (Exception e) {
            throw new IllegalStateException("CydavoAC hardening startup failed", e);
        }
    }

    /**
     * Rereads options and enforcement and restarts the policy client. Every probe is expired and
     * all State is dropped, so budgets and ledgers rebuild with the new options on next use.
     */
    public static void reload(AcContext plugin) {
        Hardening active = INSTANCES.get(plugin);
        if (active == null) return;
        try {
            YamlConfiguration config = new YamlConfiguration();
            config.load(new File(plugin.getDataFolder(), "config.yml"));
            active.options = HardeningOptions.read(config);
            active.enforcement = EnforcementOptions.read(config);
            active.policies.close();
            active.policies = new PolicyClient(plugin, active.enforcement);
            active.policies.start();
            active.players.keySet().forEach(active.probes::expire);
            active.players.clear();
        } catch (Exception e) {
            throw new IllegalStateException("Invalid CydavoAC hardening options", e);
        }
    }

    /**
     * Parses both option sets only so that any exception from either parse reaches the caller; the
     * parsed values are discarded.
     */
    public static void validateOptions(YamlConfiguration config) {
        HardeningOptions.read(config);
        EnforcementOptions.read(config);
    }

    /**
     * Removing the instance first turns every static entry point into a no-op before its resources
     * are closed.
     */
    public static void close(AcContext plugin) {
        Hardening active = INSTANCES.remove(plugin);
        if (active != null) {
            active.policies.close();
            active.probes.close();
            active.players.clear();
        }
    }

    /**
     * Drops one player's State and probes; the next packet path that calls state recreates a fresh
     * State.
     */
    public static void reset(AcContext plugin, UUID uuid) {
        Hardening active = INSTANCES.get(plugin);
        if (active != null) {
            active.players.remove(uuid);
            active.probes.expire(uuid);
        }
    }

    public static void resetAll(AcContext plugin) {
        Hardening active = INSTANCES.get(plugin);
        if (active != null) {
            active.players.keySet().forEach(active.probes::expire);
            active.players.clear();
        }
    }

    /**
     * Unlike state, always replaces any existing State, so a rejoining player starts with full
     * budgets and an empty ledger.
     */
    public static void join(AcContext plugin, Player player) {
        Hardening active = INSTANCES.get(plugin);
        if (active == null) return;
        active.players.put(player.getUniqueId(), new State(active.options));
        active.probes.expire(player.getUniqueId());
        plugin.engine().tick(Clock.now());
    }

    /**
     * Refreshes per-player data from the live Bukkit player. A new MotionModel instance gets the
     * server yaw and pitch and a fresh fall ledger. Eye-height changes above 0.01 are recorded
     * with a timestamp. Whether the main-hand item declares its own attack range is also stored.
     */
    public static void seed(AcContext plugin, UUID uuid, MotionModel motion) {
        Hardening active = INSTANCES.get(plugin);
        if (active == null) return;
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) return;
        State state = active.state(uuid);
        if (state.seededMotion != motion) {
            Location location = player.getLocation();
            motion.serverLook(location.getYaw(), location.getPitch());
            state.seededMotion = motion;
            state.fall.reset();
        }
        double eye = player.getEyeHeight();
        // Example: lastEye 1.62 and new eye 1.27 differ by 0.35, so previousEye becomes 1.62 and
        // lastEye 1.27; a change of 0.005 is ignored.
        if (Math.abs(eye - state.lastEye) > 0.01) {
            state.previousEye = state.lastEye;
            state.lastEye = eye;
            state.eyeChangeAt = Clock.now();
        }
        try {
            ItemStack item = player.getInventory().getItemInMainHand();
            ItemMeta meta = item == null || !item.hasItemMeta() ? null : item.getItemMeta();
            Method method = meta == null ? null : WEAPON_RANGE.get(meta.getClass());
            // Only an explicit Boolean.TRUE counts; a null method, a false result or a non-Boolean
            // result all leave the flag false.
            state.explicitWeaponRange = method != null && Boolean.TRUE.equals(method.invoke(meta));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any failure treats the weapon as having its own range, which keeps the frame's ray
            // padding in padding.
            state.explicitWeaponRange = true;
        }
    }

    /**
     * Screens PLAY-state movement packets for invalid position, invalid rotation and flooding.
     * When the engine mitigates, an offending packet is cancelled and counted, and the player is
     * flagged at most once per second per reason.
     */
    public static void receive(AcContext plugin, PacketReceiveEvent event) {
        Hardening active = INSTANCES.get(plugin);
        if (active == null || !active.options.enabled() || !active.options.protocol()
                || event.isCancelled() || event.getConnectionState() != ConnectionState.PLAY
                || event.getUser() == null) {
            return;
        }
        UUID uuid = event.getUser().getUUID();
        if (uuid == null || !WrapperPlayClientPlayerFlying.isFlying(event.getPacketType())) return;
        State state = active.state(uuid);
        long now = Clock.now();
        try {
            WrapperPlayClientPlayerFlying packet = new WrapperPlayClientPlayerFlying(event);
            String reason = null;
            if (packet.hasPositionChanged()) {
                dev.cydavo.ac.libs.pe.api.packetevents.protocol.world.Location location = packet.getLocation();
                if (!CombatValidator.validPosition(new Vec(location.getX(), location.getY(), location.getZ()))) {
                    reason = "InvalidPosition";
                }
            }
            // A later check overwrites an earlier reason, so flooding takes precedence over
            // rotation, and rotation over position, in the reported reason.
            if (packet.hasRotationChanged() && !CombatValidator.validRotation(
                    packet.getLocation().getYaw(), packet.getLocation().getPitch())) {
                reason = "InvalidRotation";
            }
            // The budget is charged for every movement packet, including ones already found
            // invalid.
            if (!state.moves.allow(now)) reason = "BadPacketsMovementFlood";
            // Without mitigation nothing is cancelled, counted or flagged here.
            if (reason != null && plugin.engine().mitigate()) {
                event.setCancelled(true);
                plugin.engine().rejectAction();
                active.protocolDrops.incrementAndGet();
                if (state.notice(reason, now)) {
                    plugin.engine().flag(uuid, reason,
                            "invalid or excessive movement packet", true);
                }
            }
        } catch (RuntimeException e) {
            if (plugin.engine().mitigate()) {
                event.setCancelled(true);
                active.protocolDrops.incrementAndGet();
            }
            if (state.notice("parse-error", now)) {
                plugin.audit("hardening-packet-error", Map.of("error", e.getClass().getSimpleName()));
            }
        }
    }

    /**
     * Gates every enforcement decision on a fresh guard sample and a healthy server. The guard
     * must be online, not exempt, frozen or bedrock, sampled within 750 ms and share the frame's
     * epoch. Example: guard sampled at 1000 and checked at 1800 is 800 ms old, so the player is
     * not usable.
     */
    private boolean usable(UUID uuid, PlayerFrame frame, long now) {
        SafetyRules.Guard guard = plugin.guards().snapshot(uuid);
        if (guard == null || !guard.online() || guard.exempt() || guard.frozen() || guard.bedrock()
                || now - guard.sampledAt() > 750L || frame == null || guard.epoch() != frame.epoch()
                || now - frame.motion().at() > 200L || frame.motion().privileged()) return false;
        // All server and connection limits come from the safety settings; a missing health
        // snapshot makes the player unusable.
        SafetyRules.Health health = plugin.health().snapshot();
        return health != null
                && now >= health.graceUntil()
                && health.tps() >= plugin.settings().safety().minTps()
                && health.tickMs() <= plugin.settings().safety().maxTickMs()
                && guard.pingMs() <= plugin.settings().safety().maxPingMs()
                && guard.jitterMs() <= plugin.settings().safety().maxJitterMs();
    }

    /**
     * Screens one attack packet and returns true when it was cancelled. Checks run in order: bait
     * probe hit, attack budget, self-attack, target history, world, then ray geometry for reach
     * and hitbox. The probe check runs before the actionable gate so bait hits are cancelled even
     * when the other checks would be skipped.
     */
    public static boolean attack(IndependentEngine engine, AcContext plugin, PacketReceiveEvent event,
            UUID uuid, MotionModel motion, boolean rotationObserved, PlayerFrame frame,
            int targetId, long now) {
        Hardening active = INSTANCES.get(plugin);
        if (active == null || event.isCancelled()) return false;
        boolean actionable = active.options.enabled() && active.options.combat()
                && engine.mitigate() && active.usable(uuid, frame, now);
        if (active.probes.hit(uuid, targetId, now, frame, motion, actionable,
                recentTurn(engine, uuid, motion, now))) {
            event.setCancelled(true);
            engine.rejectAction();
            return true;
        }
        // Every later check needs mitigation, combat enabled and a usable player.
        if (!actionable) return false;
        State state = active.state(uuid);
        // Budget, self and world rejects carry an UNKNOWN result with no samples and pass
        // possibleHit false, so no prevented record is written.
        if (!state.attacks.allow(now)) {
            return active.reject(engine, event, uuid, frame, targetId, now,
                    "BadPacketsAttackFlood", new CombatValidator.Result(
                            CombatValidator.Outcome.UNKNOWN, 0.0, 0.0, 0), false);
        }
        if (targetId == frame.entityId()) return active.reject(engine, event, uuid, frame,
                targetId, now, "InvalidAttackSelf",
                new CombatValidator.Result(CombatValidator.Outcome.UNKNOWN, 0.0, 0.0, 0), false);
        EntityHistory target = engine.history(targetId);
        // Unknown or non-attackable targets are let through rather than rejected.
        if (target == null || !target.attackable()) return false;
        if (!target.world().equals(frame.world())) {
            return active.reject(engine, event, uuid, frame, targetId, now,
                    "InvalidAttackWorld", new CombatValidator.Result(
                            CombatValidator.Outcome.UNKNOWN, 0.0, 0.0, 0), false);
        }
        // Probes are requested only for attacks that passed the cheap checks and target a real
        // entity in the same world.
        if (active.enforcement.probes()) active.probes.request(uuid, frame.epoch(), now);
        // Geometry is skipped while the weapon is unusual or the position may be stale after a
        // teleport or correction.
        if (frame.unusualWeapon() || motion.recentTeleport(now) || engine.correcting(uuid)) return false;
        Vec point = motion.point();
        if (point == null || !point.finite()) return false;
        List<Vec> eyes = new ArrayList<>();
        eyes.add(point.add(new Vec(0.0, frame.eyeHeight(), 0.0)));
        // The previousEye > 0.1 test excludes the initial 0.0 value, so a first change never adds
        // an origin at the feet.
        if (now - state.eyeChangeAt <= 150L && state.previousEye > 0.1) {
            eyes.add(point.add(new Vec(0.0, state.previousEye, 0.0)));
        }
        List<Vec> looks = new ArrayList<>();
        // The current look is trusted only if a rotation was observed or this motion was seeded
        // from the server look.
        if (rotationObserved || state.seededMotion == motion) looks.add(Vec.look(motion.yaw(), motion.pitch()));
        List<AimWindow.Look> snapshot = engine.looks(uuid, now, 0);
        // The second-to-last sampled look, when at most 75 ms old, is also tried, covering an
        // attack sent just after a turn.
        if (snapshot.size() >= 2) {
            AimWindow.Look previousLook = snapshot.get(snapshot.size() - 2);
            if (now - previousLook.at() <= 75L) looks.add(Vec.look(previousLook.yaw(), previousLook.pitch()));
        }
        double padding = active.padding(engine, uuid, frame);
        // Example: entity reach 3.0 plus tolerance 0.03 gives 3.03.
        double reach = frame.entityReach() + active.reachTolerance();
        CombatValidator.Result result = CombatValidator.validate(
                eyes, looks, target, now, frame.motion().ping(), reach, padding);
        // Only REACH and HITBOX outcomes reject, and each only when its check is enabled in the
        // engine settings; any other outcome lets the attack through.
        if (result.outcome() == CombatValidator.Outcome.REACH
                && plugin.settings().engine().reach()) {
            return active.reject(engine, event, uuid, frame, targetId, now, "Reach", result, true);
        }
        if (result.outcome() == CombatValidator.Outcome.HITBOX
                && plugin.settings().engine().hitboxes()) {
            return active.reject(engine, event, uuid, frame, targetId, now, "HitBox", result, true);
        }
        return false;
    }

    /**
     * Reports a sharp turn when the motion is unknown or any sampled look in the last 150 ms
     * differs in yaw by more than 45 degrees. IEEEremainder wraps the difference into -180..180.
     * Example: look 350 and motion 10 give 340, which wraps to -20, so it is not a turn.
     */
    private static boolean recentTurn(IndependentEngine engine, UUID uuid, MotionModel motion, long now) {
        if (motion == null) return true;
        for (AimWindow.Look look : engine.looks(uuid, now, 0)) {
            if (now - look.at() <= 150L && Math.abs(Math.IEEEremainder(
                    look.yaw() - motion.yaw(), 360.0)) > 45.0) return true;
        }
        return false;
    }

    /**
     * A remote policy can only tighten the local tolerance. Example: local 0.03 with remote 0.02
     * gives 0.02, while remote 0.05 still gives 0.03; with no policy the local value is used.
     */
    private double reachTolerance() {
        PolicyClient.Rules rules = policies.current();
        return rules == null ? options.reachTolerance() : Math.min(options.reachTolerance(), rules.reachTolerance());
    }

    private double hitboxPadding() {
        PolicyClient.Rules rules = policies.current();
        return rules == null ? options.hitboxPadding() : Math.min(options.hitboxPadding(), rules.hitboxPadding());
    }

    private double movementTolerance() {
        PolicyClient.Rules rules = policies.current();
        return rules == null ? enforcement.movementTolerance()
                : Math.min(enforcement.movementTolerance(), rules.movementTolerance());
    }

    /**
     * Wraps the engine's own movement check with a strict accepted-position envelope. A strict
     * rejection returns before motion.movement runs, so the model never accepts that move. When
     * strict mode does not apply, the envelope is reset so a stale baseline is never compared
     * later.
     */
    public static MotionModel.Decision movement(MotionModel motion, MotionModel.Move move,
            MotionModel.Context vanilla, long now, boolean trustworthy, boolean checkDynamics,
            boolean fly, TerrainFrame terrain, boolean airJump, boolean jesus,
            AcContext plugin, UUID uuid) {
        Hardening active = INSTANCES.get(plugin);
        Vec before = motion.point();
        // Strict mode needs an installed instance, so state is non-null whenever strict is true.
        boolean strict = active != null && active.options.enabled() && active.enforcement.movement()
                && checkDynamics && trustworthy && plugin.engine().mitigate()
                && active.usable(uuid, plugin.engine().frame(uuid), now)
                && !motion.recentTeleport(now)
                && !plugin.engine().correcting(uuid) && !plugin.engine().hasEnvironmentGrace(uuid, now);
        State state = active == null ? null : active.state(uuid);
        if (strict && move.position()) {
            String strictReason = state.strict.evaluate(before, move.point(), vanilla,
                    terrain, now, fly, airJump, jesus, active.movementTolerance());
            if (strictReason != null) {
                active.strictRejects.incrementAndGet();
                return MotionModel.Decision.reject(strictReason, "strict accepted-position envelope");
            }
        } else if (state != null && !strict) {
            state.strict.reset();
        }
        MotionModel.Decision decision = motion.movement(move, vanilla, now, trustworthy, checkDynamics,
                fly, terrain, airJump, jesus);
        // The envelope advances only on position moves the engine accepted with no check, keeping
        // it tied to positions the server accepted.
        if (strict && move.position() && decision.check() == null) {
            state.strict.accept(before, move.point(), vanilla, terrain, now);
        }
        return decision;
    }

    /**
     * Uses the configured correction interval only while hardening and movement enforcement are
     * on; otherwise keeps the caller's value.
     */
    public static long correctionInterval(long vanilla, AcContext plugin) {
        Hardening active = INSTANCES.get(plugin);
        return active == null || !active.options.enabled() || !active.enforcement.movement()
                ? vanilla : active.enforcement.correctionIntervalMs();
    }

    /**
     * Plans the correction target from the strict envelope's last ground point; players.get avoids
     * creating State, and a missing one passes null.
     */
    public static Vec destination(Vec vanilla, AcContext plugin, UUID uuid, String corrective,
            MotionModel motion, TerrainFrame terrain) {
        Hardening active = INSTANCES.get(plugin);
        if (active == null || !active.options.enabled() || !active.enforcement.movement()) return vanilla;
        State state = active.players.get(uuid);
        return StrictCorrections.plan(corrective, motion, terrain, state == null ? null : state.strict.lastGround());
    }

    /**
     * Cancels the attack and always returns true; the flag, with its attributes, is throttled per
     * check to once per second. Non-finite distances are left out, and a prevented record is added
     * only for geometry rejects.
     */
    private boolean reject(IndependentEngine engine, PacketReceiveEvent event, UUID uuid,
            PlayerFrame frame, int targetId, long now, String check,
            CombatValidator.Result result, boolean possibleHit) {
        event.setCancelled(true);
        engine.rejectAction();
        cancelledHits.incrementAndGet();
        if (state(uuid).notice(check, now)) {
            Map<String, Object> attrs = new LinkedHashMap<>();
            attrs.put("targetEntityId", targetId);
            attrs.put("cancelled", true);
            attrs.put("stage", "immediate");
            attrs.put("samples", result.samples());
            if (Double.isFinite(result.pointDistance())) attrs.put("pointDistance", result.pointDistance());
            if (Double.isFinite(result.rayDistance())) attrs.put("rayDistance", result.rayDistance());
            attrs.put("reach", frame.entityReach());
            // Padding is recomputed here, so it reflects the held item and policy at flag time.
            attrs.put("padding", padding(engine, uuid, frame));
            engine.flag(uuid, check, "server geometry rejected attack", !possibleHit, attrs);
            if (possibleHit) engine.prevented(uuid, frame.epoch(), now, check, "confirmed attack cancelled");
        }
        return true;
    }

    /**
     * Reconciles the client onGround bit with server collision for movement packets and feeds the
     * fall ledger. Any condition that makes the geometry unreliable resets the ledger instead, so
     * a later landing is measured only from a clean sample.
     */
    public static void ground(IndependentEngine engine, AcContext plugin, PacketReceiveEvent event,
            UUID uuid, WrapperPlayClientPlayerFlying wrapper, Vec previous, Vec current, PlayerFrame frame,
            long now) {
        Hardening active = INSTANCES.get(plugin);
        if (active == null || !active.options.enabled() || !active.options.ground()
                || event.isCancelled() || !plugin.settings().engine().noFall()) return;
        State state = active.state(uuid);
        TerrainFrame terrain = frame.terrain();
        if (!active.usable(uuid, frame, now) || terrain == null || !terrain.known()
                || current == null || !terrain.covers(current) || terrain.exempt()
                || terrain.immersed(current) || frame.motion().special()
                || frame.motion().impulseUntil() > now
                || motionTeleport(engine, uuid, now)) {
            state.fall.reset();
            return;
        }
        boolean supported = frame.supported(current);
        // Rotation-only packets still get ground reconciliation but do not add ledger points.
        if (wrapper.hasPositionChanged()) state.fall.accept(current, supported, now);
        // Counts as settled when there is no previous point or the height changed by at most
        // 0.001.
        boolean descending = previous == null || Math.abs(current.y() - previous.y()) <= 0.001;
        boolean desiredGround = supported && descending;
        // Example: supported with y 64.0 both times and the client sending false sets it to true.
        // Supported but rising from 64.0 to 64.4 while the client sends true changes nothing,
        // since neither clause holds.
        if ((!supported && wrapper.isOnGround()) || (desiredGround && !wrapper.isOnGround())) {
            if (engine.mitigate()) {
                wrapper.setOnGround(desiredGround);
                // The wrapper was modified in place, so PacketEvents must re-encode the packet for
                // the change to reach the server.
                event.markForReEncode(true);
                active.groundChanges.incrementAndGet();
                if (state.notice("GroundSpoof", now)) {
                    engine.flag(uuid, "GroundSpoof", "ground bit reconciled with server collision geometry", true, Map.of(
                            "sanitized", true,
                            "onGround", desiredGround,
                            "fallDistance", state.fall.distance()));
                }
            }
        }
    }

    /**
     * Treats an in-progress engine correction as teleport-like motion; the time argument does not
     * affect the result.
     */
    private static boolean motionTeleport(IndependentEngine engine, UUID uuid, long now) {
        return engine.correcting(uuid);
    }

    /**
     * Returns the larger of the hitbox padding and the ray padding. Example: ray padding 0.13 on a
     * modern client without an explicit weapon range becomes 0.0, so the result is the hitbox
     * padding, e.g. 0.035; a legacy client keeps 0.13.
     */
    private double padding(IndependentEngine engine, UUID uuid, PlayerFrame frame) {
        String client = engine.client(uuid);
        boolean legacyClient = client != null && (client.startsWith("V_1_7") || client.startsWith("V_1_8"));
        State state = players.get(uuid);
        // The default 0.13 ray padding is dropped for modern clients unless the held item declares its own range
        double rayPadding = Math.abs(frame.rayPadding() - 0.13) < 1.0e-8 && !legacyClient
                && (state == null || !state.explicitWeaponRange) ? 0.0 : frame.rayPadding();
        return Math.max(hitboxPadding(), rayPadding);
    }

    /**
     * Runs once per tick over online players that have State. It first drives bait probes and may
     * kick. It then reconciles fall distance and restores fall damage that no native fall event
     * applied.
     */
    public static void tick(AcContext plugin, long now) {
        Hardening active = INSTANCES.get(plugin);
        if (active == null) return;
        active.probes.sweep(now);
        for (Player player : Bukkit.getOnlinePlayers()) {
            State state = active.players.get(player.getUniqueId());
            if (state == null) continue;
            PlayerFrame frame = plugin.engine().frame(player.getUniqueId());
            boolean actionable = active.options.enabled() && active.options.combat()
                    && plugin.engine().mitigate()
                    && active.usable(player.getUniqueId(), frame, now) && !plugin.engine().correcting(player.getUniqueId());
            // A probe tick reporting a confirmed hit kicks only when probe kicks are enabled and
            // the player is actionable; the rest of the loop is skipped for that player.
            if (active.probes.tick(player, frame, now, active.enforcement.probes(), actionable)
                    && active.enforcement.probeKicks() && actionable) {
                plugin.risk().privateKicks().issue(player.getUniqueId(), frame.epoch(), now);
                plugin.audit("aura-probe-kick", Map.of("uuid", player.getUniqueId(),
                        "check", "KillAura", "hits", 2,
                        "reason", "two distinct rear attacks on invisible packet-only PLAYER"));
                player.kickPlayer("§cCydavoAC\n§fKillAura: два подтверждённых удара по проверочной приманке.");
                active.auraKicks.incrementAndGet();
                continue;
            }
            if (!active.options.enabled() || !active.options.ground() || !plugin.settings().engine().noFall()) {
                state.fall.reset();
                continue;
            }
            // Conditions that legitimately change falling, or make the sample unreliable, clear
            // the ledger so no damage is restored from it.
            if (!active.usable(player.getUniqueId(), frame, now)
                    || frame.motion().special() || frame.motion().impulseUntil() > now
                    || player.isDead() || !player.isOnline() || hazardous(player)
                    || motionTeleport(plugin.engine(), player.getUniqueId(), now)) {
                state.fall.reset();
                continue;
            }
            Vec nowPoint = IndependentEngine.vec(player.getLocation());
            Vec ledger = state.fall.point();
            // A ledger older than 500 ms, or more than 1.25 blocks from the server position, is
            // skipped but kept rather than reset.
            if (ledger == null || now - state.fall.lastAt() > 500L || nowPoint.distance(ledger) > 1.25) {
                continue;
            }
            FallLedger.Landing landing = state.fall.poll(now);
            // Raises the server fall distance while airborne when the ledger exceeds it by more
            // than 0.05, capped at 256.
            if (plugin.engine().mitigate() && !frame.supported(nowPoint)
                    && state.fall.distance() > player.getFallDistance() + 0.05) {
                player.setFallDistance((float) Math.min(256.0, state.fall.distance()));
            }
            // Damage is restored only for a landing with no native fall event, close to the
            // landing point (0.65), on support, with restore enabled and the player not
            // invulnerable and trusted.
            if (landing == null || landing.nativeEvent() || !active.options.restore()
                    || !plugin.engine().mitigate() || !frame.supported(nowPoint)
                    || nowPoint.distance(landing.point()) > 0.65
                    || player.isInvulnerable() || !trusted(plugin, player.getUniqueId(), now)) continue;
            double safeFall = IndependentEngine.attribute(player,
                    "safe_fall_distance", "SAFE_FALL_DISTANCE", 3.0);
            double multiplier = IndependentEngine.attribute(player,
                    "fall_damage_multiplier", "FALL_DAMAGE_MULTIPLIER", 1.0);
            PotionEffect jump = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
            // Jump Boost raises the safe distance by amplifier + 1.
            if (jump != null) safeFall += jump.getAmplifier() + 1;
            // Example: distance 10, safe fall 3 and multiplier 1 give ceil(6.92) = 7; with Jump
            // Boost amplifier 1 the safe fall is 5, giving ceil(4.92) = 5.
            double damage = Math.ceil((landing.distance() - safeFall - 0.08) * multiplier);
            if (damage <= 0.0 || !Double.isFinite(damage)) continue;
            // Uses the server FALL damage source so the normal damage pipeline, including armor
            // and effects, applies.
            player.damage(damage, DamageSource.builder(DamageType.FALL).build());
            active.restoredFalls.incrementAndGet();
            plugin.engine().flag(player.getUniqueId(), "GroundSpoofRestore",
                    "missing native fall event restored through the server FALL damage source", true, Map.of(
                            "fallDistance", landing.distance(), "damageRequested", damage));
        }
    }

    /**
     * Trusted means the safety rules return no blocking reason for the current guard, health and
     * settings.
     */
    private static boolean trusted(AcContext plugin, UUID uuid, long now) {
        return SafetyRules.reason(now, plugin.guards().snapshot(uuid),
                plugin.health().snapshot(), plugin.settings().safety()) == null;
    }

    /**
     * Flags effects and blocks that change or cancel falling: Slow Falling, Levitation, or a
     * listed block at feet level, one below or one above. Matching is by material name, with
     * partial matches for families such as slime, honey, vines and beds.
     */
    private static boolean hazardous(Player player) {
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.hasPotionEffect(PotionEffectType.LEVITATION)) return true;
        Location location = player.getLocation();
        int x = (int) Math.floor(location.getX());
        int y = (int) Math.floor(location.getY());
        int z = (int) Math.floor(location.getZ());
        for (int dy = -1; dy <= 1; dy++) {
            String material = location.getWorld().getBlockAt(x, y + dy, z).getType().name();
            if (material.equals("WATER") || material.equals("LAVA") || material.equals("BUBBLE_COLUMN")
                    || material.contains("SLIME") || material.contains("HONEY") || material.endsWith("_BED")
                    || material.equals("HAY_BLOCK") || material.equals("COBWEB")
                    || material.equals("POWDER_SNOW") || material.equals("LADDER") || material.contains("VINE")
                    || material.equals("SCAFFOLDING")) return true;
        }
        return false;
    }

    /**
     * MONITOR priority with ignoreCancelled false records every fall damage event, even cancelled
     * ones, so tick does not restore damage for a landing the server already handled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void nativeFall(EntityDamageEvent event) {
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL
                || !(event.getEntity() instanceof Player player)) return;
        State state = players.get(player.getUniqueId());
        if (state != null) state.fall.nativeEvent(Clock.now());
    }

    /**
     * Returns base unchanged when no instance is installed; otherwise copies it in order and adds
     * a "hardening" entry with counters, the player's ledger distance (0.0 without State) and the
     * policy status.
     */
    public static Map<String, Object> diagnostic(Map<String, Object> base, AcContext plugin, UUID uuid) {
        Hardening active = INSTANCES.get(plugin);
        if (active == null) return base;
        Map<String, Object> merged = new LinkedHashMap<>(base);
        State state = active.players.get(uuid);
        merged.put("hardening", Map.of(
                "version", AuditJournal.VERSION,
                "enabled", active.options.enabled(),
                "cancelledHits", active.cancelledHits.get(),
                "groundCorrections", active.groundChanges.get(),
                "restoredFalls", active.restoredFalls.get(),
                "protocolDrops", active.protocolDrops.get(),
                "fallDistance", state == null ? 0.0 : state.fall.distance(),
                "strictRejects", active.strictRejects.get(),
                "auraKicks", active.auraKicks.get(),
                "api", active.policies.status()));
        return merged;
    }
}
