/*
 * Holds solid and fluid boxes around one player inside known bounds and answers support, landing,
 * immersion and fluid-surface questions for a feet position. The compact constructor copies every
 * collection, so later changes to the caller's lists do not reach the frame. UNKNOWN is not known
 * and carries an exemption, so both covers and exempt turn callers away.
 */
package dev.cydavo.ac;

import java.util.List;
import java.util.Map;
import java.util.Set;

public record TerrainFrame(boolean known, Box bounds, List<Box> solids, List<Box> sourceFluids,
    List<Box> otherFluids, Set<String> exemptions, boolean headObstructed) {
  public static final TerrainFrame UNKNOWN =
      new TerrainFrame(false, null, List.of(), List.of(), List.of(), Set.of("unavailable"), false);

  public TerrainFrame { solids=List.copyOf(solids); sourceFluids=List.copyOf(sourceFluids); otherFluids=List.copyOf(otherFluids); exemptions=Set.copyOf(exemptions); }

  /**
   * The feet must sit 0.3 inside each horizontal edge with 1.8 of headroom below the top of the
   * bounds.
   */
  public boolean covers(Vec p) {
    return known && bounds!=null && p!=null && p.x()-0.30>=bounds.minX() && p.x()+0.30<=bounds.maxX()
        && p.z()-0.30>=bounds.minZ() && p.z()+0.30<=bounds.maxZ() && p.y()>=bounds.minY() && p.y()+1.8<=bounds.maxY();
  }

  public boolean supported(Vec p) {
    // Standing counts within 0.14 above or below any solid top that the feet overlap.
    return solids.stream().anyMatch(b -> Math.abs(p.y()-b.maxY()) < 0.14D && overlapsFeet(b,p));
  }

  public boolean canLand(Vec from, double drop) {
    return solids.stream().anyMatch(b -> from.y()>=b.maxY() && from.y()-b.maxY()<=drop && overlapsFeet(b,from));
  }

  public boolean immersed(Vec p) {
    // Source fluids count only when the feet are at least 0.12 below the surface, so treading a
    // source surface is not immersion; other fluids count on any overlap.
    return sourceFluids.stream().anyMatch(b -> p.y()<b.maxY()-0.12D && p.y()+1.7D>b.minY() && overlapsFeet(b,p))
        || otherFluids.stream().anyMatch(b -> p.y()<b.maxY() && p.y()+1.7D>b.minY() && overlapsFeet(b,p));
  }

  /** True only for a pure source-fluid surface body, not a waterfall, flow lip, or shoreline. */
  public boolean fluidPlane(Vec p) {
    if (!covers(p) || supported(p)) return false;
    // All four corners at ±0.25 must each lie over a source box within -0.115 to 0.120 of its top,
    // so one dry or flowing corner fails.
    for (double dx : new double[]{-0.25D, 0.25D}) for (double dz : new double[]{-0.25D, 0.25D}) {
      boolean found = false;
      for (Box box : sourceFluids) {
        if (p.x()+dx>=box.minX() && p.x()+dx<box.maxX() && p.z()+dz>=box.minZ() && p.z()+dz<box.maxZ()
            && p.y()-box.maxY()>=-0.115D && p.y()-box.maxY()<=0.120D) { found = true; break; }
      }
      if (!found) return false;
    }
    return true;
  }

  public boolean exempt() { return !exemptions.isEmpty(); }

  public Map<String,Object> diagnostic(Vec p) {
    return Map.of("known", known, "coversPosition", covers(p), "exemptions", exemptions,
        "solidBoxes", solids.size(), "sourceFluidBoxes", sourceFluids.size(),
        "otherFluidBoxes", otherFluids.size(), "fluidPlane", p!=null&&fluidPlane(p),
        "immersed", p!=null&&immersed(p), "supported", p!=null&&supported(p), "headObstructed", headObstructed);
  }

  /**
   * Strict comparisons with a 0.29 half-width mean a box only touching the feet edge does not
   * count.
   */
  private static boolean overlapsFeet(Box box, Vec p) {
    return p.x()+0.29D>box.minX() && p.x()-0.29D<box.maxX() && p.z()+0.29D>box.minZ() && p.z()-0.29D<box.maxZ();
  }
}
