package dev.cydavo.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /iac subcommands, tab completion, the journals and the audit export. */
class CommandsTest {
    private static final String P = "§8[§bCydavoAC§8] §r";
    @TempDir Path root;

    private Path data() { return root.resolve("plugins/CydavoAC"); }

    private String all(Path dir, String glob) throws Exception {
        StringBuilder out = new StringBuilder();
        try (var files = Files.newDirectoryStream(dir, glob)) {
            for (Path file : files) out.append(Files.readString(file));
        }
        return out.toString();
    }

    @Test
    void subcommandsAnswerRefuseAndCheckArguments() throws Exception {
        String out = Scenario.play(root, "join Mod op", "join Alice",
            "cmd Mod iac help", "cmd Mod iac status", "cmd Mod iac suspects", "cmd Mod iac info Alice",
            "cmd Mod iac info Bob", "cmd Mod iac grace Alice 0", "cmd Mod iac grace Alice 601", "cmd Mod iac alerts maybe",
            "cmd Mod iac reset", "cmd Mod iac nonsense", "cmd Mod iac grace Alice 30", "cmd console iac reset Alice",
            "cmd console iac alerts", "cmd Alice iac status", "cmd Alice iac reload", "cmd Alice iac alerts off",
            "cmd Alice iac reset Mod", "cmd Alice iac audit status", "stop");
        assertTrue(out.contains("[Mod] " + P + "§bCydavoAC §f2.6.0-rc.1 §7— независимый движок"), out);
        assertFalse(out.contains("2.3.0-beta.3"), out);
        assertTrue(out.contains("[Mod] " + P + "§7Режим: §fbalanced §7| движок: §fCydavoAC 2.6.0-rc.1 / PacketEvents 2.14.0"), out);
        assertTrue(out.contains("[Mod] " + P + "§7TPS: §f"), out);
        assertTrue(out.contains("[Mod] " + P + "§7Игроков с накопленными нарушениями нет."), out);
        assertTrue(out.contains("[Mod] " + P + "§eAlice §7| клиент: §f"), out);
        assertTrue(out.contains("[Mod] " + P + "§7Риск: §c0.0 §7| для кика: §c0.0"), out);
        assertEquals(1, Scenario.count(out, "[Mod] " + P + "§cИгрок не найден онлайн."), out);
        assertEquals(2, Scenario.count(out, "[Mod] " + P + "§cДопускается 1..600 секунд."), out);
        assertTrue(out.contains("[Mod] " + P + "§c/iac alerts [on|off]"), out);
        assertTrue(out.contains("[Mod] " + P + "§c/iac reset <игрок>"), out);
        assertTrue(out.contains("[Mod] " + P + "§cНеизвестная команда. /iac help"), out);
        assertTrue(out.contains("[Mod] " + P + "§aНакопление риска для Alice приостановлено на 30 сек."), out);
        assertTrue(out.contains("[console] " + P + "§aРиск Alice сброшен."), out);
        assertTrue(out.contains("[console] " + P + "§7Настрой alerts.console в config.yml."), out);
        for (String permission : List.of("info", "reload", "alerts", "admin", "audit"))
            assertTrue(out.contains("[Alice] " + P + "§cНет права invizac." + permission + "."), out);
        // The refused reset left no evidence; the console's reset and Mod's grace did.
        String evidence = Scenario.evidence(root);
        assertEquals(1, Scenario.count(evidence, "\"type\":\"manual-reset\""), evidence);
        assertTrue(evidence.contains("\"actor\":\"CONSOLE\""), evidence);
        assertTrue(evidence.contains("\"type\":\"manual-grace\"") && evidence.contains("\"seconds\":30"), evidence);
    }

    @Test
    void reloadAppliesAnEditedConfigAndRefusesABadOneKeepingTheOld() throws Exception {
        Scenario.config(root);
        String out = Scenario.live(root, console -> {
            console.send("§7Режим: §f", 1, "join Mod op", "cmd Mod iac status");
            Scenario.config(root, "mode: balanced|mode: observe");
            console.send("§7Режим: §f", 2, "cmd Mod iac reload", "cmd Mod iac status");
            Scenario.config(root, "alert-score: 4|alert-score: 45");
            console.send("§7Режим: §f", 3, "cmd Mod iac reload", "cmd Mod iac status");
        });
        List<String> modes = out.lines().filter(line -> line.contains("§7Режим: §f")).toList();
        assertEquals(List.of("balanced", "observe", "observe"), modes.stream().map(m -> m.substring(m.indexOf("§7Режим: §f") + 11).split(" ")[0]).toList(), out);
        assertTrue(out.contains("[Mod] " + P + "§aКонфигурация проверена и применена."), out);
        assertTrue(out.contains("[Mod] " + P + "§cКонфигурация не применена: alert-score должен быть меньше kick-score"), out);
    }

    @Test
    void alertsOffIsKeptAcrossARestart() throws Exception {
        String out = Scenario.play(root, "join Mod op", "cmd Mod iac alerts off", "stop");
        assertTrue(out.contains("[Mod] " + P + "§7Уведомления выключены."), out);
        assertTrue(Files.readString(data().resolve("alerts.yml")).contains(": false"));
        // After the restart a bare "alerts" toggles the kept "off" to on (the default would be on, so off).
        out = Scenario.play(root, "join Mod op", "cmd Mod iac alerts", "stop");
        assertTrue(out.contains("[Mod] " + P + "§aУведомления включены."), out);
    }

