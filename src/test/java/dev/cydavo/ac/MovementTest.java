/*
 * Drives the movement, timer and vehicle checks end to end, then calls the risk and prevention
 * ledgers and the motion, timer and surface models directly. The scenario tests build a script of
 * text commands (join, move, tick, block, teleport, mount and others) with the helpers vanilla,
 * together and speeding. play writes the config into the per-test root, adds warm-up and a stop,
 * and runs the script through Scenario. Each test then asserts on the printed output and on the
 * violations Scenario reads back from the same root. The unit tests at the end feed hand-picked
 * millisecond timestamps and positions to show where each threshold starts.
 */
package dev.cydavo.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntFunction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Movement, timer and vehicle checks and the risk pipeline. */
class MovementTest {
    @TempDir Path root;

    /** Plays the lines after a join of the given players and two seconds of warm-up, on the relaxed config with the "old|new" edits. */
    private String play(List<String> players, List<String> lines, String... configEdits) throws Exception {
        // The config has to be written before the run starts; each edit is an "old|new" text
        // replacement.
        Scenario.config(root, configEdits);
        List<String> all = new ArrayList<>(players);
        // The 40-tick warm-up follows the joins; the trailing "tick 10" gives late flags and
        // set-backs time to show up in the output before "stop" ends the run.
        all.add("tick 40");
        all.addAll(lines);
        all.add("tick 10");
        all.add("stop");
        return Scenario.play(root, all.toArray(String[]::new));
    }

    private static String move(String name, double x, double y, double z, float yaw, boolean ground) {
        // Locale.ROOT keeps a dot as the decimal separator on any JVM locale; coordinates get five
        // decimals, yaw one, and a constant 0 follows the yaw.
        return String.format(Locale.ROOT, "move %s %.5f %.5f %.5f %.1f 0 %s", name, x, y, z, yaw, ground);
    }

    /** Per tick, each player's lines from its generator (null when done), then `tick`. */
    @SafeVarargs
    private static List<String> together(int ticks, IntFunction<List<String>>... players) {
        List<String> lines = new ArrayList<>();
        // Each pass ends with exactly one "tick", so all players' lines for step t land in the
        // same server tick; a generator that returns null leaves that player silent for the tick.
        for (int t = 0; t < ticks; t++) {
            for (IntFunction<List<String>> player : players) {
                List<String> own = player.apply(t);
                if (own != null) lines.addAll(own);
            }
            lines.add("tick");
        }
        return lines;
    }

    /** A vanilla client on flat ground at y=64 facing +x: modes walk, sprint, jump (sprint-jump), hop (walk-jump). */
    static List<String> vanilla(String name, double z, Object... plan) {
        List<String> lines = new ArrayList<>();
        double x = 0.5, y = 64, vx = 0, vy = 0;
        boolean ground = true, sprinting = false;
        // plan holds (tick count, mode) pairs; for example (40, "walk", 60, "sprint") gives 40
        // walking ticks and then 60 sprinting ticks.
        for (int i = 0; i < plan.length; i += 2) {
            String mode = (String) plan[i + 1];
            boolean sprint = mode.equals("sprint") || mode.equals("jump");
            // A sprint line is written only when the state changes, and the assignment inside it
            // updates sprinting for later pairs.
            if (sprint != sprinting) lines.add("sprint " + name + " " + (sprinting = sprint));
            for (int tick = 0; tick < (int) plan[i]; tick++) {
                // A jump starts only from the ground: vy becomes 0.42, and a sprint-jump also adds
                // 0.2 to horizontal speed.
                if ((mode.equals("jump") || mode.equals("hop")) && ground) { vy = 0.42; if (sprint) vx += 0.2; }
                // First walking tick from rest: vx = 0.1 * 0.98 = 0.098, so x goes from 0.5 to
                // 0.598, then friction 0.546 leaves vx at about 0.0535.
                vx += (ground ? sprint ? 0.13 : 0.1 : sprint ? 0.026 : 0.02) * 0.98;
                // Friction is chosen from the ground state at the start of the tick, before this
                // tick's landing test updates ground.
                double friction = ground ? 0.546 : 0.91;
                x += vx; y += vy;
                ground = y <= 64;
                // Trace of a jump tick: y = 64.42 is above the ground, so vy = (0.42 - 0.08) *
                // 0.98 = 0.3332 for the next tick; a landing clamps y back to 64.
                if (ground) { y = 64; vy = 0; } else vy = (vy - 0.08) * 0.98;
                vx *= friction;
                lines.add(move(name, x, y, z, -90f, ground));
                lines.add("tick");
            }
        }
        return lines;
    }

