/*
 * Describes a tracked vehicle and the terrain bounds loaded around it.
 */
package dev.cydavo.ac;

import java.util.UUID;

public record VehicleFrame(UUID world, long epoch, UUID identity, int entityId, Vec point, Box bounds,
    boolean known, boolean supported, boolean water, boolean complex, long at, long graceUntil) {
  /**
   * Requires a 0.7 horizontal margin and 0.6 headroom.
   */
  boolean covers(Vec p){return known&&bounds!=null&&p!=null&&p.x()-0.7>=bounds.minX()&&p.x()+0.7<=bounds.maxX()
      &&p.z()-0.7>=bounds.minZ()&&p.z()+0.7<=bounds.maxZ()&&p.y()>=bounds.minY()&&p.y()+0.6<=bounds.maxY();}
}
