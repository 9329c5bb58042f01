/*
 * Axis-aligned box of doubles supporting union, uniform growth, distance to a point and a
 * slab-method ray test.
 */
package dev.cydavo.ac;

public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    public Box union(Box other) {
        return new Box(Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ),
                Math.max(maxX, other.maxX), Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
    }

    public Box expand(double amount) {
        return new Box(minX - amount, minY - amount, minZ - amount, maxX + amount, maxY + amount, maxZ + amount);
    }

    /**
     * Each axis gap is zero while the point lies within that axis's range, so an inside point
     * gives 0; e.g. box 0..1 on every axis and point (2, 0.5, 0.5) give 1.
     */
    public double distance(Vec point) {
        double dx = Math.max(0, Math.max(minX - point.x(), point.x() - maxX));
        double dy = Math.max(0, Math.max(minY - point.y(), point.y() - maxY));
        double dz = Math.max(0, Math.max(minZ - point.z(), point.z() - maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Returns the entry parameter along direction, in multiples of its length, clipped to [0,
     * maximum], or positive infinity on a miss; an origin inside the box gives 0.
     */
    public double ray(Vec origin, Vec direction, double maximum) {
        double near = 0, far = maximum;
        double[] o = {origin.x(), origin.y(), origin.z()}, d = {direction.x(), direction.y(), direction.z()};
        double[] lower = {minX, minY, minZ}, upper = {maxX, maxY, maxZ};
        for (int i = 0; i < 3; i++) {
            // A ray parallel to this slab can only hit if its origin already lies within the slab.
            if (Math.abs(d[i]) < 1.0e-12) {
                if (o[i] < lower[i] || o[i] > upper[i]) return Double.POSITIVE_INFINITY;
                continue;
            }
            double a = (lower[i] - o[i]) / d[i], b = (upper[i] - o[i]) / d[i];
            near = Math.max(near, Math.min(a, b));
            far = Math.min(far, Math.max(a, b));
            if (near > far) return Double.POSITIVE_INFINITY;
        }
        return near;
    }
}