    @Test
    void vanillaWalkingSprintingAndJumpingStaysClean() throws Exception {
        // 200 ticks cover all four modes; a legal client must produce no set-back teleport and no
        // violation of any check (null matches all checks).
        String out = play(List.of("join A"), vanilla("A", 0.5, 40, "walk", 60, "sprint", 60, "jump", 40, "hop"));
        assertFalse(out.contains("teleport A"), out);
        assertEquals(List.of(), Scenario.violations(root, "A", null));
    }

    @Test
    void movementCheatsAreFlaggedCancelledAndSetBack() throws Exception {
        List<String> lines = new ArrayList<>();
        // Water fills x 40..59 and z -3..3 at y 63, right under J's lane, which starts at x 40.5,
        // z 0.5.
        for (int x = 40; x < 60; x++) for (int z = -3; z < 4; z++) lines.add("block " + x + " 63 " + z + " WATER");
        // Each cheater gets its own z lane so that no two players share ground; only J starts
        // above the water.
        for (String[] lane : new String[][] {{"S", "20"}, {"F", "30"}, {"T", "-20"}, {"J", "0"}, {"W", "-30"}, {"L", "40"}})
            lines.add("teleport " + lane[0] + " " + (lane[0].equals("J") ? "40.5" : "0.5") + " 64 " + lane[1] + ".5");
        // Thirty ticks let the teleports settle before any cheating begins.
        lines.add("tick 30");
        // W's y and vertical speed live in an array because the lambda below must change them from
        // one tick to the next.
        double[] airJump = {64, 0.42};
        lines.addAll(together(100,
            t -> t < 20 ? List.of(move("S", 1.5 + t, 64, 20.5, -90f, true)) : null,
            t -> t < 40 ? List.of(move("F", 0.5, 64.3 + 0.3 * t, 30.5, 0f, false)) : null,
            t -> List.of(move("T", 0.5, 64, -19.5, 0f, true), move("T", 0.5, 64, -19.5, 0f, true)),
            t -> t < 60 ? List.of(move("J", 40.7 + 0.2 * t, 64, 0.5, -90f, false)) : null,
            t -> {
                // W stops after 60 ticks, or as soon as its simulated y has dropped below 64.
                if (t >= 60 || airJump[0] < 64) return null;
                airJump[0] += airJump[1];
                // While falling, every eighth tick resets vy to 0.42, which is a jump in mid-air;
                // at other times gravity and drag apply as in vanilla.
                airJump[1] = airJump[1] < 0 && t % 8 == 0 ? 0.42 : (airJump[1] - 0.08) * 0.98;
                // The reported y never goes below 64, and ground is claimed only at or under 64.
                return List.of(move("W", 0.5, Math.max(64, airJump[0]), -29.5, 0f, airJump[0] <= 64));
            },
            // 8 blocks/s with a rotation-only packet after each move: the strict envelope still holds the previous position
            t -> t < 20 ? List.of(move("L", 0.9 + 0.4 * t, 64, 40.5, -90f, true), "look L -80 0 true") : null));
        String out = play(List.of("join S", "join F", "join T", "join J", "join W", "join L"), lines);
        // Each pair names a player and the check its lane must trip; every cheater must be flagged
        // and also set back by a teleport.
        for (String[] flag : new String[][] {{"S", "Speed"}, {"F", "Fly"}, {"T", "Timer"}, {"J", "Jesus"}, {"W", "AirJump"}, {"L", "Speed"}}) {
            assertFalse(Scenario.violations(root, flag[0], flag[1]).isEmpty(), flag[1] + "\n" + out);
            assertTrue(out.contains("teleport " + flag[0] + " "), flag[0] + "\n" + out);
        }
        // S runs from x 1.5 to 20.5 at one block per tick, so a first set-back below x 15 shows it
        // returns to an earlier accepted spot and not to the latest position.
        String setBack = out.lines().filter(line -> line.startsWith("teleport S ")).findFirst().orElseThrow();
        assertTrue(Double.parseDouble(setBack.split(" ")[2]) < 15, setBack);
        // Only L's first Speed violation is checked for the strict-envelope wording described
        // above its generator.
        assertTrue(Scenario.violations(root, "L", "Speed").get(0).contains("strict accepted-position envelope"), out);
    }

