/*
 * Turns a check name into a lowercase alphanumeric key, assigns a CheckFamily by prefix and
 * decides whether the check may punish.
 */
package dev.cydavo.ac;

import java.util.Locale;

public final class CheckClassifier {
    public record Check(String name, String key, CheckFamily family, boolean punitive) {}

    private CheckClassifier() {}

    public static Check classify(String raw, boolean advisory) {
        String name = Text.plain(raw, 96);
        // After Text.plain, a name like Reach (A) becomes the key reacha.
        String key = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        CheckFamily family = CheckFamily.UNKNOWN;
        // The first matching branch wins, so teleportack is PROTOCOL before MOVEMENT's teleport
        // prefix can claim it.
        if (prefix(key, "cydavomultitarget", "attackrate", "attacktargets", "aimlock", "aimsnap", "attacknoswing",
                "auradecoy", "clickpattern")) family = CheckFamily.HEURISTIC;
        else if (key.startsWith("timer")) family = CheckFamily.TIMER;
        else if (prefix(key, "reach", "hitbox", "aimconsistency", "attackdirection", "occludedattack", "criticalspoof")) family = CheckFamily.COMBAT;
        else if (prefix(key, "knockback", "explosion", "velocity")) family = CheckFamily.VELOCITY;
        else if (prefix(key, "teleportack", "invalidposition", "invalidrotation", "invalidattack")) family = CheckFamily.PROTOCOL;
        else if (prefix(key, "simulation", "teleport", "speed", "fly", "jesus", "airjump", "phase", "noslow",
                "groundspoof", "elytra", "vehicle", "sprint")) family = CheckFamily.MOVEMENT;
        else if (prefix(key, "nuker", "fastbreak", "fastuse", "placementrate", "positionbreak", "positionplace",
                "blockreach", "farplace", "airliquidplace")) family = CheckFamily.WORLD;
        else if (prefix(key, "badpackets", "post", "multiactions", "packetorder")) family = CheckFamily.PROTOCOL;
        // Only MOVEMENT, TIMER, COMBAT and VELOCITY can punish, never for an advisory call and
        // never for criticalspoof, although that key is COMBAT.
        boolean punitive = !advisory && !key.equals("criticalspoof") && family != CheckFamily.UNKNOWN
                && family != CheckFamily.HEURISTIC && family != CheckFamily.WORLD && family != CheckFamily.PROTOCOL;
        return new Check(name, key, family, punitive);
    }

    private static boolean prefix(String key, String... options) {
        for (String option : options) if (key.startsWith(option)) return true;
        return false;
    }
}
