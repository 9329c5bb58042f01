/*
 * Carries one player's world, motion context, reach values, support boxes and terrain for a check
 * pass; the shorter constructors fill in a ray padding of 0.13 and, for the shortest, an unknown
 * terrain.
 */
package dev.cydavo.ac;

import java.util.List;
import java.util.UUID;

/// Immutable snapshot of a player's state.
public record PlayerFrame(
        UUID world,
        long epoch,
        int entityId,
        MotionModel.Context motion,
        double eyeHeight,
        double entityReach,
        double blockReach,
        List<Box> supports,
        boolean geometryKnown,
        boolean unusualWeapon,
        TerrainFrame terrain,
        double rayPadding
) {
    /**
     * Copying keeps later changes to the caller's list out of the record and stores an
     * unmodifiable list; List.copyOf rejects a null list or null boxes.
     */
    public PlayerFrame {
        supports = List.copyOf(supports);
    }

    public PlayerFrame(UUID world, long epoch, int entityId, MotionModel.Context motion,
                       double eyeHeight, double entityReach, double blockReach,
                       List<Box> supports, boolean geometryKnown, boolean unusualWeapon,
                       TerrainFrame terrain) {
        this(world, epoch, entityId, motion, eyeHeight, entityReach, blockReach,
                supports, geometryKnown, unusualWeapon, terrain, 0.13D);
    }

    public PlayerFrame(UUID world, long epoch, int entityId, MotionModel.Context motion,
                       double eyeHeight, double entityReach, double blockReach,
                       List<Box> supports, boolean geometryKnown, boolean unusualWeapon) {
        this(world, epoch, entityId, motion, eyeHeight, entityReach, blockReach, supports,
                geometryKnown, unusualWeapon, TerrainFrame.UNKNOWN, 0.13D);
    }

    /// Whether the point rests on top of one of the support boxes.
    public boolean supported(Vec point) {
        for (Box support : supports) {
            // A point counts as supported when its height is within 0.14 of a box top and a 0.29
            // margin around it overlaps the box on x and z; for example, x=10.2 touches a box with
            // minX 10.45, since 10.49 > 10.45.
            if (Math.abs(point.y() - support.maxY()) < 0.14D
                    && point.x() + 0.29D > support.minX()
                    && point.x() - 0.29D < support.maxX()
                    && point.z() + 0.29D > support.minZ()
                    && point.z() - 0.29D < support.maxZ()) {
                return true;
            }
        }
        return false;
    }
}
