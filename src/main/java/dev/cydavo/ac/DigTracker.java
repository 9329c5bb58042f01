/*
 * Tracks one player's block-digging packets. It remembers the latest start per block position for
 * up to 20 s within the same epoch, and keeps a one-second queue of start attempts to count how
 * many different blocks were started recently. It also tallies packets, finishes and aborts for
 * diagnostics; every method locks the instance.
 */
package dev.cydavo.ac;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class DigTracker {
    record Key(int x, int y, int z) { Vec point() { return new Vec(x, y, z); } }
    record Intent(Key key, UUID world, long epoch, long at, Vec feet, double eyeHeight,
                  float yaw, float pitch, int sequence) {}

    /**
     * Insertion-ordered. Re-putting an existing key keeps its place, so eviction removes the key
     * that was first added, not the oldest start.
     */
    private final LinkedHashMap<Key, Intent> starts = new LinkedHashMap<>();
    private final ArrayDeque<Intent> distinct = new ArrayDeque<>();
    private long packets, finishes, aborts;

    synchronized void record(String action, Key key, PlayerFrame frame, Vec feet,
                             float yaw, float pitch, int sequence, long now) {
        packets++;
        // Drops starts older than 20 s or from another epoch before handling the packet.
        starts.entrySet().removeIf(entry -> now - entry.getValue().at() > 20_000L
                || entry.getValue().epoch() != frame.epoch());
        while (!distinct.isEmpty() && now - distinct.peekFirst().at() > 1000) distinct.removeFirst();
        if (action.equals("START_DIGGING")) {
            Intent previous = starts.get(key);
            var intent = new Intent(key, frame.world(), frame.epoch(), now, feet,
                    frame.eyeHeight(), yaw, pitch, sequence);
            starts.put(key, intent);
            while (starts.size() > 32) starts.remove(starts.keySet().iterator().next());
            // A repeat start of the same block within 100 ms is not queued as a new attempt. The
            // map holds at most 32 starts and the queue at most 64.
            if (previous == null || now - previous.at() > 100) distinct.addLast(intent);
            while (distinct.size() > 64) distinct.removeFirst();
        } else if (action.equals("CANCELLED_DIGGING")) {
            starts.remove(key);
            aborts++;
        } else if (action.equals("FINISHED_DIGGING")) {
            finishes++;
        }
    }

    /**
     * Returns null unless the stored start has the same epoch and world and is at most 20 s old.
     */
    synchronized Intent matching(Key key, UUID world, long epoch, long now) {
        Intent intent = starts.get(key);
        return intent == null || intent.epoch() != epoch || !intent.world().equals(world)
                || now - intent.at() > 20_000L ? null : intent;
    }

    synchronized int distinct(long now) {
        while (!distinct.isEmpty() && now - distinct.peekFirst().at() > 1000) distinct.removeFirst();
        // Counts unique positions, so three starts on one block and one on another within the
        // second give 2.
        return (int) distinct.stream().map(Intent::key).distinct().count();
    }

    synchronized Map<String, Object> diagnostic(long now) {
        return Map.of("packets", packets, "finishes", finishes, "aborts", aborts,
                "activeStarts", starts.size(), "distinctStartsLastSecond", distinct(now));
    }

    synchronized void clear() {
        starts.clear();
        distinct.clear();
    }
}
