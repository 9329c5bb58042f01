// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.util;

public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public double getHeight() { return maxY - minY; }
    public double getVolume() { return (maxX - minX) * (maxY - minY) * (maxZ - minZ); }
    public double getWidthX() { return maxX - minX; }
    public double getWidthZ() { return maxZ - minZ; }
    public BoundingBox shift(double x, double y, double z) {
        minX += x; minY += y; minZ += z; maxX += x; maxY += y; maxZ += z; return this;
    }
    public boolean contains(Vector p) {
        return p.getX() >= minX && p.getX() < maxX && p.getY() >= minY && p.getY() < maxY && p.getZ() >= minZ && p.getZ() < maxZ;
    }
    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }
    @Override public BoundingBox clone() { return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ); }
}
