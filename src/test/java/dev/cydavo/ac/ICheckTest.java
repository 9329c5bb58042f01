package dev.cydavo.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /icheck from the console through the real plugin, and the icheck settings it refuses. */
class ICheckTest {
    private static final String P = "§8[§bCydavoAC§8] §r";
    @TempDir Path root;

    @Test
    void moderatorFreezesTalksPrivatelyAndReleases() {
        String out = Scenario.play(root, "join Mod op", "join Alice", "join Bob", "join Mod2 op", "tick 2",
            "attack Bob Alice", "cmd Mod icheck Mod", "perm Bob invizac.icheck.exempt true", "cmd Mod icheck Bob",
            "cmd Mod icheck Alice", "cmd Mod2 icheck Alice", "tick 2", "teleport Alice 5.5 64 0.5", "move Alice 3.5 64 0.5 0 0 true", "cmd Alice spawn",
            "chat Alice hello mod", "chat Alice too fast", "cmd Mod icheck msg Alice hi", "cmd Mod icheck list",
            "cmd Mod icheck extend Alice 5", "cmd Mod icheck extend Alice 0", "cmd Mod icheck extend Alice 21",
            "cmd Mod icheck extend Alice 20", "cmd Mod icheck extend Alice 1",
            "tick 20", "cmd Alice icheck reply I am here", "attack Bob Alice",
            "perm Mod2 invizac.icheck.manage false", "cmd Mod2 icheck take Alice",
            "perm Mod2 invizac.icheck.manage true", "cmd Mod2 icheck take Alice",
            "cmd Mod2 icheck stop Alice passed", "attack Bob Alice", "tick 2", "move Alice 0.5 64 0.7 0 0 true",
            "cmd Mod2 icheck Alice", "tick 2", "move Alice 2.5 64 0.7 0 0 true", "quit Mod2", "cmd Mod icheck list", "stop");
        assertTrue(out.contains("[Alice] " + P + "§cПроверка. Напиши Discord в чат. Модератор: Mod."), out);
        assertTrue(out.contains("[Mod] " + P + "§aAlice заморожен."), out);
        assertTrue(out.contains("[Mod] " + P + "§cНельзя вызвать себя на проверку."), out);
        assertTrue(out.contains("[Mod] " + P + "§cЭтот игрок защищён правом invizac.icheck.exempt / bypass."), out);
        assertTrue(out.contains("[Mod2] " + P + "§cЭтот игрок уже на проверке."), out);
        assertTrue(out.contains("teleport Alice 5.500 64.000 0.500\nteleport Alice 0.500 64.000 0.500\n"), out); // teleported, then held at the anchor
        assertTrue(out.contains("[Alice] " + P + "§cВо время проверки эта команда недоступна."), out);
        assertTrue(out.contains("[Mod] " + P + "§d[Проверка] §fAlice §7→ §fI am here"), out);
        assertTrue(out.contains("[Mod] " + P + "§d[Проверка] §fAlice §7→ §fhello mod"), out);
        assertFalse(out.contains("§ftoo fast"), out); // within 200 ms of the last line
        assertFalse(out.contains("chat <Alice>") || out.contains("[Bob] <Alice>") || out.contains("[Mod] <Alice>"), out);
        assertFalse(out.lines().anyMatch(line -> line.startsWith("[Bob]") && line.contains("here")), out);
        assertTrue(out.contains("[Alice] " + P + "§d[Проверка] §fMod §7→ §fhi"), out);
        assertTrue(Pattern.compile("\\[Mod] .*§eAlice §7— Mod, осталось (300|29\\d) сек\\.").matcher(out).find(), out);
        assertTrue(Pattern.compile("\\[Alice] .*§7Проверка продлена\\. Осталось (600|59\\d) сек\\.").matcher(out).find(), out);
        // 0 minutes, then 21 past the 30-minute maximum, then 1 once 20 reached it exactly.
        assertTrue(Pattern.compile("\\[Alice] .*§7Проверка продлена\\. Осталось (1800|179\\d) сек\\.").matcher(out).find(), out);
        assertEquals(3, Scenario.count(out, "[Mod] " + P + "§cНельзя продлить"), out);
        assertEquals(1, Scenario.count(out, "damage Alice "), out); // frozen, then just released: no harm
        assertTrue(out.contains("[Mod2] " + P + "§cЭто проверка другого модератора."), out);
        assertTrue(out.contains("[Alice] " + P + "§7Твой модератор теперь Mod2."), out);
        assertTrue(out.contains("[Alice] " + P + "§aПроверка завершена: проверка пройдена."), out);
        assertTrue(out.contains("[Alice] " + P + "§cПроверка. Напиши Discord в чат. Модератор: Mod2."), out);
        assertTrue(out.contains("teleport Alice 0.500 64.000 0.700\n"), out);
        assertEquals(3, Scenario.count(out, "teleport Alice "), out);
        assertTrue(out.contains("[Alice] " + P + "§aПроверка завершена: модератор вышел."), out);
        assertTrue(out.contains("[Mod] " + P + "§7Активных проверок нет."), out);
    }

