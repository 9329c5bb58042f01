/*
 * Records diagnostic evidence about players and server health into an audit journal. Per-player
 * Recent state keeps a rolling history of up to 24 sampled frames plus per-kind counters. The
 * watches map holds timed traces, started by hand through start or automatically when a
 * check-signal event arrives. observe feeds frames in, while event and lifecycle add the server
 * label (and, for players, a context snapshot) before handing records to the journal. pulse
 * expires traces, logs health transitions, emits player contexts and heartbeats and drains
 * counters, and export allows one bundle at a time and at most one per minute.
 */
package dev.cydavo.ac;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/** Thread-safe facade for manual traces, automatic evidence and periodic health. */
public final class DiagnosticAudit implements AutoCloseable {
    /**
     * A trace in progress: name is the player's name captured at start, and until is the absolute
     * clock time at which the trace stops counting as active.
     */
    private record Watch(String name, String actor, long until) {}

    /**
     * Mutable per-player state; every read or write of its fields in this class happens while
     * holding the object's own monitor.
     */
    private static final class Recent {
        final ArrayDeque<Map<String, Object>> frames = new ArrayDeque<>();
        /**
         * The -10_000 starting values let the first history sample and the first window reset
         * happen at once, because now minus them already exceeds the 100 ms and 1 s gates.
         */
        long lastSample = -10_000, lastHistory = -10_000, window = -10_000;
        /**
         * traceContextSeq keeps the value the journal returned for the last trace-context event,
         * so non-rejected actions can point at it instead of carrying their own context.
         */
        long traceContextAt = -10_000, traceContextSeq;
        /**
         * Time of the last traced sample for each kind, used for the per-kind sampling interval.
         */
        final Map<String, Long> lastKindTrace = new HashMap<>();
        /**
         * Traced samples inside the current one-second window, in total and per category, checked
         * against caps of 40 total, 20 movement, 4 boundary and 16 for other kinds.
         */
        int traceCount, movementCount, actionCount, boundaryCount;
        String name = "unknown";
        /**
         * Samples dropped by those caps since the last drain into an action-counts record.
         */
        long suppressed;
        /**
         * Keyed by kind plus "Rejected" or "Observed"; incremented for every observation, even
         * ones that are later throttled.
         */
        final Map<String, Long> counters = new HashMap<>();
    }

    private final AcContext plugin;
    private final AuditOptions options;
    private final AuditJournal journal;
    private final ConcurrentHashMap<UUID, Watch> watches = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Recent> recent = new ConcurrentHashMap<>();
    private final AtomicBoolean exporting = new AtomicBoolean();
    /**
     * lastExport starts a full minute back so the first export request passes the 60 s gate.
     */
    private long lastHeartbeat = -10_000, lastExport = -60_000, lastContexts = -10_000;
    private volatile String serverLabel;
    /**
     * No state computed by pulse equals this starting value, so the first enabled pulse always
     * records a transition.
     */
    private String lastHealth = "";

    public DiagnosticAudit(AcContext plugin) throws IOException {
        this.plugin = plugin;
        this.options = plugin.settings().audit();
        serverLabel = options.serverLabel();
        // The journal writes under the audit and exports subdirectories of the plugin data folder.
        this.journal = new AuditJournal(plugin.getDataFolder().toPath().resolve("audit"),
                plugin.getDataFolder().toPath().resolve("exports"), options, plugin.getLogger());
    }

    public boolean enabled() { return options.enabled(); }
    public AuditOptions options() { return options; }
    /**
     * A watch whose time has passed counts as not tracing, even before expire removes it.
     */
    public boolean tracing(UUID uuid) { Watch watch = watches.get(uuid); return watch != null && Clock.now() < watch.until(); }

