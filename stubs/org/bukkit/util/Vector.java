// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.util;

public class Vector implements Cloneable {
    private double x, y, z;

    public Vector() {}
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector add(Vector o) { x += o.x; y += o.y; z += o.z; return this; }
    public Vector multiply(double f) { x *= f; y *= f; z *= f; return this; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    /**
     * A zero vector stays unchanged in this stub, unlike Bukkit, which divides by zero and gives
     * NaN.
     */
    public Vector normalize() { double l = length(); return l == 0 ? this : multiply(1 / l); }
    @Override public Vector clone() { return new Vector(x, y, z); }
    @Override public String toString() { return x + "," + y + "," + z; }
}
