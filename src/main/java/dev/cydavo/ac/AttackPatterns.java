/*
 * Keeps attacks from the last 2 s, at most 512. It raises two signals, each with its own 2 s
 * cooldown: a sustained high attack rate, and many distinct targets in a short span.
 */
package dev.cydavo.ac;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/** Advisory attack-rate and multi-target scoring. */
final class AttackPatterns {
    record Signal(boolean rate, boolean targets) {}

    private record Hit(long at, int target) {}

    private final Deque<Hit> hits = new ArrayDeque<>();
    private long lastRate = -10000L;
    private long lastTargets = -10000L;

    synchronized Signal hit(int target, long now) {
        while (!hits.isEmpty() && now - hits.peekFirst().at > 2000L) hits.removeFirst();
        hits.addLast(new Hit(now, target));
        while (hits.size() > 512) hits.removeFirst();

        long span = now - hits.peekFirst().at;
        // Example: 120 hits over 1500 ms give 120000/1550 ≈ 77.4 per second, which exceeds 60. The
        // extra 50 ms damps very short spans.
        boolean fast = span >= 1500L && hits.size() >= 120 && hits.size() * 1000.0 / (span + 50L) > 60.0
                && now - lastRate >= 2000L;
        if (fast) lastRate = now;

        Set<Integer> recent = new HashSet<>();
        for (Hit hit : hits) if (now - hit.at <= 400L) recent.add(hit.target);
        // Five or more distinct targets hit within the last 400 ms trigger the multi-target
        // signal.
        boolean multi = recent.size() >= 5 && now - lastTargets >= 2000L;
        if (multi) lastTargets = now;
        return new Signal(fast, multi);
    }

    synchronized void clear() {
        hits.clear();
        lastRate = -10000L;
        lastTargets = -10000L;
    }
}
