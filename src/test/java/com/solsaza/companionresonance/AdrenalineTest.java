/*
 * Checks Adrenaline Rush's speed modifier on a rank-3 player. After 320 ticks 3 blocks from a
 * companion, the modifier is present with value 0.18. After 600 ticks with the companion 100
 * blocks off, it is gone and the speed is back at its base of 0.1.
 */
package com.solsaza.companionresonance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;

class AdrenalineTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start(null);
    }

    @Test
    void nearACompanionTheSpeedModifierIsAddedAndAwayItIsRemoved() {
        TestHost.Session session = new TestHost.Session();
        class_3222 player = session.join("A", 0.0D, "adrenaline_3");
        class_3222 companion = session.join("B", 3.0D);
        session.ticks(320);
        class_1324 speed = player.method_5996(class_5134.field_23719);
        class_1322 modifier = speed.modifiers.get(class_2960.method_60655("companion_resonance", "adrenaline_rush_speed"));
        assertEquals(0.18D, modifier.value());
        assertEquals(class_1322.class_1323.field_6331, modifier.operation());
        // 0.1 × (1 + 0.18) = 0.118, so the operation scales the base value rather than adding 0.18
        // to it.
        assertEquals(0.118D, speed.value(), 1.0e-9D);

        companion.setPos(100.0D, 64.0D, 0.0D);
        session.ticks(600);
        assertTrue(speed.modifiers.isEmpty());
        assertEquals(0.1D, speed.value(), 1.0e-9D);
    }
}
