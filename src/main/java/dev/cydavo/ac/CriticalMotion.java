/*
 * Flags repeated tiny hops made just before attacks. movement() tracks a low hop and records the
 * time it lands back at its starting height. attack() turns a ready time at most 200 ms old into
 * an episode and reports clustered episodes. The instance lock guards all shared state.
 */
package dev.cydavo.ac;

import java.util.ArrayDeque;
import java.util.Map;

final class CriticalMotion {
    private final ArrayDeque<Long> episodes = new ArrayDeque<>();
    /**
     * A negative start means no hop is in progress, and -10,000 means no ready time.
     */
    private long start = -1, ready = -10_000L;
    private Vec base;
    private double highest;
    synchronized void clear(){start=-1;ready=-10_000L;base=null;highest=0;episodes.clear();}
    // Tracks a small hop that lands back on the starting height; a completed hop marks the time as ready.
    synchronized void movement(Vec previous, Vec current, MotionModel.Context context, TerrainFrame terrain, long now, boolean inputMovement) {
        // Any exemption, impulse, ceiling, non-default gravity or jump velocity, immersion, or
        // position outside the frame resets everything.
        if (!inputMovement || context.privileged() || terrain.exempt() || now < context.impulseUntil() || terrain.headObstructed()
                || Math.abs(context.gravity()-0.08D) > 1.0E-5
                || Math.abs(context.jumpVelocity()-0.42D) > 1.0E-5 || !terrain.covers(previous)
                || !terrain.covers(current) || terrain.immersed(current)) { clear(); return; }
        double delta = current.y()-previous.y();
        if (start < 0) {
            // A rise of at most 0.20 from flat ground starts a hop. Otherwise, clear vertical or
            // horizontal movement discards a pending ready time.
            if (delta > 1.0E-7 && delta <= 0.20D && flat(terrain, previous)) {
                start=now; base=previous; highest=delta;
            } else if (Math.abs(delta)>0.002D || current.subtract(previous).horizontal()>0.08D) ready=-10_000L;
            return;
        }
        highest=Math.max(highest, current.y()-base.y());
        // The hop is abandoned after 250 ms, above a 0.20 peak, or after 0.08 of horizontal drift.
        if (now-start>250L || highest>0.20D || current.subtract(base).horizontal()>0.08D) { start=-1; return; }
        // For example, base 64.0, peak 64.1 and current 64.001 completes the hop.
        if (Math.abs(current.y()-base.y())<0.002D && highest>1.0E-7 && flat(terrain, base)) { ready=now; start=-1; }
    }
    // True when nothing solid is near the point above its height and all four corners rest on a surface at that height.
    static boolean flat(TerrainFrame terrain, Vec point) {
        for (Box box : terrain.solids()) if (box.minX()<point.x()+0.45D&&box.maxX()>point.x()-0.45D&&box.minZ()<point.z()+0.45D&&box.maxZ()>point.z()-0.45D&&box.maxY()>point.y()+0.002D&&box.minY()<point.y()+0.25D) return false;
        for (double x : new double[]{-0.25D, 0.25D}) for (double z : new double[]{-0.25D, 0.25D}) {
            boolean supported=false;
            for (Box box : terrain.solids()) if (Math.abs(box.maxY()-point.y())<0.002D&&point.x()+x>=box.minX()&&point.x()+x<=box.maxX()&&point.z()+z>=box.minZ()&&point.z()+z<=box.maxZ()){supported=true;break;}
            if (!supported) return false;
        }
        return true;
    }
    synchronized boolean attack(long now) {
        // Consuming ready lets one hop back at most one attack.
        if (now-ready<0L||now-ready>200L) return false; ready=-10_000L; episodes.addLast(now);
        while(!episodes.isEmpty()&&now-episodes.peekFirst()>10_000L)episodes.removeFirst();
        while(episodes.size()>32)episodes.removeFirst();
        // For example, episodes at 0, 600, 1200 and 1600 ms span 1600 ms, so this returns true.
        return episodes.size()>=4&&now-episodes.peekFirst()>=1500L;
    }
    synchronized Map<String,Object> diagnostic(){return Map.of("episodes",episodes.size(),"arcActive",start>=0,"readyAt",ready);}
}