    /**
     * Journal status is copied first, so audit keys with the same names replace the journal's
     * values.
     */
    public Map<String, Object> status() {
        var status = new LinkedHashMap<String, Object>(journal.status());
        status.put("enabled", enabled());
        status.put("activeTraces", watches.size());
        status.put("exporting", exporting.get());
        status.put("serverLabel", serverLabel);
        status.put("traceOptions", Map.of("defaultSeconds", options.traceSeconds(),
                "maxSeconds", options.maxTraceSeconds(), "maxPlayers", options.maxPlayers(),
                "sampleMs", options.sampleMs()));
        return status;
    }

    /**
     * Returns null on success or a user-facing message on refusal. The duration must be 10 to
     * maxTraceSeconds inclusive. expire runs first so finished traces do not count toward the
     * player limit. Re-tracing an already watched player replaces the watch with no limit check.
     * When the limit is full, one automatic trace is evicted for the manual one; if all traces are
     * manual, the request is refused.
     */
    public synchronized String start(UUID uuid, String player, String actor, int seconds, long now) {
        if (!enabled()) return "Аудит отключён в config.yml; включи audit.enabled и перезапусти сервер.";
        if (seconds < 10 || seconds > options.maxTraceSeconds()) return "Длительность: 10.." + options.maxTraceSeconds() + " секунд.";
        expire(now);
        if (!watches.containsKey(uuid) && watches.size() >= options.maxPlayers()) {
            var automatic = watches.entrySet().stream().filter(entry -> entry.getValue().actor().equals("automatic")).findFirst();
            if (automatic.isEmpty()) return "Достигнут лимит одновременно записываемых игроков: " + options.maxPlayers() + ".";
            stop(automatic.get().getKey(), "manual-trace-priority");
        }
        // seconds * 1000L is computed in long; for example, 120 s gives until = now + 120000.
        watches.put(uuid, new Watch(player, actor, now + seconds * 1000L));
        event("trace-start", uuid, Map.of("player", player, "actor", actor, "seconds", seconds));
        return null;
    }

    public synchronized boolean stop(UUID uuid, String actor) {
        Watch watch = watches.remove(uuid);
        if (watch == null) return false;
        event("trace-stop", uuid, Map.of("player", watch.name(), "actor", actor));
        return true;
    }

    /**
     * Labels must be 1 to 32 letters, digits, underscores or hyphens, the same rule that label
     * applies.
     */
    public boolean mark(UUID uuid, String label, String actor) {
        if (!enabled() || !label.matches("[A-Za-z0-9_-]{1,32}")) return false;
        event("test-marker", uuid, Map.of("label", label, "actor", actor));
        return true;
    }

    /**
     * secondsLeft rounds up, so 1500 ms left gives (1500 + 999) / 1000 = 2. A watch past its end
     * but not yet expired shows 0.
     */
    public List<Map<String, Object>> traces(long now) {
        return watches.entrySet().stream().map(entry -> Map.<String, Object>of(
                "uuid", entry.getKey(), "player", entry.getValue().name(), "actor", entry.getValue().actor(),
                "secondsLeft", Math.max(0, (entry.getValue().until() - now + 999) / 1000))).toList();
    }

    /**
     * Ends any trace, drops the player's state and flushes its pending counters so they are still
     * recorded.
     */
    public void remove(UUID uuid) {
        stop(uuid, "disconnect");
        Recent state = recent.remove(uuid);
        if (state != null) drainCounters(uuid, state);
    }

    /**
     * The name is stored only if state exists or can be created under the 512-player cap.
     */
    public void player(UUID uuid, String name) {
        Recent state = state(uuid);
        if (state != null) synchronized (state) { state.name = name; }
    }

    public boolean label(String label) {
        if (!label.matches("[A-Za-z0-9_-]{1,32}")) return false;
        String before = serverLabel;
        serverLabel = label;
        lifecycle("server-label", Map.of("before", before, "label", label));
        return true;
    }

