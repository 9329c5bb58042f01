/*
 * Holds per-player check samples that are throttled per check and per family and kept only for
 * windowMs. Each sample weighs its family weight, halved every halfLifeSeconds of age. snapshot()
 * sums these weights and tests the kick rules in order: independent families, then a single
 * allowed check, then a persistent family. add(), snapshot() and diagnostic() each prune first, so
 * stale samples and cooldowns never affect their results.
 */
package dev.cydavo.ac;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class RiskLedger {
	private record Sample(long at, CheckClassifier.Check check) {
	}

	public record Snapshot(double score, double punitiveScore, int samples, int punitiveSamples, long spanMs, int families, String kickReason) {
		public boolean kickEligible() {
			return kickReason != null;
		}
	}

	/**
	 * Samples in insertion order, capped at 512 by dropping the oldest.
	 */
	private final Deque<Sample> samples = new ArrayDeque<>();
	private final Map<String, Long> lastCheck = new HashMap<>();
	/**
	 * Punitive and advisory checks keep separate family cooldowns, so an advisory sample never
	 * delays a punitive one in the same family.
	 */
	private final EnumMap<CheckFamily, Long> lastFamily = new EnumMap<>(CheckFamily.class);
	private final EnumMap<CheckFamily, Long> lastAdvisory = new EnumMap<>(CheckFamily.class);

	// Checks whose samples count toward the persistent-family kick rule.
	static final Set<String> VERIFIED = Set.of("teleport", "speed", "fly", "jesus", "airjump", "phase", "noslow", "vehiclefly", "vehiclespeed", "reach", "hitbox", "occludedattack", "attackdirection");

	public boolean add(long now, CheckClassifier.Check check, RiskPolicy policy) {
		prune(now, policy);
		// The default of Long.MIN_VALUE / 2 makes now minus the default exceed any cooldown
		// without overflowing.
		long perCheck = lastCheck.getOrDefault(check.key(), Long.MIN_VALUE / 2);
		EnumMap<CheckFamily, Long> familyState = check.punitive() ? lastFamily : lastAdvisory;
		long perFamily = familyState.getOrDefault(check.family(), Long.MIN_VALUE / 2);
		// Example: with perCheckMs 1000 and the same check accepted 400 ms ago, the sample is
		// rejected, and neither cooldown nor the deque changes.
		if (now - perCheck < policy.perCheckMs() || now - perFamily < policy.perFamilyMs()) return false;
		lastCheck.put(check.key(), now);
		familyState.put(check.family(), now);
		samples.addLast(new Sample(now, check));
		while (samples.size() > 512) samples.removeFirst();
		return true;
	}

	public Snapshot snapshot(long now, RiskPolicy policy) {
		prune(now, policy);
		double score = 0;
		double verified = 0;
		int verifiedSamples = 0;
		long first = now;
		EnumMap<CheckFamily, Integer> families = new EnumMap<>(CheckFamily.class);
		Map<String, Integer> checkSamples = new HashMap<>();
		Map<String, Double> checkScores = new HashMap<>();
		Map<String, Long> checkFirst = new HashMap<>();
		EnumMap<CheckFamily, Integer> persistentSamplesByFamily = new EnumMap<>(CheckFamily.class);
		EnumMap<CheckFamily, Double> persistentScoreByFamily = new EnumMap<>(CheckFamily.class);
		EnumMap<CheckFamily, Long> persistentFirstByFamily = new EnumMap<>(CheckFamily.class);
		for (Sample sample : samples) {
			// Example: with a half-life of 30 s, a sample 60 s old with weight 2 counts 2 × 0.25 =
			// 0.5.
			double age = Math.max(0, now - sample.at) / (policy.halfLifeSeconds() * 1000.0);
			double value = sample.check.family().weight() * Math.pow(0.5, age);
			score += value;
			// Advisory samples add to score only and count toward no kick rule.
			if (!sample.check.punitive()) continue;
			verified += value;
			verifiedSamples++;
			first = Math.min(first, sample.at);
			families.merge(sample.check.family(), 1, Integer::sum);
			if (VERIFIED.contains(sample.check.key()) && policy.persistentFamilies().contains(sample.check.family())) {
				persistentSamplesByFamily.merge(sample.check.family(), 1, Integer::sum);
				persistentScoreByFamily.merge(sample.check.family(), value, Double::sum);
				persistentFirstByFamily.putIfAbsent(sample.check.family(), sample.at);
			}
			if (policy.singleAllow().contains(sample.check.key())) {
				checkSamples.merge(sample.check.key(), 1, Integer::sum);
				checkScores.merge(sample.check.key(), value, Double::sum);
				checkFirst.putIfAbsent(sample.check.key(), sample.at);
			}
		}
		// A family qualifies only with at least familyMinSamples punitive samples.
		int qualifiedFamilies = (int) families.values().stream().filter(value -> value >= policy.familyMinSamples()).count();
		String reason = null;
		if (verified >= policy.kickScore() && verifiedSamples >= policy.minSamples() && now - first >= policy.minSpanMs() && qualifiedFamilies >= policy.minFamilies()) {
			reason = "independent-families";
		} else {
			// If several checks qualify, the one named depends on HashMap iteration order.
			for (String check : checkSamples.keySet()) {
				if (checkSamples.get(check) >= policy.singleSamples() && checkScores.get(check) >= policy.singleScore() && now - checkFirst.get(check) >= policy.singleSpanMs()) {
					reason = "persistent-" + check;
					break;
				}
			}
		}
		// The persistent-family rule is tried only when neither earlier rule matched.
		if (reason == null) {
			for (CheckFamily family : persistentSamplesByFamily.keySet()) {
				if (persistentSamplesByFamily.get(family) >= policy.persistentSamples()
					&& persistentScoreByFamily.get(family) >= policy.persistentScore()
					&& now - persistentFirstByFamily.get(family) >= policy.persistentSpanMs()) {
					reason = "persistent-family-" + family.name().toLowerCase(Locale.ROOT);
					break;
				}
			}
		}
		// samples includes advisory entries. The span is 0 when there are no punitive samples.
		return new Snapshot(score, verified, samples.size(), verifiedSamples,
			verifiedSamples == 0 ? 0 : now - first, qualifiedFamilies, reason);
	}

	public void reset() {
		samples.clear();
		lastCheck.clear();
		lastFamily.clear();
		lastAdvisory.clear();
	}

	/**
	 * Summarises every sample, advisory included, per check key, limited to the first 32 keys in
	 * sorted order.
	 */
	public List<Map<String, Object>> diagnostic(long now, RiskPolicy policy) {
		prune(now, policy);
		Map<String, Integer> count = new HashMap<>();
		Map<String, Double> score = new HashMap<>();
		Map<String, Long> first = new HashMap<>();
		Map<String, CheckClassifier.Check> definitions = new HashMap<>();
		for (Sample sample : samples) {
			String key = sample.check.key();
			count.merge(key, 1, Integer::sum);
			definitions.put(key, sample.check);
			first.putIfAbsent(key, sample.at);
			double age = Math.max(0, now - sample.at) / (policy.halfLifeSeconds() * 1000.0);
			score.merge(key, sample.check.family().weight() * Math.pow(0.5, age), Double::sum);
		}
		return count.keySet().stream().sorted().limit(32).map(key -> {
			CheckClassifier.Check definition = definitions.get(key);
			return Map.<String, Object>of("check", definition.name(), "family", definition.family(), "punitive", definition.punitive(), "samples", count.get(key), "score", score.get(key), "spanMs", Math.max(0, now - first.get(key)), "singleCheckAllowed", definition.punitive() && policy.singleAllow().contains(key));
		}).toList();
	}

	/**
	 * Pruning stops at the first sample inside the window. Cooldown entries older than the window
	 * are removed and then behave like an absent entry.
	 */
	private void prune(long now, RiskPolicy policy) {
		while (!samples.isEmpty() && now - samples.peekFirst().at > policy.windowMs()) samples.removeFirst();
		lastCheck.entrySet().removeIf(entry -> now - entry.getValue() > policy.windowMs());
		lastFamily.entrySet().removeIf(entry -> now - entry.getValue() > policy.windowMs());
		lastAdvisory.entrySet().removeIf(entry -> now - entry.getValue() > policy.windowMs());
	}
}
