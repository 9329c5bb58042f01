/*
 * Vector arithmetic in which every operation returns a new record and leaves its operands
 * unchanged; horizontal() measures only x and z, and finite() lets callers reject NaN or infinite
 * results.
 */
package dev.cydavo.ac;

/** Immutable 3D vector used by the independent engine. */
public record Vec(double x, double y, double z) {
    public static final Vec ZERO = new Vec(0.0, 0.0, 0.0);

    /** Unit look vector for yaw and pitch in degrees, Minecraft convention. */
    public static Vec look(float yaw, float pitch) {
        double yawRad = Math.toRadians(yaw), pitchRad = Math.toRadians(pitch), cos = Math.cos(pitchRad);
        // Example: yaw 90 and pitch 0 give about (-1, 0, 0); pitch 90 gives about (0, -1, 0),
        // looking straight down.
        return new Vec(-Math.sin(yawRad) * cos, -Math.sin(pitchRad), Math.cos(yawRad) * cos);
    }

    public Vec add(Vec other) { return new Vec(x + other.x, y + other.y, z + other.z); }
    public Vec subtract(Vec other) { return new Vec(x - other.x, y - other.y, z - other.z); }
    public Vec multiply(double factor) { return new Vec(x * factor, y * factor, z * factor); }
    public double distance(Vec other) { return subtract(other).length(); }
    public double length() { return Math.sqrt(x * x + y * y + z * z); }
    public double horizontal() { return Math.sqrt(x * x + z * z); }
    public boolean finite() { return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z); }
}
