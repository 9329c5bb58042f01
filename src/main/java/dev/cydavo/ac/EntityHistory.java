/*
 * Keeps an immutable history of an entity's timestamped bounding boxes in one world; add returns a
 * new instance, and every query considers only samples taken between now and a ping-dependent
 * window before it.
 */
package dev.cydavo.ac;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public record EntityHistory(UUID world, List<EntityHistory.Sample> samples, boolean attackable) {
    public record Sample(long at, Box box) {
    }

    public EntityHistory {
        // List.copyOf leaves the record holding an unmodifiable list and rejects null samples.
        samples = List.copyOf(samples);
    }

    public EntityHistory add(long now, Box box, boolean attackable) {
        List<Sample> next = new ArrayList<>();
        for (Sample sample : samples)
            if (now - sample.at <= 1_600) next.add(sample);
        next.add(new Sample(now, box));
        while (next.size() > 36) next.remove(0);
        return new EntityHistory(world, next, attackable);
    }

    public double distance(Vec point, long now, int ping) {
        double best = Double.POSITIVE_INFINITY;
        // Lag-compensation window grows with ping, clamped to 200..1200 ms
        long window = Math.min(1_200, Math.max(200, ping + 200));
        for (Sample sample : samples)
            if (now >= sample.at && now - sample.at <= window)
                best = Math.min(best, sample.box.expand(0.10).distance(point));
        return best;
    }

    public boolean ray(Vec eye, Vec direction, double maximum, long now, int ping) {
        // Uses a hitbox expansion of 0.13.
        return ray(eye, direction, maximum, now, ping, 0.13);
    }

    public boolean ray(Vec eye, Vec direction, double maximum, long now, int ping, double hitboxExpansion) {
        long window = Math.min(1_200, Math.max(200, ping + 200));
        for (Sample sample : samples)
            if (now >= sample.at && now - sample.at <= window &&
                    Double.isFinite(sample.box.expand(hitboxExpansion).ray(eye, direction, maximum))) return true;
        return false;
    }

    public List<Map<String, Object>> diagnostic(long now, int ping) {
        long window = Math.min(1_200, Math.max(200, ping + 200));
        return samples.stream()
                .filter(sample -> now >= sample.at && now - sample.at <= window)
                .map(sample -> Map.<String, Object>of("ageMs", now - sample.at, "box", sample.box))
                .toList();
    }

    public Box envelope(long now, int ping) {
        long window = Math.min(1_200, Math.max(200, ping + 200));
        // Stays null when no sample falls inside the window, so callers receive null rather than
        // an empty box.
        Box box = null;
        for (Sample sample : samples)
            if (now >= sample.at && now - sample.at <= window)
                box = box == null ? sample.box : box.union(sample.box);
        return box;
    }
}
