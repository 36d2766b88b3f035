/*
 * Checks which adrenaline rank takes effect when a player has more than one source, by reading
 * movement speed and absorption after a number of server ticks with a companion three blocks away.
 * The first case pairs a rank-3 tag with an unlocked tree skill; the second gives three tags.
 */
package com.solsaza.companionresonance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.puffish.skillsmod.api.Category;
import net.puffish.skillsmod.api.SkillsAPI;

class RanksTest {
    private static Category tree;

    @BeforeAll
    static void start() throws Exception {
        tree = SkillsAPI.putCategory(class_2960.method_60655("companion_resonance", "companion"), "adrenaline_rush_1", "adrenaline_rush_2");
        // A null config deletes any leftover config file, so each class starts from the mod's
        // defaults.
        TestHost.start(null);
    }

    @Test
    void aSkillTreeUnlockOutranksTheCommandTags() {
        TestHost.Session session = new TestHost.Session();
        // The tag stored on the player is "companion_resonance_adrenaline_3"; B at x 3 is the
        // companion in the same world.
        class_3222 player = session.join("A", 0.0D, "adrenaline_3");
        session.join("B", 3.0D);
        tree.getSkill("adrenaline_rush_1").orElseThrow().unlock(player);
        session.ticks(320);
        // The stub player's base speed is 0.1, so 0.106 means a single multiplier of 1.06 is
        // applied.
        assertEquals(0.106D, TestHost.speed(player), 1.0e-9D);
    }

    @Test
    void theHighestTagWinsAndTheLegacyFountainTagIsRankOne() {
        TestHost.Session session = new TestHost.Session();
        class_3222 player = session.join("A", 0.0D, "adrenaline_1", "adrenaline_3", "fountain");
        session.join("B", 3.0D);
        session.ticks(800);
        // Here 0.118 means a multiplier of 1.18 on the same 0.1 base.
        assertEquals(0.118D, TestHost.speed(player), 1.0e-9D);
        assertEquals(4.0F, player.method_6067());
    }
}
