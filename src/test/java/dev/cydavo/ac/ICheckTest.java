package dev.cydavo.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 3: /icheck from the console, and the rules of ICheckService, ICheckListener and PrivateChatBridge. */
class ICheckTest {
    @TempDir Path root;
    private Context plugin;
    private ICheckService checks;

    @Test
    void moderatorFreezesTalksPrivatelyAndReleases() {
        String out = Scenario.play(root, "join Mod op", "join Alice", "join Bob", "join Mod2 op", "tick 2",
            "attack Bob Alice", "cmd Mod icheck Mod", "perm Bob invizac.icheck.exempt true", "cmd Mod icheck Bob",
            "cmd Mod icheck Alice", "tick 2", "teleport Alice 5.5 64 0.5", "move Alice 3.5 64 0.5 0 0 true", "cmd Alice spawn",
            "chat Alice hello mod", "cmd Mod icheck msg Alice hi", "cmd Mod icheck list",
            "cmd Mod icheck extend Alice 5", "cmd Mod icheck extend Alice 0",
            "tick 20", "cmd Alice icheck reply I am here", "attack Bob Alice",
            "perm Mod2 invizac.icheck.manage false", "cmd Mod2 icheck take Alice",
            "perm Mod2 invizac.icheck.manage true", "cmd Mod2 icheck take Alice",
            "cmd Mod2 icheck stop Alice passed", "tick 2", "move Alice 0.5 64 0.7 0 0 true",
            "cmd Mod2 icheck Alice", "tick 2", "move Alice 2.5 64 0.7 0 0 true", "quit Mod2", "cmd Mod icheck list", "stop");
        String p = "§8[§bCydavoAC§8] §r";
        assertTrue(out.contains("[Alice] " + p + "§cПроверка. Напиши Discord в чат. Модератор: Mod."), out);
        assertTrue(out.contains("[Mod] " + p + "§aAlice заморожен."), out);
        assertTrue(out.contains("[Mod] " + p + "§cНельзя вызвать себя на проверку."), out);
        assertTrue(out.contains("[Mod] " + p + "§cЭтот игрок защищён правом invizac.icheck.exempt / bypass."), out);
        assertTrue(out.contains("teleport Alice 5.500 64.000 0.500\nteleport Alice 0.500 64.000 0.500\n"), out); // teleported, then held at the anchor
        assertTrue(out.contains("[Alice] " + p + "§cВо время проверки эта команда недоступна."), out);
        assertTrue(out.contains("[Mod] " + p + "§d[Проверка] §fAlice §7→ §fI am here"), out);
        assertTrue(out.contains("[Mod] " + p + "§d[Проверка] §fAlice §7→ §fhello mod"), out);
        assertFalse(out.contains("chat <Alice>") || out.contains("[Bob] <Alice>") || out.contains("[Mod] <Alice>"), out);
        assertFalse(out.lines().anyMatch(line -> line.startsWith("[Bob]") && line.contains("here")), out);
        assertTrue(out.contains("[Alice] " + p + "§d[Проверка] §fMod §7→ §fhi"), out);
        assertTrue(Pattern.compile("\\[Mod] .*§eAlice §7— Mod, осталось (300|29\\d) сек\\.").matcher(out).find(), out);
        assertTrue(Pattern.compile("\\[Alice] .*§7Проверка продлена\\. Осталось (600|59\\d) сек\\.").matcher(out).find(), out);
        assertTrue(out.contains("[Mod] " + p + "§cНельзя продлить"), out);
        assertEquals(1, count(out, "damage Alice "), out);
        assertTrue(out.contains("[Mod2] " + p + "§cЭто проверка другого модератора."), out);
        assertTrue(out.contains("[Alice] " + p + "§7Твой модератор теперь Mod2."), out);
        assertTrue(out.contains("[Alice] " + p + "§aПроверка завершена: проверка пройдена."), out);
        assertTrue(out.contains("[Alice] " + p + "§cПроверка. Напиши Discord в чат. Модератор: Mod2."), out);
        assertTrue(out.contains("teleport Alice 0.500 64.000 0.700\n"), out);
        assertEquals(3, count(out, "teleport Alice "), out);
        assertTrue(out.contains("[Alice] " + p + "§aПроверка завершена: модератор вышел."), out);
        assertTrue(out.contains("[Mod] " + p + "§7Активных проверок нет."), out);
    }

