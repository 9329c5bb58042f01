/*
 * Flags a move that repeats the last accepted position within 10 ms and less than 0.03 blocks,
 * only for clients reporting a version from 1.17 up to but not including 1.21, and limits
 * boundaries to one per 25 ms. All three methods are synchronized, so the shared fields stay
 * consistent across threads.
 */
package dev.cydavo.ac;

import dev.cydavo.ac.libs.pe.api.packetevents.protocol.player.ClientVersion;

final class PacketCadence {
    private Vec previous;
    private long previousAt = -10_000L;
    private boolean previousGround;
    private long lastBoundary = -10_000L;

    synchronized boolean duplicate(MotionModel.Move observed, ClientVersion reportedVersion, long at,
                                   boolean recentTeleport) {
        boolean vulnerable = reportedVersion != null
                && reportedVersion.isNewerThanOrEquals(ClientVersion.V_1_17)
                && reportedVersion.isOlderThan(ClientVersion.V_1_21);
        boolean duplicate = vulnerable && !recentTeleport && observed.position() && observed.rotation()
                && previous != null
                && at - previousAt >= 0L
                && at - previousAt <= 10L
                && observed.ground() == previousGround
                && observed.point().distance(previous) < 0.03;
        // A flagged duplicate leaves the reference point alone, so each packet in a burst of
        // repeats is compared against the first accepted one; rotation-only moves also leave it
        // unchanged.
        if (observed.position() && !duplicate) {
            previous = observed.point();
            previousAt = at;
            previousGround = observed.ground();
        }
        return duplicate;
    }

    synchronized boolean boundary(long at) {
        // Example: calls at 100 and 124 return true then false; a call at 125 would pass again.
        if (at - lastBoundary < 25L) {
            return false;
        }
        lastBoundary = at;
        return true;
    }

    synchronized void clear() {
        previous = null;
        previousAt = -10_000L;
        lastBoundary = -10_000L;
    }
}
