/*
 * Judges whether an attack could have reached the target's recorded hitboxes. It takes history
 * samples near the attack time, expands each box and finds the shortest point distance and ray
 * distance from the given points and directions. Stale or invalid input gives UNKNOWN rather than
 * a verdict.
 */
package dev.cydavo.ac;

import java.util.List;

public final class CombatValidator {
    public enum Outcome {VALID, UNKNOWN, REACH, HITBOX}

    public record Result(Outcome outcome, double pointDistance, double rayDistance, int samples) {
    }

    public static Result validate(List<Vec> attackPoints, List<Vec> attackRays, EntityHistory history, long attackTime,
                                  int pingMillis, double reach, double hitboxExpansion) {
        if (history == null || history.samples().isEmpty() || attackPoints.isEmpty()
                || !Double.isFinite(reach) || reach <= 0 || !Double.isFinite(hitboxExpansion) || hitboxExpansion < 0)
            return new Result(Outcome.UNKNOWN, 0, 0, 0);
        // The newest sample must lie between 200 ms before and 50 ms after the attack, or no
        // verdict is given.
        long newest = history.samples().stream().mapToLong(EntityHistory.Sample::at).max().orElse(0L);
        if (newest > attackTime + 50 || attackTime - newest > 200)
            return new Result(Outcome.UNKNOWN, 0, 0, 0);
        int ping = Math.max(0, pingMillis);
        // Older samples count back to ping+100 ms, capped at 450; ping 80 allows 180 ms.
        int interpolationAllowance = Math.min(450, ping + 100);
        double point = Double.POSITIVE_INFINITY;
        double ray = Double.POSITIVE_INFINITY;
        int samples = 0;
        for (EntityHistory.Sample sample : history.samples()) {
            if (sample.at() > attackTime + 50 || attackTime - sample.at() > interpolationAllowance) continue;
            Box expanded = sample.box().expand(hitboxExpansion);
            samples++;
            for (Vec origin : attackPoints) {
                if (origin == null || !origin.finite()) continue;
                point = Math.min(point, expanded.distance(origin));
                for (Vec direction : attackRays) {
                    // Directions shorter than 0.9 are skipped, and 64 is passed as the ray limit.
                    if (direction == null || !direction.finite() || direction.length() < 0.9D) continue;
                    ray = Math.min(ray, expanded.ray(origin, direction, 64));
                }
            }
        }
        if (samples == 0 || !Double.isFinite(point)) return new Result(Outcome.UNKNOWN, 0, 0, 0);
        Outcome outcome;
        // Point distance is checked first, so a far point gives REACH even without rays. No rays
        // gives UNKNOWN, no finite ray result gives HITBOX, and a ray beyond reach gives REACH.
        if (point > reach) outcome = Outcome.REACH;
        else if (attackRays.isEmpty()) outcome = Outcome.UNKNOWN;
        else if (!Double.isFinite(ray)) outcome = Outcome.HITBOX;
        else outcome = ray > reach ? Outcome.REACH : Outcome.VALID;
        return new Result(outcome, point, ray, samples);
    }

    public static boolean validPosition(Vec value) {
        return value != null && value.finite() && Math.abs(value.x()) <= 3.0E7D
                && Math.abs(value.z()) <= 3.0E7D && Math.abs(value.y()) <= 2.0E7D;
    }

    /**
     * Allows a tiny tolerance above 90 on pitch; yaw only needs to be finite.
     */
    public static boolean validRotation(float yaw, float pitch) {
        return Float.isFinite(yaw) && Float.isFinite(pitch) && Math.abs(pitch) <= 90.00001F;
    }
}