    @BeforeEach
    void server() throws Exception {
        Bukkit.reset();
        plugin = new Context(settings(y -> y));
        checks = plugin.checks;
    }

    @Test
    void startRefusesSelfExemptBusyAndOverTheLimit() {
        Player mod = player("Mod", true), mod2 = player("Mod2", true), a = player("Alice", false), b = player("Bob", false);
        Player c = player("Carl", false), d = player("Dan", false), e = player("Eve", false), f = player("Fay", false);
        mod2.setPermission("invizac.icheck.exempt", false);
        b.setPermission("invizac.icheck.exempt", true);
        c.setPermission("invizac.bypass", true);
        assertTrue(checks.start(mod, mod).contains("себя"));
        assertTrue(checks.start(mod, b).contains("exempt"));
        assertTrue(checks.start(mod, c).contains("exempt"));
        assertNull(checks.start(mod, a));
        assertTrue(checks.isFrozen(a.getUniqueId()) && !checks.isFrozen(mod.getUniqueId()));
        assertTrue(checks.start(mod2, a).contains("уже на проверке"));
        assertTrue(checks.start(a, d).contains("собственной проверки"));
        assertTrue(checks.start(mod2, mod).contains("проводит проверку"));
        assertNull(checks.start(mod, d));
        assertNull(checks.start(mod, e));
        assertTrue(checks.start(mod, f).contains("лимит"));
        assertNull(checks.start(mod2, f));
    }

    @Test
    void extendStaysWithinTheMaximumLength() {
        Player mod = player("Mod", true), a = player("Alice", false);
        checks.start(mod, a);
        ICheckService.Session session = checks.session(a.getUniqueId());
        long deadline = session.deadline;
        assertFalse(checks.extend(session, 0));
        assertFalse(checks.extend(session, 26));
        assertEquals(deadline, session.deadline);
        assertTrue(checks.extend(session, 25));
        assertEquals(deadline + 25 * 60_000L, session.deadline);
        assertFalse(checks.extend(session, 1));
    }

    @Test
    void chatIsThrottledAndNotDeliveredAfterTheSessionEnds() throws Exception {
        Player mod = player("Mod", true), a = player("Alice", false);
        checks.start(mod, a);
        ICheckService.Route route = checks.route(a.getUniqueId());
        String out = capture(() -> {
            checks.captureChat(a.getUniqueId(), route, "one");
            checks.captureChat(a.getUniqueId(), route, "two");
            Bukkit.getScheduler().runPending();
        });
        assertTrue(out.contains("[Mod] §8[§bCydavoAC§8] §r§d[Проверка] §fAlice §7→ §fone"), out);
        assertFalse(out.contains("two"), out);
        Thread.sleep(250);
        out = capture(() -> {
            checks.captureChat(a.getUniqueId(), route, "late");
            checks.stop(checks.session(a.getUniqueId()), "x", null);
            Bukkit.getScheduler().runPending();
        });
        assertFalse(out.contains("late"), out);
        assertTrue(out.contains("[Alice] §8[§bCydavoAC§8] §r§7Сообщение не было опубликовано"), out);
    }

