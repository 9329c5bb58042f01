/*
 * Decides whether a line of sight between two boxes is blocked by wall boxes. Walls are first
 * merged along shared faces, and then each merged wall is tested on its own: it hides the target
 * only when every segment from the 8 corners of one box to the 8 corners of the other hits its
 * slightly shrunken interior. The adjacent-target variant lets target corners rest on the wall's
 * surface without counting as visible. Blocking that needs several separate merged walls together
 * is not detected.
 */
package dev.cydavo.ac;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class WallGeometry {
  private WallGeometry() {}

  static boolean hidden(Box from, Box to, List<Box> walls) {
    return hidden(from, to, walls, false);
  }

  static boolean hiddenAdjacentTarget(Box from, Box to, List<Box> walls) {
    return hidden(from, to, walls, true);
  }

  // True when a single merged wall blocks every corner-to-corner line between the boxes.
  private static boolean hidden(Box from, Box to, List<Box> walls, boolean adjacentTarget) {
    // More than 512 walls merge to an empty list, so the result is false.
    for (Box wall : merge(walls)) {
      Box interior = wall.expand(-.02d);
      boolean hidden = true;
      for (Vec origin : corners(from)) {
        // An origin corner within 0.05 of the wall makes this wall unable to hide.
        if (wall.distance(origin) < .05d) { hidden = false; break; }
        for (Vec target : corners(to)) {
          if (adjacentTarget ? interior.distance(target) < 1.0E-7d
              : wall.distance(target) < .05d) { hidden = false; break; }
          Vec delta = target.subtract(origin);
          double distance = delta.length();
          // Segments shorter than 0.1 count as unblocked, and the ray stops 0.05 short of the
          // target; a non-finite travel distance marks the wall as not hiding.
          double traveled = distance < .1d ? Double.NaN
              : interior.ray(origin, delta.multiply(1d / distance), distance - .05d);
          if (!Double.isFinite(traveled)) { hidden = false; break; }
        }
        if (!hidden) break;
      }
      if (hidden) return true;
    }
    return false;
  }

  /**
   * Corners are ordered with x varying slowest and z fastest.
   */
  static List<Vec> corners(Box box) {
    List<Vec> result = new ArrayList<>(8);
    for (double x : new double[] { box.minX(), box.maxX() })
      for (double y : new double[] { box.minY(), box.maxY() })
        for (double z : new double[] { box.minZ(), box.maxZ() })
          result.add(new Vec(x, y, z));
    return result;
  }

  // Joins boxes that touch face to face, sweeping along Y, then X, then Z.
  static List<Box> merge(List<Box> boxes) {
    if (boxes.size() > 512) return List.of();
    List<Box> merged = new ArrayList<>(boxes);
    // Merges along Y, then X, then Z; sorting by the cross-section on the other two axes first
    // places boxes with the same cross-section next to each other, ordered along the merge axis,
    // so for example boxes spanning y 0–1 and y 1–2 with equal x and z become one box spanning y
    // 0–2.
    for (int axis: new int[]{1, 0, 2}) {
      final int firstAxis = (axis + 1) % 3, secondAxis = (axis + 2) % 3;
      merged.sort(Comparator.comparingDouble((Box box) -> low(box, firstAxis))
          .thenComparingDouble(box -> high(box, firstAxis))
          .thenComparingDouble(box -> low(box, secondAxis))
          .thenComparingDouble(box -> high(box, secondAxis))
          .thenComparingDouble(box -> low(box, axis)));
      List<Box> next = new ArrayList<>();
      for (Box box : merged) {
        int last = next.size() - 1;
        // Only the last emitted box is compared, so touching boxes that are separated in sort
        // order stay apart.
        if (last >= 0 && adjacent(next.get(last), box, axis)) next.set(last, next.get(last).union(box));
        else next.add(box);
      }
      merged = next;
    }
    return merged;
  }

  private static boolean eq(double a, double b) { return Math.abs(a - b) < 1e-7; }
  private static double low(Box box, int axis) { return axis == 0 ? box.minX()
      : axis == 1 ? box.minY() : box.minZ(); }
  private static double high(Box box, int axis) { return axis == 0 ? box.maxX()
      : axis == 1 ? box.maxY() : box.maxZ(); }
  /**
   * True when the boxes share an extent on the two other axes and touch faces on this axis in
   * either order, within 1e-7.
   */
  private static boolean adjacent(Box a, Box b, int axis) {
    return switch (axis) {
      case 0 -> eq(a.minY(), b.minY()) && eq(a.maxY(), b.maxY()) && eq(a.minZ(), b.minZ())
          && eq(a.maxZ(), b.maxZ()) && (eq(a.maxX(), b.minX()) || eq(b.maxX(), a.minX()));
      case 1 -> eq(a.minX(), b.minX()) && eq(a.maxX(), b.maxX()) && eq(a.minZ(), b.minZ())
          && eq(a.maxZ(), b.maxZ()) && (eq(a.maxY(), b.minY()) || eq(b.maxY(), a.minY()));
      default -> eq(a.minX(), b.minX()) && eq(a.maxX(), b.maxX()) && eq(a.minY(), b.minY())
          && eq(a.maxY(), b.maxY()) && (eq(a.maxZ(), b.minZ()) || eq(b.maxZ(), a.minZ()));
    };
  }
}
