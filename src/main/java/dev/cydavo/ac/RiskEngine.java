/*
 * Detection flags are fed from callers through offer() into a bounded queue. drain() polls them,
 * and process() sends each one through session, trust, safety, age and online gates. A flag then
 * goes either to the player's prevention ledger or to the decaying risk ledger. Accepted samples
 * can raise an alert and reach maybeKick(), which may remove the player with a private kick. Every
 * outcome is reported through decision() when diagnostics exist. The queue and drop counter are
 * concurrent types, but the states map is a plain HashMap without locking.
 */
package dev.cydavo.ac;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class RiskEngine {
	/**
	 * Shorter constructors default evidenceSeq to 0 and prevention to false. A prevention flag
	 * records an executed mitigation rather than a detection sample.
	 */
	public record Flag(UUID player, long epoch, long at, String check, String verbose, boolean experimental, int ping, boolean trustedAtCapture, long evidenceSeq, boolean prevention) {
		public Flag(UUID player, long epoch, long at, String check, String verbose, boolean experimental, int ping, boolean trustedAtCapture, long evidenceSeq) {
			this(player, epoch, at, check, verbose, experimental, ping, trustedAtCapture, evidenceSeq, false);
		}

		public Flag(UUID player, long epoch, long at, String check, String verbose, boolean experimental, int ping, boolean trustedAtCapture) {
			this(player, epoch, at, check, verbose, experimental, ping, trustedAtCapture, 0L);
		}
	}

	private final AcContext plugin;
	/**
	 * offer() never blocks; once 4096 flags are waiting, new flags are counted in dropped and
	 * lost.
	 */
	private final ArrayBlockingQueue<Flag> queue = new ArrayBlockingQueue<>(4096);
	private final Map<UUID, State> states = new HashMap<>();
	private final PrivateKicks privateKicks = new PrivateKicks();
	private final AtomicLong dropped = new AtomicLong();
	/**
	 * Holds the value of dropped that drain() last acted on, so any difference signals a new
	 * overflow.
	 */
	private long observedDrops;

	public RiskEngine(AcContext plugin) {
		this.plugin = plugin;
	}

	public void offer(Flag flag) {
		if (!queue.offer(flag)) dropped.incrementAndGet();
	}

	public long dropped() {
		return dropped.get();
	}

	public int queued() {
		return queue.size();
	}

	public State state(UUID player) {
		return states.get(player);
	}

	public boolean ownKick(UUID player, long now) {
		return privateKicks.owns(player, now);
	}

	PrivateKicks privateKicks() {
		return privateKicks;
	}

	public void reset(UUID player) {
		State state = states.get(player);
		if (state != null) state.reset();
	}

	public void remove(UUID player) {
		states.remove(player);
	}

	public void resetAll() {
		states.values().forEach(State::reset);
	}

	/**
	 * After an overflow, every queued flag is discarded, every player's evidence is reset and
	 * health is paused for recoveryMs. Then up to 512 flags, or about 4 ms of work, are processed.
	 * Whatever remains waits for the next call.
	 */
	public void drain(long now) {
		if (observedDrops != dropped.get()) {
			observedDrops = dropped.get();
			queue.clear();
			resetAll();
			plugin.health().pause(now, plugin.settings().safety().recoveryMs());
			plugin.audit("queue-overload", Map.of("dropped", observedDrops));
		}
		long started = System.nanoTime();
		for (int i = 0; i < 512 && System.nanoTime() - started < 4_000_000; i++) {
			Flag flag = queue.poll();
			if (flag == null) break;
			process(flag, now);
		}
	}

	private void process(Flag flag, long now) {
		SafetyRules.Guard guard = plugin.guards().snapshot(flag.player());
		// A missing guard or a different epoch means the flag belongs to an earlier session.
		if (guard == null || guard.epoch() != flag.epoch()) {
			decision(flag, now, "discarded", "old-session", null);
			return;
		}
		State state = states.computeIfAbsent(flag.player(), ignored -> new State());
		state.lastCheck = flag.check();
		Settings settings = plugin.settings();
		String safetyReason = SafetyRules.reason(now, guard, plugin.health().snapshot(), settings.safety());
		// The whole player's evidence is wiped here, not just this flag. The reason is chosen in
		// this order: untrusted capture first, then the safety reason, then queue age.
		if (!flag.trustedAtCapture() || safetyReason != null || now - flag.at() > settings.safety().maxQueueAgeMs()) {
			state.skipped++;
			state.reset();
			decision(flag, now, "discarded", !flag.trustedAtCapture() ? "untrusted-at-capture" : safetyReason != null ? safetyReason : "queue-too-old", null);
			return;
		}
		Player player = Bukkit.getPlayer(flag.player());
		if (player == null || !player.isOnline()) {
			decision(flag, now, "discarded", "offline", null);
			return;
		}
		// While a private kick is owned, flags are dropped without recording a decision.
		if (privateKicks.owns(flag.player(), now)) return;
		if (flag.prevention()) {
			// Prevention flags are ignored entirely when kicks or mitigation are off, or when the
			// flag is experimental.
			if (!settings.kicks() || !settings.engine().mitigate() || flag.experimental()) return;
			boolean counted = state.prevention.add(flag.at(), flag.check(), settings.prevention());
			RiskLedger.Snapshot prevention = state.prevention.snapshot(settings.prevention());
			decision(flag, now, counted ? "prevention-counted" : "prevention-skipped", counted ? "executed-verified-action" : "cooldown-or-disabled", prevention);
			if (counted) plugin.audit("prevention", Map.of("uuid", flag.player(), "check", flag.check(), "count", prevention.samples(), "spanMs", prevention.spanMs()));
			maybeKick(flag, now, state, player, guard, prevention);
			return;
		}
		CheckClassifier.Check check = CheckClassifier.classify(flag.check(), flag.experimental());
		// add() returns false while the check or its family is still within its cooldown.
		if (!state.ledger.add(flag.at(), check, settings.risk())) {
			decision(flag, now, "discarded", "check-or-family-cooldown", null);
			return;
		}
		RiskLedger.Snapshot risk = state.ledger.snapshot(now, settings.risk());
		decision(flag, now, "accepted", check.punitive() ? "punitive-sample" : "advisory-sample", risk);
		plugin.audit("violation", Map.of("uuid", flag.player(), "player", player.getName(), "check", check.name(), "family", check.family(), "punitive", check.punitive(), "score", round(risk.score()), "ping", flag.ping(), "detail", logDetail(check, flag.verbose())));
		// These check keys alert whatever the score, though still subject to the alert cooldown.
		boolean immediate = Set.of("aimlock", "aimsnap", "attacknoswing", "criticalspoof", "auradecoy").contains(check.key());
		// Because lastAlert starts at -60000, the first alert passes whenever the cooldown is at
		// most now plus 60 s.
		if ((risk.score() >= settings.risk().alertScore() || immediate) && now - state.lastAlert >= settings.risk().alertCooldownMs()) {
			state.lastAlert = now;
			decision(flag, now, "alert", "score-and-cooldown-satisfied", risk);
			plugin.alerts().broadcast("§e" + player.getName() + " §7→ §f" + check.name() + " §8| §7риск §c" + round(risk.score()) + " §8| §7ping §f" + flag.ping() + (check.punitive() ? "" : " §8[только уведомление]") + " §8(/iac info " + player.getName() + ")");
		}
		maybeKick(flag, now, state, player, guard, risk);
	}

	/**
	 * Checks are repeated against the live player before kicking. Example: guard ping 50, live
	 * ping 200 and maxJitterMs 100 cancel the kick as jitter. Only these live-player cancellations
	 * reset the evidence; a later safety reason cancels without resetting.
	 */
	private void maybeKick(Flag flag, long now, State state, Player player, SafetyRules.Guard observedGuard, RiskLedger.Snapshot risk) {
		Settings settings = plugin.settings();
		if (!settings.kicks() || !risk.kickEligible()) return;
		int ping = Math.max(0, player.getPing());
		if (plugin.checks().isFrozen(player.getUniqueId()) || player.hasPermission("invizac.bypass") || ping > settings.safety().maxPingMs() || Math.abs(ping - observedGuard.pingMs()) > settings.safety().maxJitterMs()) {
			state.reset();
			decision(flag, now, "kick-cancelled", plugin.checks().isFrozen(player.getUniqueId()) ? "icheck" : player.hasPermission("invizac.bypass") ? "bypass" : ping > settings.safety().maxPingMs() ? "high-ping" : "jitter-before-kick", risk);
			return;
		}
		var currentGuard = plugin.guards().snapshot(player.getUniqueId());
		// Safety is evaluated again with a fresh guard and the current clock, because conditions
		// may have changed since the flag was queued.
		String finalReason = SafetyRules.reason(Clock.now(), currentGuard, plugin.health().snapshot(), settings.safety());
		if (finalReason != null) {
			decision(flag, now, "kick-cancelled", finalReason, risk);
			return;
		}
		decision(flag, now, "kick", risk.kickReason(), risk);
		KickMessages.Selection message = settings.kickMessages().select(risk, state.ledger.diagnostic(now, settings.risk()));
		plugin.audit("kick", Map.of("uuid", flag.player(), "player", player.getName(), "reason", risk.kickReason(), "score", round(risk.punitiveScore()), "samples", risk.punitiveSamples(), "families", risk.families(), "spanMs", risk.spanMs(), "displayCheck", message.check(), "private", true));
		// Evidence is cleared and ownership is issued before kickPlayer(), so flags processed
		// afterwards stop at the ownership test in process().
		state.reset();
		privateKicks.issue(player.getUniqueId(), currentGuard.epoch(), Clock.now());
		try {
			player.kickPlayer(settings.kickMessages().render(message, risk));
		} catch (RuntimeException transport) {
			// Release kick ownership when the kick could not be performed.
			privateKicks.clear(player.getUniqueId());
			throw transport;
		}
	}

	/**
	 * Does nothing when diagnostics are absent. Fields are inserted in a fixed order, and the
	 * requirement maps show which kick thresholds this snapshot meets.
	 */
	private void decision(Flag flag, long now, String outcome, String reason, RiskLedger.Snapshot risk) {
		if (plugin.diagnostics() == null) return;
		CheckClassifier.Check check = CheckClassifier.classify(flag.check(), flag.experimental());
		LinkedHashMap<String, Object> data = new LinkedHashMap<>();
		data.put("executedPrevention", flag.prevention());
		data.put("evidenceSeq", flag.evidenceSeq());
		data.put("capturedEpoch", flag.epoch());
		data.put("check", flag.check());
		data.put("family", check.family());
		data.put("punitive", check.punitive());
		data.put("outcome", outcome);
		data.put("reason", reason);
		data.put("queueAgeMs", Math.max(0, now - flag.at()));
		data.put("capturedMs", flag.at());
		data.put("capturedPingMs", flag.ping());
		data.put("trustedAtCapture", flag.trustedAtCapture());
		if (risk != null) {
			var policy = plugin.settings().risk();
			data.put("risk", Map.of("score", risk.score(), "punitiveScore", risk.punitiveScore(), "samples", risk.samples(), "punitiveSamples", risk.punitiveSamples(), "spanMs", risk.spanMs(), "families", risk.families(), "kickEligible", risk.kickEligible()));
			data.put("multiFamilyRequirements", Map.of("scoreMet", risk.punitiveScore() >= policy.kickScore(), "samplesMet", risk.punitiveSamples() >= policy.minSamples(), "spanMet", risk.spanMs() >= policy.minSpanMs(), "familiesMet", risk.families() >= policy.minFamilies(), "kicksEnabled", plugin.settings().kicks()));
			data.put("singleCheckRequirements", Map.of("allowed", check.punitive() && policy.singleAllow().contains(check.key()), "score", policy.singleScore(), "samples", policy.singleSamples(), "spanMs", policy.singleSpanMs()));
			data.put("persistentFamilyRequirements", Map.of("families", policy.persistentFamilies(), "score", policy.persistentScore(), "samples", policy.persistentSamples(), "spanMs", policy.persistentSpanMs(), "checkEligible", check.punitive() && RiskLedger.VERIFIED.contains(check.key()) && policy.persistentFamilies().contains(check.family())));
			data.put("kickReason", risk.kickReason());
			State state = states.get(flag.player());
			// The per-check breakdown is attached only when the snapshot is kick-eligible or this
			// player is being traced.
			if (state != null && (risk.kickEligible() || plugin.diagnostics().tracing(flag.player()))) data.put("perCheck", state.ledger.diagnostic(now, policy));
		}
		plugin.diagnostics().event("risk-decision", flag.player(), data);
	}

	public static double round(double value) {
		// Rounds to one decimal, so 12.345 becomes 123.45, then 123, then 12.3.
		return Math.round(value * 10.0) / 10.0;
	}

	/**
	 * Verbose detail is logged only for the movement, timer, combat, velocity and world families;
	 * the remaining families log an empty string.
	 */
	static String logDetail(CheckClassifier.Check check, String verbose) {
		return switch (check.family()) {
			case MOVEMENT, TIMER, COMBAT, VELOCITY, WORLD -> verbose;
			case PROTOCOL, HEURISTIC, UNKNOWN -> "";
		};
	}

	/**
	 * Holds per-player evidence, created on the first flag that passes the session check and kept
	 * until remove().
	 */
	public static final class State {
		private final RiskLedger ledger = new RiskLedger();
		private final PreventionLedger prevention = new PreventionLedger();
		private long lastAlert = -60_000;
		private long skipped;
		private String lastCheck = "—";

		public RiskLedger ledger() {
			return ledger;
		}

		public long skipped() {
			return skipped;
		}

		public String lastCheck() {
			return lastCheck;
		}

		public int prevented() {
			return prevention.count();
		}

		private void reset() {
			ledger.reset();
			prevention.reset();
		}
	}
}