    @Test
    void pulseEndsTimedOutAndOrphanedSessionsAndReminds() {
        Player mod = player("Mod", true), mod2 = player("Mod2", true), a = player("Alice", false), b = player("Bob", false);
        checks.start(mod2, b);
        checks.start(mod, a);
        checks.session(b.getUniqueId()).deadline = Clock.now() - 1;
        checks.session(a.getUniqueId()).lastReminder = Clock.now() - 20_000L;
        String out = capture(() -> checks.pulse(Clock.now()));
        assertTrue(out.contains("[Bob] §8[§bCydavoAC§8] §r§aПроверка завершена: истекло время."), out);
        assertTrue(out.contains("[Alice] §8[§bCydavoAC§8] §r§eТы на проверке."), out);
        assertFalse(checks.isFrozen(b.getUniqueId()));
        assertTrue(checks.isProtected(b.getUniqueId()));
        checks.pulse(Clock.now() + 6_000L);
        assertFalse(checks.isProtected(b.getUniqueId()));
        mod.setPermission("invizac.icheck", false);
        out = capture(() -> checks.pulse(Clock.now()));
        assertTrue(out.contains("[Alice] §8[§bCydavoAC§8] §r§aПроверка завершена: модератор вышел или потерял доступ."), out);
        assertFalse(checks.isFrozen(a.getUniqueId()));
    }

    @Test
    void aTargetWhoQuitsResumesOnlyWhileTheModeratorIsOnline() {
        Player mod = player("Mod", true), mod2 = player("Mod2", true), a = player("Alice", false), b = player("Bob", false);
        checks.start(mod, a);
        checks.start(mod2, b);
        String out = capture(() -> { Bukkit.removePlayer(a); checks.quit(a); });
        assertTrue(out.contains("[Mod] §8[§bCydavoAC§8] §r§eAlice отключился во время проверки."), out);
        assertTrue(checks.isFrozen(a.getUniqueId()));
        a.place(new Location(Bukkit.world(), 9.5, 64, 9.5, 0f, 0f));
        Bukkit.addPlayer(a);
        out = capture(() -> checks.join(a));
        assertTrue(out.contains("[Alice] §8[§bCydavoAC§8] §r§eПроверка продолжается."), out);
        assertEquals(9.5, checks.session(a.getUniqueId()).anchor.getX());
        Bukkit.removePlayer(b);
        Bukkit.removePlayer(mod2);
        checks.join(b);
        assertNull(checks.session(b.getUniqueId()));
        out = capture(() -> checks.quit(mod));
        assertTrue(out.contains("[Alice] §8[§bCydavoAC§8] §r§aПроверка завершена: модератор вышел."), out);
        assertFalse(checks.isFrozen(a.getUniqueId()));
    }

    @Test
    void frozenPlayersStayAtTheAnchorRunOnlyAllowedCommandsAndTakeNoHarm() throws Exception {
        Player mod = player("Mod", true), a = player("Alice", false), b = player("Bob", false);
        ICheckListener listener = new ICheckListener(plugin);
        checks.start(mod, a);
        Location at = a.getLocation();
        var turn = new PlayerMoveEvent(a, at, new Location(Bukkit.world(), 0.5, 64, 0.5, 90f, 10f));
        Location turned = turn.getTo();
        listener.move(turn);
        assertSame(turned, turn.getTo());
        var away = new PlayerMoveEvent(a, at, new Location(Bukkit.world(), 3.5, 65, 0.5, 45f, 5f));
        listener.move(away);
        assertEquals(0.5, away.getTo().getX());
        assertEquals(64.0, away.getTo().getY());
        assertEquals(45f, away.getTo().getYaw());
        var free = new PlayerMoveEvent(b, at, new Location(Bukkit.world(), 3.5, 64, 0.5, 0f, 0f));
        listener.move(free);
        assertEquals(3.5, free.getTo().getX());
        var reply = new PlayerCommandPreprocessEvent(a, " /ICHECK reply hi");
        var spawn = new PlayerCommandPreprocessEvent(a, "/spawn");
        listener.command(reply);
        assertTrue(capture(() -> listener.command(spawn)).contains("[Alice] §8[§bCydavoAC§8] §r§cВо время проверки"));
        assertTrue(!reply.isCancelled() && spawn.isCancelled());
        var bobs = new PlayerCommandPreprocessEvent(b, "/spawn");
        listener.command(bobs);
        assertFalse(bobs.isCancelled());
        var hit = new EntityDamageEvent(a, EntityDamageEvent.DamageCause.FALL, 4);
        listener.damage(hit);
        assertTrue(hit.isCancelled());
        checks.stop(checks.session(a.getUniqueId()), "x", null);
        var afterRelease = new EntityDamageEvent(a, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1);
        listener.damage(afterRelease);
        assertTrue(afterRelease.isCancelled());
        var other = new EntityDamageEvent(b, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1);
        listener.damage(other);
        assertFalse(other.isCancelled());
        checks.start(mod, a);
        var chat = new AsyncPlayerChatEvent(a, "hello", Set.of(mod, b));
        var bridge = new PrivateChatBridge(plugin);
        bridge.early(chat);
        bridge.late(chat);
        assertTrue(chat.isCancelled());
        var open = new AsyncPlayerChatEvent(b, "hello", new LinkedHashSet<>(Set.of(mod, a)));
        bridge.early(open);
        bridge.late(open);
        assertFalse(open.isCancelled());
        assertEquals(2, open.getRecipients().size());
    }