    @Test
    void boatFlyingUpOrRacingOverLandIsDismountedAndSetBack() throws Exception {
        // R is moved to its own lane at z 20.5; both players mount, and 20 ticks pass before any
        // vehicle moves.
        List<String> lines = new ArrayList<>(List.of("teleport R 0.5 64 20.5", "tick 30", "mount U", "mount R", "tick 20"));
        // U's boat climbs 0.3 a tick from 64.3, and R's boat covers one block a tick over land.
        lines.addAll(together(30, t -> List.of(String.format(Locale.ROOT, "vmove U 0.5 %.2f 0.5 0 0", 64.3 + 0.3 * t)),
            t -> List.of(String.format(Locale.ROOT, "vmove R %.1f 64 20.5 -90 0", 1.5 + t))));
        String out = play(List.of("join U", "join R"), lines);
        assertFalse(Scenario.violations(root, "U", "VehicleFly").isEmpty(), out);
        assertFalse(Scenario.violations(root, "R", "VehicleSpeed").isEmpty(), out);
        assertTrue(out.contains("teleport U 0.500 64.650 0.500") && out.contains("teleport R "), out);
        // Both riders must be dismounted, which the output reports as "not in a boat" for each of
        // them.
        assertTrue(out.contains("vmove U") && out.contains("U is not in a boat") && out.contains("R is not in a boat"), out);
    }

    @Test
    void spoofedLandingAfterALongFallGetsItsFallDamageRestored() throws Exception {
        // NoFall: ground claimed all the way down (rewritten), the landing itself not claimed, then no packets.
        List<String> lines = new ArrayList<>(List.of("teleport G 0.5 72 0.5", "tick 30"));
        // The first step keeps y at 72 because vy starts at 0; after that vy grows by gravity and
        // drag until y is clamped to 64.
        double y = 72, vy = 0;
        while (y > 64) {
            y = Math.max(64, y + vy);
            vy = (vy - 0.08) * 0.98;
            // Ground is claimed true on every tick above 64 and false on the landing tick itself.
            lines.add(move("G", 0.5, y, 0.5, 0f, y > 64));
            lines.add("tick");
        }
        String out = play(List.of("join G"), lines);
        // Exactly one fall-damage line for G is expected, so the damage is restored once and never
        // applied twice.
        assertEquals(List.of("damage G 5.0 FALL health 15.0"), out.lines().filter(line -> line.startsWith("damage G")).toList(), out);
        assertFalse(Scenario.violations(root, "G", "GroundSpoof").isEmpty(), out);
        assertFalse(Scenario.violations(root, "G", "GroundSpoofRestore").isEmpty(), out);
    }

    @Test
    void aPingAboveTheLimitPausesTheChecksUntilItDrops() throws Exception {
        // The high ping is set before any movement, so the flying below happens while the checks
        // are paused.
        List<String> lines = new ArrayList<>(List.of("ping A 500", "tick 10"));
        for (int t = 1; t <= 60; t++) {
            lines.add(move("A", 0.5, 64 + 0.3 * t, 0.5, 0f, false)); // Fly: 0.3 up every tick
            lines.add("tick");
            // At t = 30 the moderator queries A's info, and then the ping drops to 20 with 30
            // ticks to settle before flying resumes.
            if (t == 30) lines.addAll(List.of("cmd Mod iac info A", "ping A 20", "tick 30"));
        }
        String out = play(List.of("join Mod op", "join A"), lines);
        // The info line that reports the paused state splits the output: before it nothing may be
        // enforced, after it the Fly set-back must appear.
        int drop = out.indexOf("§7Ping: §f500 ms §7| jitter: §f0 §7| оценка: §fпауза: high-ping");
        assertTrue(drop > 0 && out.contains("§7Риск: §c0.0 §7| для кика: §c0.0"), out);
        // No kick may appear anywhere in the run, even after the checks resume.
        assertFalse(out.substring(0, drop).contains("teleport A") || out.contains("kick A"), out);
        assertTrue(out.substring(drop).contains("teleport A"), out);
        assertFalse(Scenario.violations(root, "A", "Fly").isEmpty(), out);
    }