    /**
     * Reached from event for check-signal records. Unlike start, it never replaces an existing
     * watch and never evicts one; it does nothing when the limit is full. The duration is clamped
     * to maxTraceSeconds, and the player name falls back to the UUID text when no state exists.
     */
    private synchronized void automatic(UUID uuid, long now) {
        if (!options.autoTrace() || watches.containsKey(uuid) || watches.size() >= options.maxPlayers()) return;
        Recent state = state(uuid);
        String name = uuid.toString();
        if (state != null) synchronized (state) { name = state.name; }
        int seconds = Math.min(options.autoTraceSeconds(), options.maxTraceSeconds());
        watches.put(uuid, new Watch(name, "automatic", now + seconds * 1000L));
        event("trace-start", uuid, Map.of("player", name, "actor", "automatic", "seconds", seconds, "trigger", "check-signal"));
    }

    /**
     * Caps tracked players at 512; past that it returns null, so observations are dropped, unless
     * the player is being watched.
     */
    private Recent state(UUID uuid) {
        Recent existing = recent.get(uuid);
        if (existing != null) return existing;
        if (recent.size() >= 512 && !watches.containsKey(uuid)) return null;
        return recent.computeIfAbsent(uuid, ignored -> new Recent());
    }

    /**
     * Records one observation. The frame supplier is called only when a history entry or a trace
     * sample will actually be written.
     */
    public void observe(UUID uuid, String kind, boolean rejected, Supplier<Map<String, ?>> frame) {
        if (!enabled()) return;
        long now = Clock.now();
        Recent state = state(uuid);
        if (state == null) return;
        Watch watch = watches.get(uuid);
        boolean traced = watch != null && now < watch.until();
        synchronized (state) {
            state.counters.merge(kind + (rejected ? "Rejected" : "Observed"), 1L, Long::sum);
            boolean boundary = kind.equals("packet-boundary");
            boolean vehicle = kind.equals("movement") || kind.equals("vehicle-movement");
            // At most one history frame per 100 ms across all kinds; packet-boundary observations
            // never enter the history.
            boolean history = !boundary && now - state.lastSample >= 100;
            // Minimum gap between traced samples of one kind: 250 ms for boundaries, sampleMs for
            // movement, none for other kinds. Rejected observations skip this gap.
            long limit = boundary ? 250 : vehicle ? options.sampleMs() : 0;
            // With sampleMs 50, a movement traced at 1000 and another arriving at 1030 gives 30 <
            // 50, so it is not sampled unless rejected.
            boolean sample = traced && (rejected || now - state.lastKindTrace.getOrDefault(kind, -10_000L) >= limit);
            if (!history && !sample) return;
            // Starts a new one-second rate window and zeroes all category counts.
            if (now - state.window >= 1000) { state.window = now; state.boundaryCount = state.actionCount = state.movementCount = state.traceCount = 0; }
            // When a cap is reached, only the trace sample is dropped and counted as suppressed;
            // the history entry can still be written.
            if (sample && (state.traceCount >= 40 || vehicle && state.movementCount >= 20
                    || boundary && state.boundaryCount >= 4 || !vehicle && !boundary && state.actionCount >= 16)) { state.suppressed++; sample = false; }
            if (!history && !sample) return;
            // kind, rejected and observedMs are added after the supplier's fields, so they
            // override any keys with the same names.
            var fields = new LinkedHashMap<String, Object>(frame.get());
            fields.put("kind", kind);
            fields.put("rejected", rejected);
            fields.put("observedMs", now);
            // The result of AuditJson.map is the object stored in both the history ring and the
            // trace record.
            Map<String, Object> clean = AuditJson.map(fields);
            // The history keeps only the 24 newest frames.
            if (history) { state.lastSample = now; state.frames.addLast(clean); while (state.frames.size() > 24) state.frames.removeFirst(); }
            if (sample) {
                state.lastKindTrace.put(kind, now);
                state.traceCount++;
                if (vehicle) state.movementCount++;
                else if (boundary) state.boundaryCount++;
                else state.actionCount++;
                // Rejected actions carry a full context snapshot. Other actions skip it and link
                // to a trace-context event written at most once per second per player.
                if (rejected) {
                    event("trace-action", uuid, clean);
                } else {
                    if (now - state.traceContextAt >= 1000) {
                        state.traceContextAt = now;
                        // event returns 0 when auditing is disabled, so contextSeq can be 0.
                        state.traceContextSeq = event("trace-context", uuid, Map.of("samplingMs", 1000));
                    }
                    var action = new LinkedHashMap<String, Object>(clean);
                    action.put("contextSeq", state.traceContextSeq);
                    event("trace-action", uuid, action, false);
                }
            }
        }
    }

