/*
 * Advisory detector for moves the caller reports as server-known free flight. It keeps candidate
 * vertical velocities, predicts the next one to three ticks of vertical offset from each, and
 * counts moves that no candidate explains. Any condition that makes prediction unreliable clears
 * the state. This covers non-default gravity, privilege, active impulses, nearby solids, liquids,
 * head obstruction and terrain the frame does not cover. A gap outside 20–180 ms reseeds from the
 * observed delta. A notice needs a mismatch buffer of at least 8 held for 700 ms, with 4 s between
 * notices.
 */
package dev.cydavo.ac;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Advisory detector that matches vertical air movement against candidate velocities. */
final class AirPhysics {
    private List<Double> velocities = List.of();
    private long at = -1L;
    private long since = -1L;
    private long lastNotice = -10000L;
    private int misses;
    private int samples;
    private double error;
    private double delta;
    private String state = "empty";

    synchronized void clear() {
        velocities = List.of();
        since = -1L;
        at = -1L;
        samples = 0;
        misses = 0;
        delta = 0.0;
        error = 0.0;
        state = "reset";
    }

    synchronized boolean movement(Vec before, MotionModel.Move move, MotionModel.Context context, TerrainFrame frame,
                                  long now, boolean serverKnownFreeFlight) {
        if (!serverKnownFreeFlight || context == null || context.privileged() || context.special() || now < context.impulseUntil()
                || Math.abs(context.gravity() - 0.08) > 1e-6) {
            clear();
            state = "environment";
            return false;
        }
        // Moves without a position leave the state untouched.
        if (!move.position()) return false;
        Vec after = move.point();
        if (before == null || after == null || !before.finite() || !after.finite()
                || !frame.covers(before) || !frame.covers(after) || frame.exempt()
                || frame.immersed(before) || frame.immersed(after)
                || frame.headObstructed() || nearContact(before, after, frame)) {
            clear();
            state = "contact-or-unknown";
            return false;
        }
        long previousAt = at;
        at = now;
        delta = after.y() - before.y();
        // A vertical change over 3.5 also reseeds, and the move is not scored.
        if (previousAt < 0 || now - previousAt < 20 || now - previousAt > 180 || Math.abs(delta) > 3.5) {
            velocities = seed(delta);
            samples = 0;
            misses = 0;
            since = -1L;
            state = "seed";
            return false;
        }
        List<Double> next = new ArrayList<>(16);
        double minimum = Double.POSITIVE_INFINITY;
        for (double start : velocities) {
            // Each candidate is tried with two snap-to-zero thresholds, giving up to six
            // predictions per candidate.
            for (double threshold : new double[]{0.003, 0.005}) {
                double offset = 0.0;
                double velocity = start;
                for (int tick = 1; tick <= 3; tick++) {
                    if (Math.abs(velocity) < threshold) velocity = 0.0;
                    offset += velocity;
                    // Example: from 0.42, tick 1 adds 0.42, and the velocity becomes
                    // (0.42-0.08)*0.98 = 0.3332.
                    velocity = (velocity - 0.08) * 0.98;
                    double gap = Math.abs(delta - offset);
                    minimum = Math.min(minimum, gap);
                    // The tolerance widens per tick (0.030, 0.035, 0.040). The post-tick velocity
                    // is kept as the start for the next move.
                    if (gap <= 0.025 + 0.005 * tick) add(next, velocity);
                }
            }
        }
        // With no candidates the minimum stays infinite, so the error is reported as 0.
        error = Double.isFinite(minimum) ? minimum : 0.0;
        samples++;
        if (next.isEmpty()) {
            velocities = seed(delta);
            if (since < 0) since = now;
            // Misses are capped at 40 and decay by 2 per matched move, so a long streak takes many
            // matches to drain.
            misses = Math.min(40, misses + 1);
            state = "unmatched";
        } else {
            velocities = List.copyOf(next);
            misses = Math.max(0, misses - 2);
            // The streak start clears only when the buffer reaches zero, so the 700 ms duration
            // spans intermittent matches.
            if (misses == 0) since = -1L;
            state = "matched";
        }
        if (misses < 8 || since < 0 || now - since < 700 || now - lastNotice < 4000) return false;
        lastNotice = now;
        return true;
    }

    /**
     * For each tick count n from 1 to 3, solves for the start velocity whose n-tick offset equals
     * the target, then returns the velocity after those n ticks. For n=1 this is
     * (target-0.08)*0.98. Snap-to-zero thresholds are ignored here.
     */
    private static List<Double> seed(double target) {
        ArrayList<Double> seed = new ArrayList<>(3);
        for (int tickCount = 1; tickCount <= 3; tickCount++) {
            double factor = 1.0;
            double travel = 0.0;
            double speedShape = 0.0;
            double velocity = 0.0;
            for (int tick = 0; tick < tickCount; tick++) {
                travel += factor;
                speedShape += velocity;
                factor *= 0.98;
                velocity = (velocity - 0.08) * 0.98;
            }
            double start = (target - speedShape) / travel;
            // Starts of 4.2 or more in magnitude are discarded.
            if (Double.isFinite(start) && Math.abs(start) < 4.2) add(seed, start * factor + velocity);
        }
        return List.copyOf(seed);
    }

    private static void add(List<Double> list, double value) {
        // Values within 0.0001 of an existing entry are dropped, and the list stops growing at 32.
        if (list.size() < 32 && list.stream().noneMatch(existing -> Math.abs(existing - value) < 0.0001)) list.add(value);
    }

    /**
     * Sweeps the move's span grown by 0.42 horizontally, 0.20 below and 2.05 above. Any
     * overlapping solid counts as contact, though boxes that only touch faces do not.
     */
    private static boolean nearContact(Vec before, Vec after, TerrainFrame frame) {
        double minX = Math.min(before.x(), after.x()) - 0.42;
        double maxX = Math.max(before.x(), after.x()) + 0.42;
        double minZ = Math.min(before.z(), after.z()) - 0.42;
        double maxZ = Math.max(before.z(), after.z()) + 0.42;
        double minY = Math.min(before.y(), after.y()) - 0.20;
        double maxY = Math.max(before.y(), after.y()) + 2.05;
        return frame.solids().stream().anyMatch(box -> box.minX() < maxX && box.maxX() > minX
                && box.minZ() < maxZ && box.maxZ() > minZ && box.minY() < maxY && box.maxY() > minY);
    }

    synchronized Map<String, Object> diagnostic() {
        return Map.of("state", state, "candidateVelocities", velocities.size(), "samples", samples,
                "mismatchBuffer", misses, "nearestVerticalError", error, "verticalDelta", delta,
                "advisoryOnly", true);
    }
}
