/*
 * Checks Guardian's Resolve at rank 3 after 1810 ticks near a companion. A fatal hit leaves 1
 * health and a ward of 10 absorption that lasts exactly 200 ticks. The charge also survives a
 * short time away from companions but not a long one.
 */
package com.solsaza.companionresonance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_1282;
import net.minecraft.class_3222;

class GuardianTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start(null);
    }

    private static void fatalHit(class_3222 player) {
        player.damage(new class_1282(null, null), 100.0F);
    }

    @Test
    void aChargedPlayerNearACompanionSurvivesAFatalHitWithAWardThatExpires() {
        TestHost.Session session = new TestHost.Session();
        class_3222 player = session.join("A", 0.0D, "guardian_3");
        session.join("B", 3.0D);
        session.ticks(1810);
        fatalHit(player);
        assertFalse(player.dead);
        assertEquals(1.0F, player.method_6032());
        assertEquals(10.0F, player.method_6067());
        // At 199 ticks the ward is still whole; the next tick removes it.
        session.ticks(199);
        assertEquals(10.0F, player.method_6067());
        session.ticks(1);
        assertEquals(0.0F, player.method_6067());
    }

    @Test
    void awayFromCompanionsTheChargeHoldsForTheGraceTicksThenDecays() {
        for (int away : new int[]{195, 300}) {
            TestHost.Session session = new TestHost.Session();
            class_3222 player = session.join("A", 0.0D, "guardian_3");
            class_3222 companion = session.join("B", 3.0D);
            session.ticks(1810);
            session.awayAndBack(companion, away);
            fatalHit(player);
            // 195 ticks away keep the charge and 300 lose it, so the grace ends between them; the
            // assertion takes 200 as the limit.
            assertEquals(away > 200, player.dead, "away " + away + " ticks");
        }
    }
}
