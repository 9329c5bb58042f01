package dev.cydavo.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The edges of the rules under the combat jobs that CombatTest's scenarios do not reach, on the plugin's own classes. */
class CombatRulesTest {
    static final Vec EYE = new Vec(0.5, 65.62, 0.5);

    static EntityHistory playerAt(double z, long at) {
        return new EntityHistory(UUID.randomUUID(), List.of(new EntityHistory.Sample(at, new Box(0.2, 64, z - 0.3, 0.8, 65.8, z + 0.3))), true);
    }

    @Test
    void validatorCannotJudgeWithoutARotationOrAFreshSampleAndRefusesBadRotations() {
        List<Vec> eyes = List.of(EYE), ahead = List.of(Vec.look(0f, 0f));
        assertEquals(CombatValidator.Outcome.UNKNOWN, CombatValidator.validate(eyes, List.of(), playerAt(3.0, 1000), 1000, 0, 3.03, 0.035).outcome());
        assertEquals(CombatValidator.Outcome.UNKNOWN, CombatValidator.validate(eyes, ahead, playerAt(5.5, 700), 1000, 0, 3.03, 0.035).outcome());
        assertTrue(CombatValidator.validRotation(10f, 90f));
        assertFalse(CombatValidator.validRotation(10f, 91f));
        assertFalse(CombatValidator.validRotation(Float.NaN, 0f));
    }

    @Test
    void noSwingNeedsEightUnswungHitsOverFourSeconds() {
        CombatSequence bare = new CombatSequence(), late = new CombatSequence();
        int firstFlag = -1;
        for (int i = 0; i < 12; i++) {
            long at = 1000 + i * 500L;
            if (bare.attack(at, 0) && firstFlag < 0) firstFlag = i;
            assertFalse(late.attack(at, 0));
            late.swing(at + 150);
        }
        assertEquals(8, firstFlag);
        CombatSequence burst = new CombatSequence();
        for (int i = 0; i < 16; i++) assertFalse(burst.attack(1000 + i * 250L, 0), "under 4 s of misses");
    }

    @Test
    void criticalNeedsFourAttackLinkedMicroHopsOverOneAndAHalfSeconds() {
        TerrainFrame floor = new TerrainFrame(true, new Box(-2, 60, -2, 3, 70, 3), List.of(new Box(-2, 63, -2, 3, 64, 3)),
            List.of(), List.of(), Set.of(), false);
        MotionModel.Context context = new MotionModel.Context(0, new Vec(0.5, 64, 0.5), false, false, true, 0.3, 0.42, 0.08, 0, Vec.ZERO, 0, false);
        Vec ground = new Vec(0.5, 64, 0.5);
        CriticalMotion hops = new CriticalMotion(), high = new CriticalMotion();
        List<Boolean> signals = new java.util.ArrayList<>();
        for (int i = 0; i < 4; i++) {
            long at = 1000 + i * 600L;
            for (CriticalMotion motion : List.of(hops, high)) {
                double rise = motion == hops ? 0.1 : 0.3;
                motion.movement(ground, new Vec(0.5, 64 + rise, 0.5), context, floor, at, true);
                motion.movement(new Vec(0.5, 64 + rise, 0.5), ground, context, floor, at + 50, true);
            }
            signals.add(hops.attack(at + 100));
            assertFalse(high.attack(at + 100));
        }
        assertEquals(List.of(false, false, false, true), signals);
        hops.movement(ground, new Vec(0.5, 64.1, 0.5), context, floor, 5000, true);
        hops.movement(new Vec(0.5, 64.1, 0.5), ground, context, floor, 5050, true);
        assertFalse(hops.attack(5300), "a hit over 200 ms after landing is no critical");
    }

    @Test
    void probeEvidenceWantsTwoSpacedRearHitsNotAimedAtIt() {
        Vec feet = new Vec(0.5, 64, 0.5), behind = new Vec(0.5, 64, -1.5), ahead = new Vec(0.5, 64, 2.5);
        ProbeEvidence rear = new ProbeEvidence();
        rear.start(0, 1);
        assertFalse(rear.hit(100, 1, 0, feet, behind, 0f, 0f, true, false), "too soon after spawn");
        assertFalse(rear.hit(300, 1, 0, feet, behind, 0f, 0f, true, false));
        assertFalse(rear.hit(320, 1, 0, feet, behind, 0f, 0f, true, false), "under 50 ms apart");
        assertFalse(rear.hit(400, 2, 0, feet, behind, 0f, 0f, true, false), "other epoch");
        assertFalse(rear.hit(400, 1, 0, feet, behind, 0f, 0f, false, false), "untrusted");
        assertTrue(rear.hit(400, 1, 0, feet, behind, 0f, 0f, true, false));
        assertFalse(rear.hit(500, 1, 0, feet, behind, 0f, 0f, true, false), "issued once");
        ProbeEvidence front = new ProbeEvidence(), facing = new ProbeEvidence();
        front.start(0, 1);
        facing.start(0, 1);
        for (long at : new long[]{300, 400, 500}) {
            assertFalse(front.hit(at, 1, 0, feet, ahead, 0f, 0f, true, false));
            assertFalse(facing.hit(at, 1, 0, feet, behind, 180f, 20f, true, false), "looking at the probe is honest");
        }
    }

    @Test
    void directionEvidenceConfirmsOnlySpacedRepeatedMissesPastAMovementFrame() {
        DirectionEvidence evidence = new DirectionEvidence();
        assertFalse(evidence.attack(7, true, 1000, 1).confirmed());
        assertFalse(evidence.attack(7, true, 1020, 2).confirmed());
        assertFalse(evidence.attack(7, true, 1100, 2).confirmed());
        assertTrue(evidence.attack(7, true, 1160, 2).confirmed());
        assertFalse(evidence.attack(7, false, 1200, 2).confirmed());
        DirectionEvidence still = new DirectionEvidence();
        for (long at = 1000; at <= 1400; at += 100) assertFalse(still.attack(7, true, at, 1).confirmed(), "same movement frame");
    }
}