    /**
     * Lowered window and span settings, each as an "old|new" edit, shared by the pipeline tests
     * below.
     */
    private static final String[] LOWEST_SPANS = {"window-seconds: 120|window-seconds: 31",
        "kick-min-span-seconds: 20|kick-min-span-seconds: 10", "single-check-min-span-seconds: 50|single-check-min-span-seconds: 30",
        "persistent-family-min-span-seconds: 25|persistent-family-min-span-seconds: 15", "minimum-span-ms: 4000|minimum-span-ms: 3000"};

    private static List<String> speeding(String name, double z, int ticks) {
        List<String> lines = new ArrayList<>();
        // One block per tick on the ground along +x, one line pair per tick.
        for (int t = 0; t < ticks; t++) { lines.add(move(name, 1.5 + t, 64, z, -90f, true)); lines.add("tick"); }
        return lines;
    }

    @Test
    void repeatedCheatingAlertsStaffThenKicksPrivately() throws Exception {
        // Mod joins as op so that the staff alerts reach it.
        String out = play(List.of("join Mod op", "join A"), speeding("A", 0.5, 140), LOWEST_SPANS);
        assertTrue(out.contains("[Mod] §8[§bCydavoAC§8] §r§eA §7→ §f"), out);
        // The kick text may give either the mixed-checks reason or the Speed reason; the test
        // accepts both and fails only when neither appears.
        String reason = out.contains("kick A: §cCydavoAntiCheat\n§fУстойчивая серия нарушений нескольких проверок.\n")
            ? "mixed" : out.contains("kick A: §cCydavoAntiCheat\n§fПовторяющееся превышение допустимой скорости (Speed).\n") ? "speed" : null;
        assertNotNull(reason, out);
        assertTrue(out.contains("§7Если это ошибка, сообщи администрации время и свой ник."), out);
        // No "left the game" broadcast keeps the kick private to the kicked player.
        assertFalse(out.contains("left the game"), out);
        // The staff alert has to come before the kick.
        assertTrue(out.indexOf("[Mod] §8[§bCydavoAC§8] §r§eA") < out.indexOf("kick A:"), out);
    }

    @Test
    void observeModeFlagsButNeverKicksOrSetsBack() throws Exception {
        List<String> edits = new ArrayList<>(List.of(LOWEST_SPANS));
        edits.add("mode: balanced|mode: observe");
        String out = play(List.of("join Mod op", "join A"), speeding("A", 0.5, 140), edits.toArray(String[]::new));
        // Observe mode still records at least five Speed violations and alerts staff, but it takes
        // no action.
        assertTrue(Scenario.violations(root, "A", "Speed").size() >= 5, out);
        assertTrue(out.contains("[Mod] §8[§bCydavoAC§8] §r§eA §7→ §fSpeed"), out);
        assertFalse(out.contains("kick A") || out.contains("teleport A"), out);
    }

    @Test
    void bypassAndGraceAreNeverFlagged() throws Exception {
        // B holds the bypass permission; G is given a 600-second grace by Mod and moved to its own
        // lane.
        List<String> lines = new ArrayList<>(List.of("perm B invizac.bypass true", "cmd Mod iac grace G 600", "teleport G 0.5 64 20.5",
            "tick 30"));
        lines.addAll(together(100, t -> List.of(move("B", 1.5 + t, 64, 0.5, -90f, true)), t -> List.of(move("G", 1.5 + t, 64, 20.5, -90f, true))));
        String out = play(List.of("join Mod op", "join B", "join G"), lines, LOWEST_SPANS);
        assertTrue(out.contains("[Mod] §8[§bCydavoAC§8] §r§aНакопление риска для G приостановлено на 600 сек."), out);
        assertEquals(List.of(), Scenario.violations(root, "B", null));
        assertEquals(List.of(), Scenario.violations(root, "G", null));
        // The leading newline matches "kick " only at the start of an output line.
        assertFalse(out.contains("\nkick "), out);
    }

