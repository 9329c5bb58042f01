/*
 * Bukkit plugin entry point that builds the anti-cheat services, feeds them server events and
 * drives them from one repeating task. Packet transport is loaded in onLoad. Any failure there is
 * held until onEnable, which creates settings, services, listeners and both commands, enrols
 * players already online and starts the scheduler. Event handlers turn teleports, world changes,
 * respawns, velocity and game-mode changes into engine authorizations, transitions and guard grace
 * periods. The class also acts as the shared context: it hands its services to other components
 * and sends audit events to the evidence log and diagnostics.
 */
package dev.cydavo.ac;

import dev.cydavo.ac.libs.pe.api.packetevents.PacketEvents;
import dev.cydavo.ac.libs.pe.impl.packetevents.factory.spigot.SpigotPacketEventsBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class CydavoAC extends JavaPlugin implements Listener, AcContext {
    /**
     * Volatile because apply swaps the whole object, so threads reading settings() see the new
     * instance without locking.
     */
    private volatile Settings settings;
    private TickHealth health;
    private GuardManager guards;
    private RiskEngine risk;
    private ICheckService checks;
    private IndependentEngine engine;
    private WorldChecks worldChecks;
    private OcclusionChecks occlusion;
    /**
     * Set only when onLoad fails; onEnable rethrows it so the plugin disables itself instead of
     * running without packet transport.
     */
    private Throwable transportFailure;
    private StaffAlerts alerts;
    private EvidenceLog evidenceLog;
    private DiagnosticAudit diagnostics;
    private CombatHeuristics combat;

    @Override public void onLoad() {
        try {
            // Builds and loads the embedded PacketEvents API, turning off bStats, update checks
            // and both kick-on-error behaviours before load so the library itself never kicks
            // players.
            PacketEvents.setAPI(SpigotPacketEventsBuilder.build(this));
            PacketEvents.getAPI().getSettings()
                .bStats(false).checkForUpdates(false)
                .kickOnPacketException(false).kickIfTerminated(false);
            PacketEvents.getAPI().load();
        } catch (RuntimeException | LinkageError exception) {
            transportFailure = exception;
            getLogger().log(Level.SEVERE, "CydavoAC packet transport failed during load", exception);
        }
    }

    @Override public void onEnable() {
        try {
            if (transportFailure != null) throw new IllegalStateException(
                "Packet transport could not load", transportFailure);
            // saveDefaultConfig writes config.yml only when it is absent, so Settings.load always
            // has a file to read.
            saveDefaultConfig(); Hardening.prepare(this);
            settings = Settings.load(new File(getDataFolder(), "config.yml"));
            health = new TickHealth(); guards = new GuardManager(this);
            risk = new RiskEngine(this); checks = new ICheckService(this);
            engine = new IndependentEngine(this); alerts = new StaffAlerts(this);
            // The evidence log is optional: if it cannot be created, evidenceLog stays null and
            // audit and onDisable skip it.
            try { evidenceLog = new EvidenceLog(
                getDataFolder().toPath().resolve("logs"),
                settings.retentionDays(), getLogger()); }
            catch (IOException exception) { getLogger().warning(
                "Журнал нарушений недоступен: "
                    + exception.getClass().getSimpleName() +
                    ". Античит продолжает работу."); }
            // Same optional pattern as the evidence log; every later use of diagnostics checks for
            // null.
            try { diagnostics = new DiagnosticAudit(this); }
            catch (IOException exception) { getLogger().warning(
                "Подробный аудит недоступен: "
                    + exception.getClass().getSimpleName() +
                    ". Античит продолжает работу."); }
            // Registered after risk and engine exist, so a guard reset for a player also clears
            // that player's risk and engine state.
            guards.onReset(uuid -> {
                risk.reset(uuid); engine.reset(uuid);
            });
            combat = new CombatHeuristics(this);
            worldChecks = new WorldChecks(this);
            occlusion = new OcclusionChecks(this);
            var plugins = Bukkit.getPluginManager();
            plugins.registerEvents(this, this);
            plugins.registerEvents(new PrivateKickListener(this), this);
            plugins.registerEvents(new ICheckListener(this), this);
            plugins.registerEvents(combat, this);
            plugins.registerEvents(worldChecks, this);
            plugins.registerEvents(occlusion, this);
            plugins.registerEvents(new OreAlerts(this), this);
            new PrivateChatBridge(this).register();
            var commands = new CydavoCommands(this);
            // Both command names share one executor and tab completer; requireNonNull fails fast
            // when the plugin description lacks a name, and the outer catch then disables the
            // plugin.
            for (var name : new String[]{"invizac", "icheck"}) {
                var command = Objects.requireNonNull(
                    getCommand(name), "Missing command: " + name);
                command.setExecutor(commands); command.setTabCompleter(commands);
            }
            // Players already online get no join event, so they are enrolled here.
            Bukkit.getOnlinePlayers().forEach(guards::join);
            // One tick before start gives the engine a baseline that includes the players just
            // enrolled.
            engine.tick(Clock.now()); engine.start();
            // Sync task every server tick, first run after one tick. The counter splits the work:
            // health and risk drain run every tick, the engine every 2, guard refresh every 5,
            // world checks every 10, check and diagnostic pulses every 20. Tick 10, for example,
            // runs the engine, guards and world checks but not the pulses.
            Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
                // Touched only by this main-thread task, so it needs no synchronization.
                private int ticks;
                @Override public void run() {
                    long now = Clock.now();
                    health.tick(now, settings.safety());
                    ++ticks; if (ticks % 5 == 0) guards.refreshAll(now);
                    if (ticks % 2 == 0) engine.tick(now);
                    if (ticks % 10 == 0) worldChecks.tick(now);
                    if (ticks % 20 == 0) { checks.pulse(now);
                        if (diagnostics != null) diagnostics.pulse(now); }
                    // Risk drains last, after every other subsystem has run for this tick.
                    risk.drain(now);
                }
            }, 1L, 1L);
            // Mode is reported as balanced when kicks are enabled and observe otherwise.
            getLogger().info("CydavoAC 2.6.0-rc.1 включён: независимый движок, " +
                    "встроенный PacketEvents 2.14.0, режим " +
                    (settings.kicks() ? "balanced" : "observe") + ".");
            if (settings.startupBanner())
                StartupBanner.lines(AuditJournal.VERSION, settings, Bukkit.getVersion())
                    .forEach(Bukkit.getConsoleSender()::sendMessage);
            audit("startup", Map.of("version", AuditJournal.VERSION,
                "engine", "independent", "server", Bukkit.getVersion(),
                    "kicks", settings.kicks()));
            if (diagnostics != null) {
                diagnostics.lifecycle("configuration", diagnostics.effectiveLimits());
                for (var note : diagnostics.policyNotes()) getLogger().warning("CydavoAC risk policy: " + note);
            }
        } catch (Exception | LinkageError exception) {
            getLogger().severe("CydavoAC не запущен: "
                + exception.getClass().getSimpleName() + ": " + exception.getMessage() +
                ". Проверь config.yml, версию Java и совместимость встроенного PacketEvents.");
            Bukkit.getPluginManager().disablePlugin(this);
        }
        Hardening.install(this);
    }

    @Override public void onDisable() {
        Hardening.close(this);
        // Each service is null-checked because enable may have failed before creating it.
        if (checks != null) checks.shutdown();
        // Engine cleanup errors are caught so that alerts are still saved and the logs are still
        // closed.
        if (engine != null) try { engine.close(); }
        catch (LinkageError | RuntimeException exception) {
            getLogger().warning("Packet transport cleanup: " + exception.getMessage());
        }
        if (alerts != null) alerts.save();
        // Audited before the log and diagnostics close, so the shutdown record can still be
        // written.
        audit("shutdown", Map.of());
        if (evidenceLog != null) evidenceLog.close();
        if (diagnostics != null) diagnostics.close();
    }

    @Override public void apply(Settings settings) {
        // Clears per-player state in risk, combat, engine, world and occlusion checks so nothing
        // measured under the old limits carries over. Health then pauses for the new recovery
        // window and guards refresh against the new settings.
        this.settings = settings; risk.resetAll();
        combat.clear(); engine.resetAll(); worldChecks.clear();
        occlusion.clear();
        health.pause(Clock.now(), settings.safety().recoveryMs());
        guards.refreshAll(Clock.now());
        audit("reload", Map.of("kicks", settings.kicks()));
        if (diagnostics != null) diagnostics.lifecycle(
            "configuration", diagnostics.effectiveLimits());
        Hardening.reload(this);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void join(PlayerJoinEvent event) {
        // The guard is registered before it is refreshed. The engine is ticked at once instead of
        // waiting up to two ticks for the scheduler.
        guards.join(event.getPlayer()); checks.join(event.getPlayer());
        guards.refresh(event.getPlayer(), Clock.now());
        engine.tick(Clock.now());
        if (diagnostics != null) diagnostics.event("player-join",
            event.getPlayer().getUniqueId(), Map.of(
                "player", event.getPlayer().getName()));
        Hardening.join(this, event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) {
        // The quit event is recorded before diagnostics drops the player's state; afterwards each
        // service forgets the player.
        if (diagnostics != null) { diagnostics.event("player-quit",
            event.getPlayer().getUniqueId(), Map.of(
                "player", event.getPlayer().getName()));
            diagnostics.remove(event.getPlayer().getUniqueId()); }
        checks.quit(event.getPlayer());
        guards.quit(event.getPlayer().getUniqueId());
        risk.remove(event.getPlayer().getUniqueId());
        engine.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void teleport(PlayerTeleportEvent event) {
        if (event.getTo() == null) return;
        if (diagnostics != null) diagnostics.event("bukkit-teleport",
            event.getPlayer().getUniqueId(), Map.of("cause",
                event.getCause(), "from", IndependentEngine.vec(event.getFrom()),
                "to", IndependentEngine.vec(event.getTo()),
                "correction", engine.correcting(event.getPlayer().getUniqueId())));
        // The destination is authorized so the engine accepts the jump.
        engine.authorize(event.getPlayer().getUniqueId(), event.getTo());
        // Grace is skipped while engine.correcting is true for the player, so those teleports open
        // no grace window.
        if (!engine.correcting(event.getPlayer().getUniqueId()))
            guards.grace(event.getPlayer().getUniqueId(), settings.safety().teleportGraceMs());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void portal(PlayerPortalEvent event) { teleport(event); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void flight(PlayerToggleFlightEvent event) {
        engine.transition(event.getPlayer().getUniqueId());
    }
    @EventHandler(priority = EventPriority.MONITOR)
    public void world(PlayerChangedWorldEvent event) {
        // The event carries no destination, so the player's current location is authorized.
        engine.authorize(event.getPlayer().getUniqueId(), event.getPlayer().getLocation());
        guards.grace(event.getPlayer().getUniqueId(), settings.safety().teleportGraceMs());
    }
    @EventHandler(priority = EventPriority.MONITOR)
    public void respawn(PlayerRespawnEvent event) {
        engine.authorize(event.getPlayer().getUniqueId(), event.getRespawnLocation());
        // Respawn grants the join grace period rather than the teleport grace period.
        guards.grace(event.getPlayer().getUniqueId(), settings.safety().joinGraceMs());
    }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void gameMode(PlayerGameModeChangeEvent event) {
        engine.transition(event.getPlayer().getUniqueId());
        guards.grace(event.getPlayer().getUniqueId(), settings.safety().teleportGraceMs());
    }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void velocity(PlayerVelocityEvent event) {
        var velocity = event.getVelocity();
        // The negated comparison also rejects NaN, and it ignores vectors shorter than about 1e-5.
        if (!(velocity.lengthSquared() > 1e-10)) return;
        engine.impulse(event.getPlayer().getUniqueId(), new Vec(
            velocity.getX(), velocity.getY(), velocity.getZ()));
    }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void entityTeleport(EntityTeleportEvent event) {
        // Forwarded for every entity type; cancelled teleports are skipped.
        engine.vehicleTeleport(event.getEntity(), event.getTo());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void kicked(PlayerKickEvent event) {
        // Kicks are only classified for diagnostics, so without diagnostics there is nothing to
        // do.
        if (diagnostics == null) return;
        // A null reason is treated as empty; Locale.ROOT keeps the lowercasing independent of the
        // server locale.
        var reason = event.getReason() == null ? "" : event.getReason().toLowerCase(Locale.ROOT);
        // Classification order: the engine's own kick, as reported by risk.ownKick at this moment;
        // then any reason mentioning flying in English or Russian (both spellings); otherwise a
        // generic category.
        var category = risk.ownKick(event.getPlayer().getUniqueId(), Clock.now()) ? "invizac"
            : reason.contains("flying") || reason.contains("полет") || reason.contains("полёт")
            ? "vanilla-or-other-flight" : "vanilla-or-other";
        diagnostics.event("player-kick-observed", event.getPlayer().getUniqueId(),
            Map.of("category", category, "cancelled", event.isCancelled()));
    }

    /**
     * The getters return fields as they are, so a service that failed to start (diagnostics,
     * alerts) comes back null.
     */
    @Override public Plugin owner() { return this; }
    @Override public Settings settings() { return settings; }
    @Override public TickHealth health() { return health; }
    @Override public GuardManager guards() { return guards; }
    @Override public RiskEngine risk() { return risk; }
    @Override public ICheckService checks() { return checks; }
    @Override public IndependentEngine engine() { return engine; }
    @Override public StaffAlerts alerts() { return alerts; }
    @Override public OcclusionChecks occlusion() { return occlusion; }
    @Override public DiagnosticAudit diagnostics() { return diagnostics; }
    @Override public void audit(String event, Map<String, ?> details) {
        // Each sink is written only if it exists; when both are missing the event is dropped.
        if (evidenceLog != null) evidenceLog.record(event, details);
        if (diagnostics != null) diagnostics.lifecycle(event, details);
    }
}
