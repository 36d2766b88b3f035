/*
 * Checks the order in which damage is spent across shields, and what a fatal hit does when no
 * companion is near. The first test stacks a Guardian ward, a Fountain pulse and vanilla
 * absorption, then removes the Fountain rank and waits out the ward. The second test shows that a
 * death clears Adrenaline's speed and that a new charge is needed to survive again.
 */
package com.solsaza.companionresonance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_1282;
import net.minecraft.class_3222;

class DamageTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start(null);
    }

    private static void hit(class_3222 player, float amount) {
        player.damage(new class_1282(null, null), amount);
    }

    @Test
    void damageIsSpentFromTheWardThenTheFountainThenVanillaAbsorptionThenHealth() {
        TestHost.Session session = new TestHost.Session();
        class_3222 player = session.join("A", 0.0D, "fountain_3", "guardian_3");
        session.join("B", 3.0D);
        session.ticks(1810);
        hit(player, 100.0F);
        // Adds 4 of plain absorption on top of the ward's 10.
        player.method_6073(player.method_6067() + 4.0F);
        session.ticks(1);
        // Ward 10, a Fountain pulse of 1, vanilla 4.
        assertEquals(15.0F, player.method_6067());
        // The ward's 10 is spent first, leaving the Fountain's 1 and the vanilla 4.
        hit(player, 10.0F);
        // Without its rank the Fountain shield goes; what is left is vanilla absorption, which the ward's expiry keeps.
        player.method_5752().remove("companion_resonance_fountain_3");
        session.ticks(1);
        assertEquals(4.0F, player.method_6067());
        session.ticks(200);
        assertEquals(4.0F, player.method_6067());
        player.method_6033(20.0F);
        // The 4 of absorption take the first 4 of the 6 and health takes the remaining 2, leaving
        // 18.
        hit(player, 6.0F);
        assertEquals(0.0F, player.method_6067());
        assertEquals(18.0F, player.method_6032());
    }

    @Test
    void aFatalHitWithNoCompanionNearIsADeathThatClearsEveryBar() {
        TestHost.Session session = new TestHost.Session();
        class_3222 player = session.join("A", 0.0D, "adrenaline_3", "guardian_3");
        class_3222 companion = session.join("B", 3.0D);
        session.ticks(1810);
        companion.setPos(1000.0D, 64.0D, 0.0D);
        session.ticks(5);
        hit(player, 100.0F);
        assertTrue(player.dead);
        session.ticks(1);
        assertEquals(0.1D, TestHost.speed(player), 1.0e-9D);

        player.dead = false;
        player.method_6033(20.0F);
        companion.setPos(3.0D, 64.0D, 0.0D);
        // Five ticks near the companion again do not rebuild the charge that death cleared, so the
        // second fatal hit also kills.
        session.ticks(5);
        hit(player, 100.0F);
        assertTrue(player.dead);
    }
}
