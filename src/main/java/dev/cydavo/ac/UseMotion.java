/*
 * While an item is in use on solid ground, each step's horizontal distance adds to a running path,
 * and a deque of (time, path) marks keeps at most one second and 64 entries. The distance covered
 * since the oldest mark is compared with an allowance scaled by window length and ping. Three
 * excesses without enough calm samples in between reject, and each calm sample lowers the count by
 * one.
 */
package dev.cydavo.ac;

import java.util.ArrayDeque;
import java.util.Map;

/** Detects sustained horizontal ground travel while the player is using an item. */
final class UseMotion {
  private record Step(long at, double path) {}
  private final ArrayDeque<Step> steps=new ArrayDeque<>();
  private long began=-1L, previousAt=-1L; private double path; private int excess;

  void clear(){steps.clear();path=0D;excess=0;began=previousAt=-1L;}

  MotionModel.Decision evaluate(Vec from,Vec to,MotionModel.Context context,TerrainFrame frame,long now,boolean trustworthy){
    if(!trustworthy||!context.usingItem()||context.privileged()||now<context.impulseUntil()
        ||!frame.covers(from)||!frame.covers(to)||frame.exempt()||frame.headObstructed()
        ||frame.immersed(to)||!frame.supported(from)||!frame.supported(to)){clear();return MotionModel.Decision.ok();}
    long gap=previousAt<0L?-1L:now-previousAt;
    // A gap outside 25 to 125 ms starts a fresh window at zero path.
    if(gap<25L||gap>125L){clear();began=previousAt=now;steps.add(new Step(now,0D));return MotionModel.Decision.ok();}
    previousAt=now; path+=to.subtract(from).horizontal();
    steps.addLast(new Step(now,path)); while(steps.size()>1&&now-steps.peekFirst().at()>1_000L) steps.removeFirst();
    while(steps.size()>64)steps.removeFirst();
    Step start=steps.peekFirst(); long window=now-start.at();
    // Example: horizontalPerTick 0.13 over 700 ms gives 0.13 × 20 × 0.75 = 1.95, plus 0.45, plus
    // 0.06 for 100 ms ping, so 2.46.
    double allowance=Math.max(.1D,Math.min(.2D,context.horizontalPerTick()))*20D*(window+50D)/1_000D+.45D+Math.min(.3D,Math.max(0,context.ping())*.0006D);
    // Evidence needs 800 ms since the start, a 700 ms window and twelve marks.
    boolean strongEvidence=now-began>=800L&&window>=700L&&steps.size()>=12; double used=path-start.path();
    if(strongEvidence&&used>allowance){if(++excess>=3)return MotionModel.Decision.reject("NoSlow","sustained ground item-use path exceeds short-window allowance");}
    else excess=Math.max(0,excess-1);
    return MotionModel.Decision.ok();
  }

  Map<String,Object> diagnostic(){return Map.of("samples",steps.size(),"excess",excess,"path",path);}
}