    public long event(String kind, UUID uuid, Map<String, ?> fields) { return event(kind, uuid, fields, true); }

    /**
     * context is false only for non-rejected trace actions, which rely on the linked trace-context
     * event instead.
     */
    private long event(String kind, UUID uuid, Map<String, ?> fields, boolean context) {
        if (!enabled()) return 0;
        // A check-signal may start an automatic trace before the record is written.
        if (uuid != null && kind.equals("check-signal")) automatic(uuid, Clock.now());
        var values = new LinkedHashMap<String, Object>(fields);
        values.put("serverLabel", serverLabel);
        if (uuid != null) {
            values.put("uuid", uuid);
            if (context) values.put("context", context(uuid));
            Recent recent = this.recent.get(uuid);
            if (kind.equals("check-signal") && recent != null) synchronized (recent) {
                // Recent frames ride along with check-signal records at most once per second per
                // player, copied into a new list so later ring changes do not alter the record.
                if (Clock.now() - recent.lastHistory >= 1000) { recent.lastHistory = Clock.now(); values.put("recentActions", new ArrayList<>(recent.frames)); }
            }
        }
        return journal.record(kind, values);
    }

    /**
     * Server-level records: only the label is added, with no uuid or context.
     */
    public void lifecycle(String kind, Map<String, ?> fields) {
        if (!enabled()) return;
        var values = new LinkedHashMap<String, Object>(fields);
        values.put("serverLabel", serverLabel);
        journal.record(kind, values);
    }

    /**
     * The guard section is left out when there are no guards or no snapshot, and the engine
     * section is left out without an engine. Ages and remaining grace times are clamped at 0.
     */
    public Map<String, Object> context(UUID uuid) {
        long now = Clock.now();
        var context = new LinkedHashMap<String, Object>();
        SafetyRules.Guard guard = plugin.guards() == null ? null : plugin.guards().snapshot(uuid);
        SafetyRules.Health health = plugin.health().snapshot();
        context.put("safetyReason", SafetyRules.reason(now, guard, health, plugin.settings().safety()));
        context.put("health", health(health, now));
        if (guard != null) context.put("guard", Map.of("epoch", guard.epoch(), "pingMs", guard.pingMs(),
                "jitterMs", guard.jitterMs(), "snapshotAgeMs", Math.max(0, now - guard.sampledAt()),
                "graceRemainingMs", Math.max(0, guard.graceUntil() - now), "online", guard.online(),
                "bypass", guard.exempt(), "frozen", guard.frozen(), "bedrock", guard.bedrock()));
        if (plugin.engine() != null) context.put("engine", plugin.engine().diagnostic(uuid));
        return context;
    }

    static Map<String, Object> health(SafetyRules.Health health, long now) {
        return Map.of("tps", health.tps(), "lastTickMs", health.tickMs(),
                "warmedUp", health.warmedUp(), "graceRemainingMs", Math.max(0, health.graceUntil() - now));
    }

