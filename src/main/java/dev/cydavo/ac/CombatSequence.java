/*
 * Tracks two timing patterns per player: attacks with no nearby swing, and a look that returns
 * exactly to the rotation held before a turn that came just before an attack. Every method runs
 * under the object's monitor. attack returns true for missing swings and look for snaps, each at
 * most once per 10 s.
 */
package dev.cydavo.ac;

import java.util.ArrayDeque;
import java.util.Map;

final class CombatSequence {
    private static final class Hit {
        final long at;
        boolean swung;

        Hit(long at, boolean swung) {
            this.at = at;
            this.swung = swung;
        }
    }

    private final ArrayDeque<Hit> pending = new ArrayDeque<>();
    private final ArrayDeque<Long> missing = new ArrayDeque<>();
    private final ArrayDeque<Long> snaps = new ArrayDeque<>();
    private long lastSwing = -10_000L;
    private long lastMissing = -10_000L;
    private long lastNoSwingNotice = -10_000L;
    private long lastSnapNotice = -10_000L;
    private long turnAt = -10_000L;
    private long attackAt = -10_000L;
    private float priorYaw;
    private float priorPitch;
    private float currentYaw;
    private float currentPitch;
    private float anchorYaw;
    private float anchorPitch;
    private Vec anchor;
    private boolean lookObserved;

    /**
     * Notice cooldowns and lastMissing survive clear, so notices stay rate-limited across it.
     */
    synchronized void clear() {
        pending.clear();
        missing.clear();
        snaps.clear();
        attackAt = turnAt = lastSwing = -10_000L;
        lookObserved = false;
    }

    /**
     * Also marks pending hits from the last 700 ms, so a swing arriving after its attack still
     * counts.
     */
    synchronized void swing(long now) {
        lastSwing = now;
        for (Hit hit : pending)
            if (now - hit.at <= 700) hit.swung = true;
    }

    /**
     * Pending hits older than the grace, latency+200 clamped to 200..700, are settled; unswung
     * ones become missing entries, at most one per 100 ms. Latency 50 gives 250 ms, latency 600
     * gives 700.
     */
    synchronized boolean attack(long now, int latency) {
        long grace = Math.min(700, Math.max(200, latency + 200));
        while (!pending.isEmpty() && now - pending.peekFirst().at > grace) {
            Hit hit = pending.removeFirst();
            if (!hit.swung && hit.at - lastMissing >= 100) {
                missing.addLast(hit.at);
                lastMissing = hit.at;
            }
        }
        while (!missing.isEmpty() && now - missing.peekFirst() > 10_000)
            missing.removeFirst();
        // A hit starts as swung if the last swing was within latency+100 clamped to 150..350;
        // latency 100 gives 200 ms.
        pending.addLast(new Hit(now, now - lastSwing <= Math.min(350, Math.max(150, latency + 100))));
        while (pending.size() > 64)
            pending.removeFirst();
        // A look within 100 ms before this attack makes the rotation held before that look the
        // anchor.
        if (lookObserved && now - turnAt <= 100) {
            attackAt = now;
            anchorYaw = priorYaw;
            anchorPitch = priorPitch;
        }
        // Needs 8 missing entries whose oldest is at least 4 s old, and 10 s since the last
        // notice.
        if (missing.size() < 8 || now - missing.peekFirst() < 4_000 || now - lastNoSwingNotice < 10_000) return false;
        lastNoSwingNotice = now;
        missing.clear();
        return true;
    }

    /**
     * Counts a snap when, within 100 ms after an anchored attack and within 0.03 of the previous
     * look position, the rotation returns exactly to the anchor while the turned-to yaw was over
     * 35 degrees away. Eight snaps within 10 s that span at least 3 s give a notice.
     */
    synchronized boolean look(float yaw, float pitch, Vec position, long now) {
        boolean notice = false;
        if (lookObserved && now - attackAt >= 0 && now - attackAt <= 100 && anchor != null
                && position != null && position.distance(anchor) < 0.03D
                && angle(yaw, anchorYaw) < 0.001D
                && Math.abs(pitch - anchorPitch) < 0.001D
                && angle(currentYaw, anchorYaw) > 35D) {
            snaps.addLast(now);
            attackAt = -10_000L;
            while (!snaps.isEmpty() && now - snaps.peekFirst() > 10_000)
                snaps.removeFirst();
            if (snaps.size() >= 8 && now - snaps.peekFirst() >= 3_000 && now - lastSnapNotice >= 10_000) {
                lastSnapNotice = now;
                snaps.clear();
                notice = true;
            }
        }
        priorYaw = currentYaw;
        priorPitch = currentPitch;
        currentYaw = yaw;
        currentPitch = pitch;
        turnAt = now;
        anchor = position;
        lookObserved = true;
        return notice;
    }

    /**
     * Wraps the difference into -180..180 before taking its size: angle(350, 10) gives 340,
     * wrapped to -20, so 20.
     */
    static double angle(double first, double second) {
        double delta = (first - second) % 360D;
        if (delta > 180D) delta -= 360D;
        if (delta < -180D) delta += 360D;
        return Math.abs(delta);
    }

    synchronized Map<String, Object> diagnostic() {
        return Map.of("pending", pending.size(), "missingEpisodes", missing.size(), "snapEpisodes", snaps.size());
    }
}
