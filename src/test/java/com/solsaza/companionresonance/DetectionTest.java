/*
 * Checks when a companion counts as near, using Adrenaline Rush I's speed boost as the sign. The
 * aura radius is 15 blocks, and each Widened Bond rank adds 5. A player in another world does not
 * count. In debug mode a player does not count, but another entity does, inside a cube rather than
 * a sphere. Each test reloads the config afterwards so that debug mode does not carry into later
 * tests.
 */
package com.solsaza.companionresonance;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_1472;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

class DetectionTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start(null);
    }

    @AfterEach
    void defaults() {
        CompanionResonanceConfig.reload();
    }

    /** Adrenaline Rush I reaches level 1 after 20 ticks near a companion, which shows in the player's speed. */
    private static boolean near(TestHost.Session session, class_3222 player) {
        // 30 ticks leave room beyond the 20 needed for level 1.
        session.ticks(30);
        return TestHost.speed(player) > 0.1D;
    }

    @Test
    void aCompanionCountsWithinTheAuraRadiusThatWidenedBondRaises() {
        double[] radius = {15.0D, 20.0D, 25.0D, 30.0D};
        for (int rank = 0; rank <= 3; rank++) {
            String widened = "widened_" + rank;
            TestHost.Session inside = new TestHost.Session();
            class_3222 player = inside.join("A", 0.0D, "adrenaline_1", widened);
            // B stands half a block inside or outside the radius. At rank 2, for example, B at
            // 24.5 counts and B at 25.5 does not.
            inside.join("B", radius[rank] - 0.5D);
            assertTrue(near(inside, player), "rank " + rank);

            TestHost.Session outside = new TestHost.Session();
            player = outside.join("A", 0.0D, "adrenaline_1", widened);
            outside.join("B", radius[rank] + 0.5D);
            assertFalse(near(outside, player), "rank " + rank);
        }
    }

    @Test
    void aPlayerInAnotherWorldIsNotNear() {
        TestHost.Session session = new TestHost.Session();
        class_3222 player = session.join("A", 0.0D, "adrenaline_1");
        session.join(new class_3218(), "B", 1.0D);
        assertFalse(near(session, player));
    }

    @Test
    void debugModeCountsASheepInTheCubeAndNoPlayer() {
        CompanionResonanceConfig.get().debug = true;
        TestHost.Session session = new TestHost.Session();
        class_3222 player = session.join("A", 0.0D, "adrenaline_1");
        session.join("B", 1.0D);
        assertFalse(near(session, player));
        // A corner of the cube, beyond a sphere of the same radius.
        new class_1472(session.world).setPos(14.0D, 78.0D, 14.0D);
        assertTrue(near(session, player));
    }
}
