/*
 * Limits movement packets with a bucket of 30 that refills at 21 per second, where each accepted
 * packet costs one. A deficit is tolerated for 2.5 s before limiting starts, and limiting rejects
 * packets until credit is back to 5.
 */
package dev.cydavo.ac;

import java.util.Map;

final class TimerGate {
  private static final double CAPACITY=30, RATE=21D/1000D;
  private long at=-1L, excessSince=-1L; private double credit=CAPACITY; private boolean limiting;
  private long accepted, rejected;

  synchronized void clear() { at=excessSince=-1L; credit=CAPACITY; limiting=false; accepted=rejected=0L; }

  synchronized boolean reject(long now, boolean timer) {
    if(!timer){clear();return false;}
    // A gap over 500 ms or a clock going backwards restarts with a full bucket.
    if(at<0L||now<at||now-at>500L){clear();at=now;}
    credit=Math.min(CAPACITY,credit+RATE*Math.max(0L,now-at)); at=now;
    if(limiting){if(credit>=5D){limiting=false;excessSince=-1L;} else if(credit<1D){rejected++;return true;}}
    credit-=1D;
    if(credit<0D){
      if(excessSince<0L)excessSince=now; if(now-excessSince>=2_500L){limiting=true;credit=0D;rejected++;return true;}
      // Debt is floored at -60, so recovery after a long burst stays bounded.
      credit=Math.max(-60D,credit);
    } else excessSince=-1L;
    accepted++;return false;
  }

  synchronized Map<String,Object> diagnostic() {
    return Map.of("credit",credit,"limiting",limiting,"acceptedPackets",accepted,"rejectedPackets",rejected,"ratePerSecond",21D);
  }
}