    /**
     * expire runs even when disabled; its events are then not recorded.
     */
    public void pulse(long now) {
        expire(now);
        if (!enabled()) return;
        SafetyRules.Health health = plugin.health().snapshot();
        // warming-up takes precedence. Otherwise it is server-lag when inside grace, when TPS is
        // below minTps, or when tick time exceeds maxTickMs (for example, TPS 17 with minTps 18).
        // Anything else is active.
        String state = !health.warmedUp() ? "warming-up" : now < health.graceUntil()
                || health.tps() < plugin.settings().safety().minTps()
                || health.tickMs() > plugin.settings().safety().maxTickMs()
                ? "server-lag" : "active";
        if (!state.equals(lastHealth)) {
            lastHealth = state;
            lifecycle("server-health-transition", Map.of("state", state, "health", health(health, now)));
        }
        // Every player with state gets a player-context record once per contextSampleMs.
        if (now - lastContexts >= options.contextSampleMs()) {
            lastContexts = now;
            recent.forEach((uuid, ignored) -> event("player-context", uuid,
                    Map.of("samplingMs", options.contextSampleMs())));
        }
        // Heartbeat and counter draining happen at most every 5 s.
        if (now - lastHeartbeat < 5000) return;
        lastHeartbeat = now;
        lifecycle("audit-heartbeat", Map.of("health", health(health, now), "journal", journal.status(),
                "riskQueue", plugin.risk().queued(), "riskDropped", plugin.risk().dropped(),
                "blockedActions", plugin.engine() == null ? 0L : plugin.engine().rejected(),
                "decodeFailures", plugin.engine() == null ? 0L : plugin.engine().failures(),
                "traces", traces(now)));
        recent.forEach(this::drainCounters);
    }

    /**
     * Copies and clears counters under the state lock, so each observation is reported exactly
     * once; nothing is written when no counters have accumulated.
     */
    private void drainCounters(UUID uuid, Recent state) {
        synchronized (state) {
            if (state.counters.isEmpty()) return;
            lifecycle("action-counts", Map.of("uuid", uuid, "counts", new HashMap<>(state.counters),
                    "traceSamplesSuppressed", state.suppressed));
            state.counters.clear();
            state.suppressed = 0;
        }
    }

    /**
     * remove(uuid, watch) succeeds only if the same watch is still mapped, so a trace restarted
     * meanwhile is kept and each expiry is logged once.
     */
    private void expire(long now) {
        watches.forEach((uuid, watch) -> {
            if (now >= watch.until() && watches.remove(uuid, watch)) event("trace-expired", uuid, Map.of("player", watch.name()));
        });
    }

    /**
     * Refuses when disabled, while another export is running, or within 60 s of the last accepted
     * request. lastExport is set even if the export later fails, and the exporting flag clears on
     * both success and failure.
     */
    public synchronized CompletableFuture<Path> export(Map<String, ?> base, long now) {
        if (!enabled()) return CompletableFuture.failedFuture(new IllegalStateException("Аудит отключён"));
        if (exporting.get() || now - lastExport < 60_000) {
            return CompletableFuture.failedFuture(new IllegalStateException("Экспорт уже идёт или с прошлого запроса не прошла минута"));
        }
        exporting.set(true);
        lastExport = now;
        // pulse drains counters only on heartbeat ticks, so the next line drains them explicitly
        // before the export is requested.
        pulse(now);
        recent.forEach(this::drainCounters);
        lifecycle("audit-export-request", Map.of());
        var payload = new LinkedHashMap<String, Object>(base);
        payload.put("build", AuditJournal.VERSION);
        payload.put("effectiveLimits", effectiveLimits());
        payload.put("audit", status());
        payload.put("serverLabel", serverLabel);
        CompletableFuture<Path> result = journal.export(payload);
        result.whenComplete((path, error) -> exporting.set(false));
        return result;
    }

