/*
 * Follows a rank-2 Fountain of Life shield. It reaches 1 absorption after 200 ticks near a
 * companion and the rank-2 cap of 6 after 1000. None is left after the companion has been 100
 * blocks away for 700 ticks.
 */
package com.solsaza.companionresonance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_3222;

class FountainTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start(null);
    }

    @Test
    void nearACompanionTheShieldGrowsInPulsesToTheRankCapAndAwayItDrains() {
        TestHost.Session session = new TestHost.Session();
        class_3222 player = session.join("A", 0.0D, "fountain_2");
        class_3222 companion = session.join("B", 3.0D);
        session.ticks(200);
        assertEquals(1.0F, player.method_6067());
        session.ticks(800);
        assertEquals(6.0F, player.method_6067());
        companion.setPos(100.0D, 64.0D, 0.0D);
        session.ticks(700);
        assertEquals(0.0F, player.method_6067());
    }
}