    @Test
    void settingsRequireIcheckAmongAllowedCommandsAndATimeoutWithinTheMaximum() {
        var noIcheck = assertThrows(IllegalArgumentException.class,
            () -> settings(y -> y.replace("allowed-commands: [icheck]", "allowed-commands: [spawn]")));
        assertTrue(noIcheck.getMessage().contains("allowed-commands"));
        var tooLong = assertThrows(IllegalArgumentException.class,
            () -> settings(y -> y.replace("timeout-seconds: 300", "timeout-seconds: 1800").replace("max-total-minutes: 30", "max-total-minutes: 10")));
        assertTrue(tooLong.getMessage().contains("max-total-minutes"));
    }

    private Settings settings(UnaryOperator<String> edit) throws Exception {
        String yaml;
        try (InputStream in = ICheckTest.class.getClassLoader().getResourceAsStream("config.yml")) {
            yaml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path file = Files.writeString(Files.createTempFile(root, "config", ".yml"), edit.apply(yaml));
        return Settings.load(file.toFile());
    }

    private static Player player(String name, boolean op) {
        Player player = new Player(name, op, new Location(Bukkit.world(), 0.5, 64, 0.5, 0f, 0f));
        Bukkit.addPlayer(player);
        return player;
    }

    private static int count(String text, String part) { return text.split(Pattern.quote(part), -1).length - 1; }

    private static String capture(Runnable body) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try { body.run(); } finally { System.setOut(original); }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** The parts of CydavoAC that ICheckService and its listeners use, without the packet engine. */
    private static final class Context implements AcContext {
        final Settings settings;
        final TickHealth health = new TickHealth();
        final Plugin owner = new JavaPlugin() {};
        final GuardManager guards;
        final ICheckService checks;

        Context(Settings settings) { this.settings = settings; guards = new GuardManager(this); checks = new ICheckService(this); }
        @Override public Plugin owner() { return owner; }
        @Override public Settings settings() { return settings; }
        @Override public TickHealth health() { return health; }
        @Override public GuardManager guards() { return guards; }
        @Override public RiskEngine risk() { return null; }
        @Override public ICheckService checks() { return checks; }
        @Override public IndependentEngine engine() { return null; }
        @Override public StaffAlerts alerts() { return null; }
        @Override public File getDataFolder() { return null; }
        @Override public Logger getLogger() { return Logger.getLogger("icheck-test"); }
        @Override public void audit(String event, Map<String, ?> fields) {}
        @Override public void apply(Settings settings) {}
    }
}