    private static final RiskPolicy POLICY = new RiskPolicy(120_000, 45, 800, 400, 4, 4_000, 45, 30, 20_000, 2, 4,
        18, 24, 50_000, Set.of("speed"), 22, 30, 25_000, Set.of(CheckFamily.MOVEMENT, CheckFamily.COMBAT));

    private static RiskLedger.Snapshot feed(RiskPolicy policy, long every, int count, String... checks) {
        RiskLedger ledger = new RiskLedger();
        long at = 0;
        // Samples fall at 0, every, 2*every and so on, cycling through the given checks; false
        // marks a verified sample and true an advisory one.
        for (int i = 0; i < count; i++, at += every) ledger.add(at, CheckClassifier.classify(checks[i % checks.length], false), policy);
        // The snapshot is taken at the last sample's time; for example, 25 samples 2,100 ms apart
        // end at 50,400 ms.
        return ledger.snapshot(at - every, policy);
    }

    @Test
    void riskLedgerKickConditions() {
        // One verified check: the single-check rule once its samples, score and span are met; advisory checks never.
        assertEquals("persistent-speed", feed(POLICY, 2_100, 25, "Speed").kickReason());
        // Two samples fewer, 23 ending at 46,200 ms, give no kick reason at all.
        assertNull(feed(POLICY, 2_100, 23, "Speed").kickReason());
        RiskLedger advisory = new RiskLedger();
        for (long at = 0; at < 60_000; at += 1_000) advisory.add(at, CheckClassifier.classify("Speed", true), POLICY);
        assertFalse(advisory.snapshot(59_000, POLICY).kickEligible());
        // Two punitive families with enough samples each and a long enough span.
        assertEquals("independent-families", feed(POLICY, 900, 40, "Reach", "Fly").kickReason());
        // A family kick counts only verified checks of an allowed family: Timer is neither.
        RiskPolicy noSingles = new RiskPolicy(120_000, 45, 800, 400, 4, 4_000, 45, 30, 20_000, 2, 4,
            18, 24, 50_000, Set.of(), 22, 30, 25_000, Set.of(CheckFamily.MOVEMENT));
        // noSingles has an empty single-check set and allows only MOVEMENT; 32 samples 1,000 ms
        // apart span 31,000 ms.
        assertEquals("persistent-family-movement", feed(noSingles, 1_000, 32, "Speed", "Fly").kickReason());
        assertNull(feed(noSingles, 1_000, 32, "Timer").kickReason());
        // The same 32 samples at 500 ms apart span only 15,500 ms.
        assertNull(feed(noSingles, 500, 32, "Speed", "Fly").kickReason(), "a span under persistent-family-min-span");
        // Per-check and per-family cooldowns drop samples that come too fast.
        RiskLedger ledger = new RiskLedger();
        assertTrue(ledger.add(0, CheckClassifier.classify("Speed", false), POLICY));
        // Speed at 500 ms comes only 500 ms after the first Speed sample and is dropped.
        assertFalse(ledger.add(500, CheckClassifier.classify("Speed", false), POLICY));
        // Fly at 300 ms is dropped as well; the timestamps here do not have to increase between
        // calls.
        assertFalse(ledger.add(300, CheckClassifier.classify("Fly", false), POLICY));
        assertTrue(ledger.add(900, CheckClassifier.classify("Fly", false), POLICY));
    }