    /**
     * Mode is "balanced" when kicks are enabled, otherwise "observe". Map.ofEntries is used where
     * a map has more than the ten pairs Map.of accepts.
     */
    Map<String, Object> effectiveLimits() {
        SafetyRules.Limits safety = plugin.settings().safety();
        RiskPolicy risk = plugin.settings().risk();
        EngineOptions engine = plugin.settings().engine();
        var checks = new LinkedHashMap<String, Object>();
        checks.put("mode", plugin.settings().kicks() ? "balanced" : "observe");
        PreventionOptions prevention = plugin.settings().prevention();
        checks.put("preventionPolicy", Map.of("enabled", prevention.enabled(),
                "repetitions", prevention.repetitions(), "minimumIntervalMs", prevention.intervalMs(),
                "resetAfterMs", prevention.resetMs(), "minimumSpanMs", prevention.minSpanMs(),
                "decoys", prevention.decoys()));
        checks.put("checks", Map.ofEntries(
                Map.entry("mitigate", engine.mitigate()), Map.entry("movement", engine.movement()),
                Map.entry("fly", engine.fly()), Map.entry("timer", engine.timer()),
                Map.entry("reach", engine.reach()), Map.entry("hitboxes", engine.hitboxes()),
                Map.entry("occlusion", engine.occlusion()), Map.entry("attackPatterns", engine.attackPatterns()),
                Map.entry("noFall", engine.noFall()), Map.entry("world", engine.world()),
                Map.entry("phase", engine.phase()), Map.entry("velocity", engine.velocity())));
        checks.put("newChecks", Map.of("jesus", engine.jesus(), "airJump", engine.airJump(),
                "attackDirection", engine.attackDirection(), "nuker", engine.nuker(),
                "vehicle", engine.vehicle(), "combatAnalysis", engine.combatAnalysis(),
                "criticals", engine.criticals(), "noSlow", engine.noSlow()));
        checks.put("persistentFamilyPolicy", Map.of("families", risk.persistentFamilies(),
                "score", risk.persistentScore(), "samples", risk.persistentSamples(),
                "spanMs", risk.persistentSpanMs()));
        checks.put("policyNotes", policyNotes());
        checks.put("safety", Map.of("maxPingMs", safety.maxPingMs(), "maxJitterMs", safety.maxJitterMs(),
                "minTps", safety.minTps(), "maxTickMs", safety.maxTickMs(),
                "recoveryMs", safety.recoveryMs(), "joinGraceMs", safety.joinGraceMs(),
                "teleportGraceMs", safety.teleportGraceMs(), "maxQueueAgeMs", safety.maxQueueAgeMs()));
        checks.put("risk", Map.ofEntries(
                Map.entry("windowMs", risk.windowMs()), Map.entry("halfLifeSeconds", risk.halfLifeSeconds()),
                Map.entry("perCheckMs", risk.perCheckMs()), Map.entry("perFamilyMs", risk.perFamilyMs()),
                Map.entry("alertScore", risk.alertScore()), Map.entry("kickScore", risk.kickScore()),
                Map.entry("minSamples", risk.minSamples()), Map.entry("minSpanMs", risk.minSpanMs()),
                Map.entry("minFamilies", risk.minFamilies()), Map.entry("familyMinSamples", risk.familyMinSamples()),
                Map.entry("singleScore", risk.singleScore()), Map.entry("singleSamples", risk.singleSamples()),
                Map.entry("singleSpanMs", risk.singleSpanMs()), Map.entry("singleAllow", risk.singleAllow())));
        return checks;
    }

    /**
     * Lists movement checks missing from singleAllow in sorted order. For example, with
     * singleAllow {speed, fly}, the note reads "airjump,jesus,teleport".
     */
    List<String> policyNotes() {
        RiskPolicy risk = plugin.settings().risk();
        var movement = new TreeSet<>(Set.of("teleport", "speed", "fly", "jesus", "airjump"));
        movement.removeAll(risk.singleAllow());
        var notes = new ArrayList<String>();
        if (!movement.isEmpty()) notes.add("single-check kick not enabled for: " + String.join(",", movement));
        // The reference thresholds are 50000 ms span, 24 samples and score 18.
        if (risk.singleSpanMs() > 50_000 || risk.singleSamples() > 24 || risk.singleScore() > 18) notes.add("single-check kick thresholds exceed current defaults");
        return notes;
    }

    CompletableFuture<Void> flush() { return journal.flush(); }

    /**
     * Clearing watches here writes no trace-stop or trace-expired records.
     */
    @Override public void close() {
        journal.close();
        watches.clear();
        recent.clear();
    }

}