    @Test
    void auditTraceAndMarkGoToTheJournal() throws Exception {
        String out = Scenario.play(root, "join Mod op", "join Alice",
            "cmd Mod iac audit start Alice 30", "cmd Mod iac audit mark Alice fly", "cmd Mod iac audit status",
            "cmd Mod iac audit stop Alice", "cmd Mod iac audit stop Alice", "cmd Mod iac audit start Alice 9",
            "cmd Mod iac audit start Bob", "cmd Mod iac audit mark Alice no/label", "cmd Mod iac audit label lab_1",
            "cmd Mod iac audit label", "stop");
        assertTrue(out.contains("[Mod] " + P + "§aПодробная запись Alice включена на 30 сек."), out);
        assertTrue(out.contains("[Mod] " + P + "§aМетка теста сохранена: fly"), out);
        assertTrue(out.contains("[Mod] " + P + "§eAlice §7— запись ещё "), out);
        assertTrue(out.contains("[Mod] " + P + "§aЗапись остановлена. События сохранены."), out);
        assertTrue(out.contains("[Mod] " + P + "§7Для игрока нет активной записи."), out);
        assertTrue(out.contains("[Mod] " + P + "§cДлительность: 10.."), out);
        assertTrue(out.contains("[Mod] " + P + "§cИгрок не найден онлайн."), out);
        assertTrue(out.contains("[Mod] " + P + "§cМетка: 1..32 латинских букв, цифр, _ или -. Например"), out);
        assertTrue(out.contains("[Mod] " + P + "§aМетка этого запуска: lab_1."), out);
        assertTrue(out.contains("[Mod] " + P + "§7/iac audit status | label <сервер>"), out);
        String journal = all(data().resolve("audit"), "*.jsonl");
        for (String[] entry : new String[][] {{"trace-start", "\"seconds\":30"}, {"test-marker", "\"label\":\"fly\""}, {"trace-stop", "\"player\":\"Alice\""}}) {
            List<String> found = journal.lines().filter(line -> line.contains("\"type\":\"" + entry[0] + "\"")).toList();
            assertEquals(1, found.size(), journal);
            assertTrue(found.get(0).contains(entry[1]) && found.get(0).contains("\"actor\":\"Mod\""), found.get(0));
        }
    }

    @Test
    void auditExportWritesAZipAndRefusesASecondWithinAMinute() throws Exception {
        String out = Scenario.play(root, "join Mod op", "cmd Mod iac audit export", "tick 40",
            "cmd console iac audit export", "stop");
        assertTrue(out.contains("[Mod] " + P + "§aАрхив готов: §fplugins/CydavoAC/exports/invizac-audit-"), out);
        assertTrue(out.contains("[console] " + P + "§cАрхив не создан: Экспорт уже идёт или с прошлого запроса не прошла минута"), out);
        List<Path> zips;
        try (Stream<Path> files = Files.list(data().resolve("exports"))) { zips = files.toList(); }
        assertEquals(1, zips.size(), zips.toString());
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zips.get(0).toFile())) { zip.stream().map(ZipEntry::getName).forEach(names::add); }
        assertTrue(names.contains("environment.json") && names.contains("manifest.json"), names.toString());
        assertTrue(names.stream().anyMatch(name -> name.startsWith("audit/") && name.endsWith(".jsonl")), names.toString());
    }

    @Test
    void tabCompletionFollowsTheSendersPermissions() {
        String out = Scenario.play(root, "join Mod op", "join Alice",
            "complete Mod iac ", "complete Mod invizac a", "complete Mod iac audit ", "complete Mod iac audit mark Alice m",
            "complete Mod iac grace A", "complete Mod iac alerts ", "complete Mod icheck ", "complete Mod icheck stop Alice ",
            "complete Alice iac ", "complete Alice icheck ", "perm Alice invizac.audit true", "complete Alice iac ",
            "complete console iac info ", "cmd Mod icheck Alice", "complete Alice icheck ", "complete Mod icheck stop ", "stop");
        assertTrue(out.contains("complete Mod: alerts audit grace help info reload reset status suspects\n"), out);
        assertTrue(out.contains("complete Mod: alerts audit\n"), out);
        assertTrue(out.contains("complete Mod: export mark start status stop\n"), out);
        assertTrue(out.contains("complete Mod: meteor-killaura meteor-reach\n"), out);
        assertEquals(2, Scenario.count(out, "complete Mod: Alice\n"), out); // grace A; stop of Mod's own check on Alice
        assertTrue(out.contains("complete Mod: off on\n"), out);
        assertTrue(out.contains("complete Mod: Alice Mod extend list msg start stop take\n"), out);
        assertTrue(out.contains("complete Mod: cancelled failed passed\n"), out);
        assertTrue(out.contains("complete Alice: \ncomplete Alice: \ncomplete Alice: audit\n"), out);
        assertTrue(out.contains("complete CONSOLE: Alice Mod\n"), out);
        assertTrue(out.contains("complete Alice: reply\n"), out); // frozen without invizac.icheck
    }

    @Test
    void settingsTakeAnAlertScoreJustBelowKickScoreAndRefuseOneOutOfRange() throws Exception {
        File file = Scenario.config(root, "alert-score: 4|alert-score: 44.9").toFile();
        assertEquals(44.9, Settings.load(file).risk().alertScore());
        Scenario.config(root, "alert-score: 4|alert-score: 101", "kick-score: 45|kick-score: 150");
        assertEquals("risk.alert-score: ожидается число 1.0..100.0",
            assertThrows(IllegalArgumentException.class, () -> Settings.load(file)).getMessage());
    }
}
