/*
 * Immutable bundle of risk-scoring thresholds: the window, decay half-life, sampling intervals,
 * alert and kick scores, and the minimum evidence needed for multi-family, single-check and
 * persistent-family decisions.
 */
package dev.cydavo.ac;

import java.util.Set;

public record RiskPolicy(
  long windowMs,
  double halfLifeSeconds,
  long perCheckMs,
  long perFamilyMs,
  double alertScore,
  long alertCooldownMs,
  double kickScore,
  int minSamples,
  long minSpanMs,
  int minFamilies,
  int familyMinSamples,
  double singleScore,
  int singleSamples,
  long singleSpanMs,
  Set<String> singleAllow,
  double persistentScore,
  int persistentSamples,
  long persistentSpanMs,
  Set<CheckFamily> persistentFamilies
) {
  public RiskPolicy {
    // Set.copyOf makes both sets unmodifiable and detached from the caller's sets, and rejects
    // null sets or null elements.
    singleAllow = Set.copyOf(singleAllow);
    persistentFamilies = Set.copyOf(persistentFamilies);
  }
}
