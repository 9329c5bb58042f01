/*
 * Flags a sustained streak of attacks on one target whose look ray points almost exactly at the
 * target's box centre while that centre keeps moving and the yaw keeps turning. Each attack picks
 * the recent history sample whose centre is angularly closest to the look ray, and records whether
 * that angle was under 0.025 degrees. The streak holds at most 64 samples spanning at most 10 s. A
 * notice fires at most once every 15 s and empties the streak.
 */
package dev.cydavo.ac;

import java.util.ArrayDeque;
import java.util.Map;

/** Exact-center streak scored together with path length and turn. */
final class AimAnalysis {
    private record Sample(long at, boolean exact, Vec centre, float yaw) {
    }

    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private int targetId = Integer.MIN_VALUE;
    /**
     * Starting 10 s in the past lets the first attack pass the 75 ms spacing check.
     */
    private long lastAt = -10000L;
    private long lastNotice = -10000L;

    /**
     * The notice cooldown is left as it is, so clearing does not allow an immediate second notice.
     */
    synchronized void clear() {
        samples.clear();
        lastAt = -10000L;
        targetId = Integer.MIN_VALUE;
    }

    synchronized boolean attack(int target, Vec eye, float yaw, float pitch, EntityHistory history, long now,
                                int latency) {
        if (target != targetId) {
            samples.clear();
            targetId = target;
            lastAt = -10000L;
        }
        // Attacks less than 75 ms after the last recorded one are dropped without being sampled.
        if (now - lastAt < 75L) return false;
        Vec look = Vec.look(yaw, pitch);
        Vec closestCentre = null;
        double best = Double.POSITIVE_INFINITY;
        for (EntityHistory.Sample entry : history.samples()) {
            // The window is latency plus 200 ms, clamped to 200–1200 ms: 50 ms latency gives 250
            // ms, and 2000 ms gives 1200 ms. Samples stamped in the future are skipped.
            if (now < entry.at() || now - entry.at() > Math.min(1200, Math.max(200, latency + 200))) continue;
            Box box = entry.box();
            Vec centre = new Vec((box.minX() + box.maxX()) / 2.0, (box.minY() + box.maxY()) / 2.0,
                    (box.minZ() + box.maxZ()) / 2.0);
            Vec to = centre.subtract(eye);
            // Centres under 0.5 from the eye are skipped because the direction to them is
            // unstable.
            if (to.length() < 0.5) continue;
            // Clamping keeps acos inside its domain when rounding pushes the ratio just past ±1.
            double cos = Math.max(-1.0, Math.min(1.0, (to.x() * look.x() + to.y() * look.y() + to.z() * look.z()) / to.length()));
            double angle = Math.toDegrees(Math.acos(cos));
            if (angle < best) {
                best = angle;
                closestCentre = centre;
            }
        }
        if (closestCentre == null) return false;
        lastAt = now;
        samples.addLast(new Sample(now, best < 0.025, closestCentre, yaw));
        while (!samples.isEmpty() && now - samples.peekFirst().at() > 10000L) samples.removeFirst();
        while (samples.size() > 64) samples.removeFirst();
        // Scoring needs at least 24 samples spanning at least 4 s.
        if (samples.size() < 24 || now - samples.peekFirst().at() < 4000L || now - lastNotice < 15000L) return false;
        int exact = 0;
        double travel = 0.0;
        double turn = 0.0;
        Sample previousSample = null;
        for (Sample entry : samples) {
            if (entry.exact()) exact++;
            if (previousSample != null) {
                travel += entry.centre().distance(previousSample.centre());
                turn += CombatSequence.angle(entry.yaw(), previousSample.yaw());
            }
            previousSample = entry;
        }
        // With 30 samples, at least 27 must be exact. Summed centre travel must reach 1.5 and
        // summed yaw change must reach 15 degrees.
        if (exact < 22 || exact < samples.size() * 0.9 || travel < 1.5 || turn < 15.0) return false;
        lastNotice = now;
        samples.clear();
        return true;
    }

    synchronized Map<String, Object> diagnostic() {
        return Map.of("targetId", targetId, "samples", samples.size());
    }
}
