/*
 * Builds the console startup banner: a dark-grey rule, then colour-coded Russian lines showing
 * version, engine, mode, blocking, kick and audit status, then the same rule again.
 */
package dev.cydavo.ac;

import java.util.List;

final class StartupBanner {
  /**
   * Blocking reads as enabled only when kicks are on (balanced mode) and the engine's mitigate
   * option is set, so observe mode shows both blocking and kicks off whatever mitigate says; the
   * engine name passes through Text.plain with limit 80.
   */
  static List<String> lines(String version, Settings settings, String engine) {
    return List.of(
      "\u00a78\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501",
      "§b§l  CydavoAntiCheat §r§8• §f" + version,
      "§7  Независимая защита сервера §8| §aДвижок запущен",
      "§7  Ядро: §f" + Text.plain(engine, 80),
      "§7  Режим: §f" + (settings.kicks() ? "balanced" : "observe")
        + " §8| §7Блокировка: §f" + (settings.kicks() && settings.engine().mitigate() ? "включена" : "выключена")
        + " §8| §7Кики: §f" + (settings.kicks() ? "включены" : "выключены"),
      "§7  Аудит: §f" + (settings.audit().enabled() ? "включён" : "выключен")
        + " §8| §7Сервер: §f" + settings.audit().serverLabel(),
      "§7  Персонал: §fАдмин §8/ §fМодератор §8/ §fХелпер §8| §b/iac help",
      "\u00a78\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"
    );
  }
}