    @Test
    void preventionLedgerKicksAfterRepeatedCorrections() {
        // These options are shared by the calls below; the quick ledger uses its own with a
        // 5-sample, 700 ms setting.
        PreventionOptions options = new PreventionOptions(true, 6, 900, 12_000, 4_000, true);
        PreventionLedger ledger = new PreventionLedger();
        // Six Speed corrections 900 ms apart, accepted at 0 through 4,500 ms.
        for (int i = 0; i < 6; i++) assertTrue(ledger.add(i * 900L, "Speed", options));
        assertEquals("prevented-speed", ledger.snapshot(options).kickReason());
        // 5,000 ms is only 500 ms after the last accepted correction at 4,500 ms.
        assertFalse(ledger.add(5_000, "Fly", options), "inside the minimum interval");
        assertTrue(ledger.add(5_400, "Fly", options));
        assertEquals("prevented-mixed", ledger.snapshot(options).kickReason());
        // 20,000 ms comes 14,600 ms after the Fly at 5,400 ms, and that gap resets the count to
        // this one entry.
        assertTrue(ledger.add(20_000, "Speed", options));
        assertEquals(1, ledger.count(), "a long pause starts over");
        assertFalse(ledger.add(21_000, "GroundSpoof", options), "only verified checks count");
        PreventionLedger quick = new PreventionLedger();
        for (int i = 0; i < 6; i++) quick.add(i * 700L, "Speed", new PreventionOptions(true, 5, 700, 12_000, 4_000, true));
        // Six corrections 700 ms apart span only 3,500 ms, so no kick reason is given.
        assertNull(quick.snapshot(new PreventionOptions(true, 5, 700, 12_000, 4_000, true)).kickReason(), "span under minimum");
    }

    private static MotionModel.Context ground(long at, Vec at0) {
        // Both contexts share every argument except the ground flag and the 0.25 or 0.3 value.
        return new MotionModel.Context(at, at0, false, false, true, 0.25, 0.42, 0.08, 0L, Vec.ZERO, 0, false);
    }

    private static MotionModel.Context air(long at, Vec at0) {
        return new MotionModel.Context(at, at0, false, false, false, 0.3, 0.42, 0.08, 0L, Vec.ZERO, 0, false);
    }

    /** The edges that the scenarios do not reach: short excesses pass, and untrusted movement or a timer off is never judged. */
    @Test
    void shortExcessesPassAndUntrustedMovementIsNeverJudged() {
        // One block a tick passes three moves before Speed, rising 0.3 a tick without support eight before Fly.
        MotionModel speeder = new MotionModel(), riser = new MotionModel();
        for (int m = 1; m <= 8; m++) {
            // Each Speed move advances exactly one block from the previous position, and the moves
            // are 50 ms apart.
            if (m <= 3) assertNull(speeder.movement(new MotionModel.Move(true, new Vec(0.5 + m, 64, 0.5), false, 0, 0, true),
                ground((m - 1) * 50L, new Vec(m - 0.5, 64, 0.5)), 1_000 + m * 50L, true, true).check(), "Speed at move " + m);
            assertNull(riser.movement(new MotionModel.Move(true, new Vec(0.5, 64 + 0.3 * m, 0.5), false, 0, 0, false),
                air((m - 1) * 50L, new Vec(0.5, 64, 0.5)), 1_000 + m * 50L, true, true).check(), "Fly at move " + m);
        }
        // Untrusted (lag, grace) movement is never judged.
        assertNull(new MotionModel().movement(new MotionModel.Move(true, new Vec(1.2, 64, 0.5), false, 0, 0, true),
            ground(0, new Vec(0.5, 64, 0.5)), 1_000, false, true).check());
        // Forty packets a second pass for three seconds before Timer; with the timer off, never.
        TimerGate fast = new TimerGate(), off = new TimerGate();
        // A packet every 25 ms is 40 a second; 121 packets through 3,000 ms must all be let
        // through.
        for (long at = 0; at <= 3_000; at += 25) assertFalse(fast.reject(at, true), "at " + at);
        for (long at = 0; at < 10_000; at += 25) assertFalse(off.reject(at, false));
        // Walking on water passes 23 ticks before Jesus.
        TerrainFrame pool = new TerrainFrame(true, new Box(-10, 50, -10, 10, 80, 10), List.of(),
            List.of(new Box(-10, 63, -10, 10, 64, 10)), List.of(), Set.of(), false);
        SurfaceMotion walker = new SurfaceMotion();
        for (int tick = 1; tick <= 23; tick++) assertNull(walker.evaluate(new Vec(0.1 * (tick - 1), 64, 0),
            new MotionModel.Move(true, new Vec(0.1 * tick, 64, 0), false, 0, 0, false), ground(0, new Vec(0, 70, 0)), pool, tick * 50L,
            true, true, true, false).check(), "tick " + tick);
    }
}