    /** The server runs on; what no console line can wait for (a timeout of minutes) runs on its main thread. */
    @Test
    void startLimitsTimeoutsRemindersLostAccessAndATargetWhoQuitsAndRejoins() throws Exception {
        String out = Scenario.live(root, console -> {
            console.send("[Mod2] " + P + "§aDan заморожен.", 1, "join Mod op", "join Mod2 op", "join Alice", "join Bob", "join Carl",
                "join Dan", "teleport Alice 5.5 64 0.5", "cmd Mod icheck Alice", "cmd Mod icheck Bob", "cmd Mod icheck Carl",
                "cmd Mod icheck Dan", "cmd Mod2 icheck Mod", "cmd Mod2 icheck Dan", "perm Alice invizac.icheck true", "cmd Alice icheck Carl");
            // Alice quits and comes back at the spawn while Mod is online; Dan comes back after his moderator left.
            console.send("[Mod] " + P + "§aПроверка продлена.", 1, "quit Alice", "join Alice", "move Alice 0.8 64 0.5 0 0 true",
                "quit Dan", "quit Mod2", "join Dan", "cmd Mod icheck extend Bob 5");
            onMain(plugin -> plugin.checks().pulse(Clock.now() + 301_000L)); // Alice's and Carl's 300 s are over, Bob's 600 s not
            console.send("[Bob] " + P + "§eТы на проверке.", 1);
            console.send("[Bob] " + P + "§aПроверка завершена: модератор вышел или потерял доступ.", 1, "perm Mod invizac.icheck false");
            console.send("[Bob] " + P + "§cПроверка. Напиши Discord в чат.", 2, "perm Mod invizac.icheck true", "cmd Mod icheck Bob");
            onMain(plugin -> { // a chat message whose route was taken before the check ended
                ICheckService checks = plugin.checks();
                UUID bob = Bukkit.getPlayerExact("Bob").getUniqueId();
                ICheckService.Route route = checks.route(bob);
                checks.stop(checks.session(bob), "отменена модератором", null);
                checks.captureChat(bob, route, "late");
            });
            console.send("[Bob] " + P + "§7Сообщение не было опубликовано", 1);
        });
        assertTrue(out.contains("[Mod] " + P + "§cДостигнут лимит одновременно проводимых проверок."), out);
        assertTrue(out.contains("[Mod2] " + P + "§cИгрок сейчас проводит проверку"), out);
        assertTrue(out.contains("[Alice] " + P + "§cВо время собственной проверки нельзя вызывать других."), out);
        assertTrue(out.contains("[Mod] " + P + "§eAlice отключился во время проверки."), out);
        assertTrue(out.contains("[Alice] " + P + "§eПроверка продолжается."), out);
        assertTrue(out.contains("teleport Alice 0.500 64.000 0.500\n"), out); // held at the spawn she came back to
        assertEquals(1, Scenario.count(out, "teleport Alice 5.500"), out);
        assertEquals(List.of(), Scenario.violations(root, "Alice", null)); // the move reached the freeze, not a check
        assertFalse(out.contains("[Dan] " + P + "§eПроверка продолжается."), out);
        assertTrue(out.contains("[Carl] " + P + "§aПроверка завершена: истекло время."), out);
        assertFalse(out.contains("[Bob] " + P + "§aПроверка завершена: истекло время."), out);
        assertFalse(out.contains("§flate"), out);
    }

    @Test
    void settingsRequireIcheckAmongAllowedCommandsAndATimeoutWithinTheMaximum() throws Exception {
        File noIcheck = Scenario.config(root, "allowed-commands: [icheck]|allowed-commands: [spawn]").toFile();
        assertTrue(assertThrows(IllegalArgumentException.class, () -> Settings.load(noIcheck)).getMessage().contains("allowed-commands"));
        File tooLong = Scenario.config(root, "timeout-seconds: 300|timeout-seconds: 1800", "max-total-minutes: 30|max-total-minutes: 10").toFile();
        assertTrue(assertThrows(IllegalArgumentException.class, () -> Settings.load(tooLong)).getMessage().contains("max-total-minutes"));
    }

    /** Runs body on the server's main thread at its next tick, with the plugin that the stand-in server enabled. */
    private static void onMain(Consumer<CydavoAC> body) {
        CydavoAC plugin = (CydavoAC) Arrays.stream(Bukkit.getPluginManager().getPlugins()).filter(CydavoAC.class::isInstance).findFirst().orElseThrow();
        Bukkit.getScheduler().runTask(plugin, () -> body.accept(plugin));
    }
}
