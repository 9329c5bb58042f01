/*
 * Keeps one player's recently mined ore for OreAlerts and decides when it warrants a notice. add()
 * drops entries older than the window, ignores a block already recorded, caps the deque at 512,
 * then looks only at entries of the same ore type and world. Those are counted and joined into
 * groups by chaining blocks within 5 on every axis, and a Notice comes back only when both count
 * and group thresholds are met and the cooldown since the last notice has passed.
 */
package dev.cydavo.ac;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class OreWindow {
    record Notice(int blocks, int veins, boolean debris, long spanMs) {}
    record Mined(UUID world, DigTracker.Key block, long at, boolean debris) {}

    private final ArrayDeque<Mined> mined = new ArrayDeque<>();
    /**
     * Time of the last returned Notice, compared against cooldownSeconds before a new one is
     * allowed.
     */
    private long lastNotice = -1_000_000L;

    Notice add(UUID world, DigTracker.Key block, boolean debris, long now,
                      OreOptions options) {
        // The window is in milliseconds; with 180 seconds, entries older than 180,000 ms are
        // dropped.
        mined.removeIf(entry -> now - entry.at() > options.windowSeconds() * 1000L);
        // A block already in the window returns null without being added again.
        if (mined.stream().anyMatch(entry -> entry.world().equals(world) && entry.block().equals(block))) return null;
        mined.addLast(new Mined(world, block, now, debris));
        while (mined.size() > 512) mined.removeFirst();
        List<Mined> filtered = mined.stream()
                .filter(entry -> entry.debris() == debris && entry.world().equals(world))
                .toList();
        int threshold = debris ? options.debris() : options.diamonds();
        // Count and cooldown are checked before grouping, so grouping runs only when a notice is
        // possible.
        if (filtered.size() < threshold || now - lastNotice < options.cooldownSeconds() * 1000L) return null;
        Set<Integer> used = new HashSet<>();
        int groups = 0;
        // Flood fill over all pairs: blocks 10 apart share a group when a third block lies within
        // 5 of each.
        for (int i = 0; i < filtered.size(); i++) if (used.add(i)) {
            groups++;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(i);
            while (!queue.isEmpty()) {
                DigTracker.Key origin = filtered.get(queue.removeFirst()).block();
                for (int j = 0; j < filtered.size(); j++) if (!used.contains(j)) {
                    DigTracker.Key other = filtered.get(j).block();
                    if (Math.abs(origin.x() - other.x()) <= 5
                            && Math.abs(origin.y() - other.y()) <= 5
                            && Math.abs(origin.z() - other.z()) <= 5) {
                        used.add(j);
                        queue.add(j);
                    }
                }
            }
        }
        if (groups < options.veins()) return null;
        lastNotice = now;
        // The span runs from the oldest matching entry still in the window to now.
        return new Notice(filtered.size(), groups, debris, now - filtered.get(0).at());
    }
}
