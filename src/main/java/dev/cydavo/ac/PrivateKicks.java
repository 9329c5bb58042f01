package dev.cydavo.ac;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/// Tracks privately issued kicks so the matching leave and quit messages can be hidden.
final class PrivateKicks {
    /**
     * Markers 5 s old or older count as gone.
     */
    private static final long TTL = 5_000L;

    private record Marker(long epoch, long at, boolean observed) {
    }

    private final Map<UUID, Marker> markers = new HashMap<>();

    /**
     * Also prunes expired markers of every player; a newer issue replaces the player's marker.
     */
    void issue(UUID player, long epoch, long now) {
        markers.entrySet().removeIf(marker -> now - marker.getValue().at() >= TTL);
        markers.put(player, new Marker(epoch, now, false));
    }

    /// Whether a live marker with the given epoch exists; expired markers are dropped.
    boolean owns(UUID player, long epoch, long now) {
        Marker marker = markers.get(player);
        if (marker == null) {
            return false;
        }
        // A clock that moved backwards drops the marker as well.
        if (now < marker.at() || now - marker.at() >= TTL) {
            markers.remove(player);
            return false;
        }
        return marker.epoch() == epoch;
    }

    /// Whether a live marker exists for the player, whatever its epoch.
    boolean owns(UUID player, long now) {
        // Passing the marker's own epoch leaves only age to decide; expired markers are still
        // dropped.
        Marker marker = markers.get(player);
        return marker != null && owns(player, marker.epoch(), now);
    }

    void observed(UUID player, long epoch, long now, boolean cancelled) {
        if (!owns(player, epoch, now)) {
            return;
        }
        if (cancelled) {
            markers.remove(player);
        } else {
            Marker previous = markers.get(player);
            // Keeps the issue time, so observing never extends the 5 s lifetime.
            markers.put(player, new Marker(epoch, previous.at(), true));
        }
    }

    /**
     * Always removes the marker; true only when it was live, matched the epoch and was observed
     * uncancelled.
     */
    boolean quit(UUID player, long epoch, long now) {
        boolean owned = owns(player, epoch, now);
        Marker removed = markers.remove(player);
        return owned && removed.observed();
    }

    void clear(UUID player) {
        markers.remove(player);
    }
}
