package dev.cydavo.ac;

/** Plans correction destinations for rejected movement. */
final class MovementCorrections {
    private MovementCorrections() {
    }

    /** Picks a correction destination for the given check, or null when none is available. */
    static Vec plan(String check, MotionModel model, TerrainFrame frame) {
        Vec origin = model.point();
        if (origin == null) return null;
        // Timer rejections stay at the current point.
        if ("Timer".equals(check)) return origin;
        if (("Speed".equals(check) || "NoSlow".equals(check)) && model.speedCorrection() != null) {
            Vec speed = model.speedCorrection();
            // The speed correction is only used when the straight path to it is clear. Otherwise
            // the safe point is used.
            return pathClear(origin, speed, frame) ? speed : model.safe();
        }
        if ("Jesus".equals(check) && frame.fluidPlane(origin)) {
            return descend(origin, frame, true);
        }
        if ("Fly".equals(check) || "AirJump".equals(check)) {
            // Prefer dropping straight down to a clear position.
            Vec down = descend(origin, frame, false);
            if (down != null) return down;
        }
        return model.safe();
    }

    /** Searches up to one block downward for a clear position; fluid callers keep to immersed positions. */
    static Vec descend(Vec origin, TerrainFrame frame, boolean fluid) {
        // The starting point itself must be clear, or no descent is attempted.
        if (!frame.covers(origin) || frame.exempt() || !clear(origin, frame)) return null;
        Vec best = null;
        for (int step = 1; step <= 8; step++) {
            Vec value = origin.add(new Vec(0, -0.125D * step, 0));
            if (!clear(value, frame)) break;
            if (fluid && !frame.immersed(value)) {
                // In fluid mode, non-immersed positions are skipped. Past the second step, the
                // first one ends the search with the last immersed position.
                if (step > 2) return best;
            } else best = value;
        }
        return best;
    }

    static boolean pathClear(Vec from, Vec to, TerrainFrame frame) {
        if (from == null || to == null || !from.finite() || !to.finite() || from.distance(to) > 16) return false;
        // Samples every 0.125 along the path, including both ends. Paths over 16 blocks are
        // refused.
        int steps = Math.max(1, (int) Math.ceil(from.distance(to) / 0.125D));
        Vec delta = to.subtract(from);
        for (int i = 0; i <= steps; i++) {
            if (!clear(from.add(delta.multiply(i / (double) steps)), frame)) return false;
        }
        return true;
    }

    static boolean clear(Vec feet, TerrainFrame frame) {
        if (!frame.covers(feet)) return false;
        var box = body(feet);
        // Every solid in the frame is tested, with touching faces not counted as overlap.
        return frame.solids().stream().noneMatch(solid -> intersects(box, solid));
    }

    /** Player bounding box shrunk by a millimetre on each side to absorb float error. */
    static Box body(Vec feet) {
        return new Box(feet.x() - 0.299D, feet.y() + .001D, feet.z() - 0.299D,
                feet.x() + 0.299D, feet.y() + 1.799D, feet.z() + 0.299D);
    }

    static boolean intersects(Box a, Box b) {
        return a.minX() < b.maxX() && a.maxX() > b.minX() && a.minY() < b.maxY()
                && a.maxY() > b.minY() && a.minZ() < b.maxZ() && a.maxZ() > b.minZ();
    }
}
