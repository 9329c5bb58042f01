/*
 * Chooses where to put a player back after a movement check flags them, refining the general
 * MovementCorrections plan for Jesus, Fly and AirJump and falling back to it otherwise.
 */
package dev.cydavo.ac;

final class StrictCorrections {
  private StrictCorrections() {}

  /**
   * Для Fly/AirJump ищет самую высокую опору под игроком, иначе
   * возвращает близкую цель телепорта.
   */
  static Vec plan(String check, MotionModel model, TerrainFrame terrain, Vec teleportTarget) {
    Vec safe = model.point();
    // Without a model point or known terrain, the model's safe position is returned unchanged.
    if (safe == null || terrain == null || !terrain.known()) return model.safe();

    Vec water = "Jesus".equals(check) ? MovementCorrections.descend(safe, terrain, true) : null;
    // For Jesus, the point from MovementCorrections.descend is used only when terrain reports it
    // immersed.
    if (water != null && terrain.immersed(water)) return water;

    if ("Fly".equals(check) || "AirJump".equals(check)) {
      Vec air = null;
      // Among solids whose top lies at or below the player (0.001 tolerance), the highest
      // supported top reachable by a clear path wins, keeping x and z.
      for (Box box : terrain.solids()) {
        double top = box.maxY();
        Vec support = new Vec(safe.x(), top, safe.z());
        if (top <= safe.y() + 0.001 && (air == null || top > air.y())
          && terrain.supported(support) && MovementCorrections.pathClear(safe, support, terrain)) {
          air = support;
        }
      }
      if (air != null) return air;
      // Otherwise a finite teleport target within distance 32 is used.
      if (teleportTarget != null && teleportTarget.finite() && safe.distance(teleportTarget) <= 32D) {
        return teleportTarget;
      }
    }
    return MovementCorrections.plan(check, model, terrain);
  }
}
