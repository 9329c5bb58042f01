/*
 * Reads the YAML configuration file into one immutable settings record, range-checking numeric
 * options and cross-checking related ones before anything is built. load works section by section
 * (mode, safety limits, risk policy, freeze options, messages, alerts, nested option groups) and
 * throws IllegalArgumentException naming the bad path. The integer and number helpers supply the
 * default when a key is absent and reject non-numeric, non-finite or out-of-range values.
 */
package dev.cydavo.ac;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;

public record Settings(
  boolean kicks,
  EngineOptions engine,
  SafetyRules.Limits safety,
  RiskPolicy risk,
  String kickMessage,
  KickMessages kickMessages,
  boolean defaultAlerts,
  boolean consoleAlerts,
  boolean multiTarget,
  long targetWindowMs,
  int distinctTargets,
  int repeatWindows,
  long targetEvidenceMs,
  int timeoutSeconds,
  int maxCheckMinutes,
  int maxPerModerator,
  int reminderSeconds,
  Set<String> allowedCommands,
  String summonMessage,
  String releaseMessage,
  int retentionDays,
  AuditOptions audit,
  boolean startupBanner,
  OreOptions ores,
  PreventionOptions prevention
) {
  public static Settings load(File file) throws Exception {
    YamlConfiguration y = new YamlConfiguration();
    y.load(file);
    // Mode is case-insensitive; any value other than balanced or observe aborts loading.
    String mode = y.getString("mode", "balanced").toLowerCase(Locale.ROOT);
    if (!Set.of("balanced", "observe").contains(mode)) {
      throw new IllegalArgumentException("mode: balanced или observe");
    }

    var safety = new SafetyRules.Limits(
      integer(y, "safety.max-ping-ms", 350, 50, 3000),
      integer(y, "safety.max-jitter-ms", 100, 10, 2000),
      number(y, "safety.min-tps", 18.5, 10, 20),
      number(y, "safety.max-tick-ms", 150, 55, 1000),
      integer(y, "safety.recovery-ms", 5000, 1000, 60000),
      integer(y, "safety.join-grace-ms", 0, 0, 120000),
      integer(y, "safety.teleport-grace-ms", 1000, 500, 60000),
      integer(y, "safety.max-queue-age-ms", 1500, 100, 2000)
    );

    // Seconds are range-checked first, then multiplied as long, so the default 120 becomes 120000
    // ms and all spans compare in milliseconds.
    long windowMs = integer(y, "risk.window-seconds", 120, 30, 300) * 1000L;
    long kickSpan = integer(y, "risk.kick-min-span-seconds", 20, 10, 180) * 1000L;
    long singleSpan = integer(y, "risk.single-check-min-span-seconds", 50, 30, 240) * 1000L;
    // Defaults 20000 and 50000 are both below 120000, so they pass; a span equal to the window is
    // rejected.
    if (kickSpan >= windowMs || singleSpan >= windowMs) {
      throw new IllegalArgumentException("Окно risk должно быть больше минимального времени нарушений");
    }
    // Each configured name is normalised through CheckClassifier.classify(..., false).key(), so
    // the set holds keys rather than raw names.
    Set<String> singleAllow = y.getStringList("risk.single-check-allow").stream()
      .map(check -> CheckClassifier.classify(check, false).key())
      .collect(Collectors.toUnmodifiableSet());
    Set<String> safeSingles = Set.of(
      "simulation", "timer", "timera",
      "reach", "hitbox", "teleport",
      "speed", "fly", "jesus", "airjump", "phase", "occludedattack",
      "attackdirection", "vehiclefly", "vehiclespeed", "noslow"
    );
    // Only keys from this fixed list may be judged on a single check alone; an empty allow list
    // passes.
    if (!safeSingles.containsAll(singleAllow)) {
      throw new IllegalArgumentException("single-check-allow: неизвестное имя доказательной проверки");
    }
    // A missing key defaults to MOVEMENT and COMBAT, while an explicitly empty list yields an
    // empty set; an unknown name fails in CheckFamily.valueOf.
    Set<CheckFamily> persistentFamilies = (y.contains("risk.persistent-family-allow")
      ? y.getStringList("risk.persistent-family-allow")
      : List.of("MOVEMENT", "COMBAT")).stream()
        .map(value -> CheckFamily.valueOf(value.toUpperCase(Locale.ROOT)))
        .collect(Collectors.toUnmodifiableSet());
    // Any family other than MOVEMENT or COMBAT is rejected.
    if (!Set.of(CheckFamily.MOVEMENT, CheckFamily.COMBAT).containsAll(persistentFamilies)) {
      throw new IllegalArgumentException("persistent-family-allow: MOVEMENT, COMBAT или []") ;
    }
    long persistentSpan = integer(y, "risk.persistent-family-min-span-seconds", 25, 15, 180) * 1000L;
    if (persistentSpan >= windowMs) {
      throw new IllegalArgumentException("persistent-family время должно быть меньше окна risk");
    }
    var risk = new RiskPolicy(
      windowMs,
      number(y, "risk.half-life-seconds", 45, 10, 180),
      integer(y, "risk.per-check-interval-ms", 800, 400, 5000),
      integer(y, "risk.per-family-interval-ms", 400, 200, 3000),
      number(y, "risk.alert-score", 4, 1, 100),
      integer(y, "risk.alert-cooldown-ms", 4000, 1000, 60000),
      number(y, "risk.kick-score", 45, 30, 200),
      integer(y, "risk.kick-min-samples", 30, 20, 300),
      kickSpan,
      integer(y, "risk.kick-min-families", 2, 2, 4),
      integer(y, "risk.family-min-samples", 4, 3, 30),
      number(y, "risk.single-check-score", 18, 12, 300),
      integer(y, "risk.single-check-min-samples", 24, 16, 300),
      singleSpan,
      singleAllow,
      number(y, "risk.persistent-family-score", 22, 18, 300),
      integer(y, "risk.persistent-family-min-samples", 30, 24, 300),
      persistentSpan,
      persistentFamilies
    );
    // The alert and kick ranges overlap (1..100 and 30..200), so this ordering is checked
    // explicitly; defaults 4 and 45 pass.
    if (risk.alertScore() >= risk.kickScore()) throw new IllegalArgumentException("alert-score должен быть меньше kick-score");

    int checkMinutes = integer(y, "icheck.max-total-minutes", 30, 5, 60);
    int checkTimeout = integer(y, "icheck.timeout-seconds", 300, 60, 1800);
    // With the default 30 minutes the timeout may reach 1800 seconds; with 5 minutes it is capped
    // at 300.
    if (checkTimeout > checkMinutes * 60) throw new IllegalArgumentException("icheck.timeout-seconds превышает max-total-minutes");
    Set<String> frozenCommands = y.getStringList("icheck.allowed-commands").stream()
      .map(value -> value.toLowerCase(Locale.ROOT))
      .collect(Collectors.toUnmodifiableSet());
    // A missing list reads as empty and so fails here, since icheck must stay usable while frozen.
    if (!frozenCommands.contains("icheck")) throw new IllegalArgumentException("icheck.allowed-commands должен включать icheck");

    String kickMessage = y.getString(
      "risk.kick-message",
      "&cCydavoAntiCheat\n&f{reason}\n&7Если это ошибка, сообщи администрации время и свой ник."
    );
    // kicks is true only in balanced mode, so observe disables it; the evidence window is
    // converted to milliseconds like the risk spans.
    var settings = new Settings(
      mode.equals("balanced"), EngineOptions.load(y), safety, risk,
      kickMessage,
      KickMessages.load(y, kickMessage),
      y.getBoolean("alerts.enabled-by-default", true),
      y.getBoolean("alerts.console", true),
      y.getBoolean("heuristics.multi-target.enabled", true),
      integer(y, "heuristics.multi-target.window-ms", 400, 100, 1000),
      integer(y, "heuristics.multi-target.distinct-players", 4, 3, 10),
      integer(y, "heuristics.multi-target.repeat-windows", 4, 3, 20),
      integer(y, "heuristics.multi-target.evidence-window-seconds", 20, 5, 60) * 1000L,
      checkTimeout,
      checkMinutes,
      integer(y, "icheck.max-per-moderator", 3, 1, 20),
      integer(y, "icheck.reminder-seconds", 20, 5, 120),
      frozenCommands,
      y.getString("icheck.summon-message", "&cПроверка. Напиши Discord в чат. Модератор: {moderator}."),
      y.getString("icheck.release-message", "&aПроверка завершена: {reason}."),
      integer(y, "logging.retention-days", 14, 1, 365),
      AuditOptions.load(y),
      y.getBoolean("startup-banner", true),
      OreOptions.load(y),
      PreventionOptions.load(y)
    );
    // Extra validation runs after the record is built, so a failure here still discards it.
    Hardening.validateOptions(y);
    return settings;
  }

  /**
   * y.get returns the fallback when the path is absent, so defaults pass through the same range
   * check; 2.0 is accepted as 2, while 2.5 fails because its double value differs from its int
   * value.
   */
  static int integer(YamlConfiguration y, String path, int fallback, int min, int max) {
    Object raw = y.get(path, fallback);
    // YAML поддерживает 1e999; конвертация такого числа в int превращает
    // ошибку конфигурации в Integer.MAX_VALUE.
    if (!(raw instanceof Number n)
      || !Double.isFinite(n.doubleValue())
      || n.doubleValue() != n.intValue()
      || n.intValue() < min
      || n.intValue() > max) {
      throw new IllegalArgumentException(path + ": ожидается целое " + min + ".." + max);
    }
    return n.intValue();
  }

  /**
   * Same contract as integer for doubles, without the whole-number rule; NaN and infinities fail
   * the finiteness test.
   */
  private static double number(YamlConfiguration y, String path, double fallback, double min, double max) {
    Object raw = y.get(path, fallback);
    if (!(raw instanceof Number n) || !Double.isFinite(n.doubleValue()) || n.doubleValue() < min || n.doubleValue() > max) {
      throw new IllegalArgumentException(path + ": ожидается число " + min + ".." + max);
    }
    return n.doubleValue();
  }
}
