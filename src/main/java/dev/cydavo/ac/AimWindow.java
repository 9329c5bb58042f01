/*
 * Keeps the three latest look samples and supplies candidate eye positions. Together these let a
 * caller test whether a box lay wholly behind the player for every recent look and eye height.
 */
package dev.cydavo.ac;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;

/** Recent look samples and eye position reconstruction. */
final class AimWindow {
    record Look(float yaw, float pitch, long at) {}

    private final ArrayDeque<Look> looks = new ArrayDeque<>();

    synchronized void add(float yaw, float pitch, long now) {
        looks.addLast(new Look(yaw, pitch, now));
        while (looks.size() > 3) looks.removeFirst();
    }

    synchronized void clear() {
        looks.clear();
    }

    /**
     * The newest look is always kept. Older looks count only within latency plus 150 ms, clamped
     * to 200–500 ms.
     */
    synchronized List<Look> recent(long now, int latency) {
        Look current = looks.peekLast();
        return looks.stream().filter(look -> look == current ||
                now - look.at() <= Math.min(500, Math.max(200, latency + 150))).toList();
    }

    synchronized Map<String, Object> diagnostic(long now) {
        return Map.of("recentLooks", looks.stream().map(look -> Map.of(
                "yaw", look.yaw(), "pitch", look.pitch(), "ageMs", Math.max(0L, now - look.at()))).toList());
    }

    /**
     * Besides the given height, offers one 0.18 lower (at least 0.4) and one 0.18 higher (at most
     * 1.62).
     */
    static List<Vec> eyes(Vec feet, double eyeHeight) {
        return List.of(feet.add(new Vec(0, eyeHeight, 0)), feet.add(new Vec(0, Math.max(0.4, eyeHeight - 0.18), 0)),
                feet.add(new Vec(0, Math.min(1.62, eyeHeight + 0.18), 0)));
    }

    /**
     * Returns true only if every corner of the box, grown by 0.35, lies more than about 95.7
     * degrees from every look direction from every eye. That angle follows from the -0.1 cosine
     * bound. Empty inputs return false.
     */
    static boolean entirelyBehind(Box box, List<Vec> eyes, List<Look> looks) {
        if (box == null || eyes.isEmpty() || looks.isEmpty()) return false;
        for (Look look : looks) {
            for (Vec eye : eyes) {
                for (Vec corner : WallGeometry.corners(box.expand(0.35))) {
                    Vec ray = corner.subtract(eye);
                    Vec direction = Vec.look(look.yaw(), look.pitch());
                    if (ray.length() < 0.6 || ray.x() * direction.x() + ray.y() * direction.y()
                            + ray.z() * direction.z() >= -0.1 * ray.length()) return false;
                }
            }
        }
        return true;
    }
}
