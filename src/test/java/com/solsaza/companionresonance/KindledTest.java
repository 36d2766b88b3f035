/*
 * Checks Kindled Assault at rank 3 after 330 ticks near a companion. A charged hit starts a burst
 * in which every hit by the player does 50 % more. The bonus follows the damage actually taken.
 * Ready-state dust appears only around a player holding a weapon, and a charge holds through 150
 * ticks away but not through 300.
 */
package com.solsaza.companionresonance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2390;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

class KindledTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start(null);
    }

    /** The health the victim loses to the attacker's hit. */
    private static float hit(class_3222 attacker, class_3222 victim, float amount) {
        float before = victim.method_6032();
        victim.damage(new class_1282(attacker, attacker), amount);
        return before - victim.method_6032();
    }

    @Test
    void aChargedHitStartsABurstWhoseHitsDealTheBonusUntilItEnds() {
        TestHost.Session session = new TestHost.Session();
        class_3222 player = session.join("A", 0.0D, "kindled_3");
        class_3222 companion = session.join("B", 3.0D);
        session.ticks(330);
        // 4 becomes 6, so the triggering hit itself already gets the 50 % bonus.
        assertEquals(6.0F, hit(player, companion, 4.0F));
        session.ticks(29);
        assertEquals(6.0F, hit(player, companion, 4.0F));
        session.ticks(1);
        // 30 ticks after the trigger the burst is over, and the hit does its plain 4.
        assertEquals(4.0F, hit(player, companion, 4.0F));
    }

    @Test
    void theBonusFollowsTheDamageTakenAfterArmourAndShield() {
        TestHost.Session session = new TestHost.Session();
        class_3222 player = session.join("A", 0.0D, "kindled_3");
        class_3222 companion = session.join("B", 3.0D);
        session.ticks(330);
        class_1282 source = new class_1282(player, player);
        // Armour leaves 2 of a hit of 4; a shield then blocks the next hit of 4 whole.
        for (float taken : new float[]{2.0F, 0.0F}) {
            float before = companion.method_6032();
            // The damage events are fired by hand around a health change that plays the part of
            // armour or a shield, so the amount taken can differ from the 4 dealt.
            ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(companion, source, 4.0F);
            companion.method_6033(before - taken);
            // The last argument marks the hit as blocked when nothing was taken.
            ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(companion, source, 4.0F, taken, taken == 0.0F);
            // Taking 2 loses 3 in all and taking 0 loses nothing, so the bonus is half of what was
            // taken, not half of the 4 dealt.
            assertEquals(taken * 1.5F, before - companion.method_6032(), "taken " + taken);
        }
    }

    @Test
    void whileReadyAWeaponInHandSpawnsDustInTheSkillColour() {
        TestHost.Session session = new TestHost.Session();
        class_3222 player = session.join("A", 0.0D, "kindled_3");
        class_3222 companion = session.join("B", 3.0D, "kindled_3");
        player.mainHand = new class_1799(new class_1792("diamond_sword"));
        // B has the skill too but holds bread, so every particle found must come from A's sword.
        companion.mainHand = new class_1799(new class_1792("bread"));
        session.ticks(340);
        assertFalse(session.world.particles.isEmpty());
        for (class_3218.Particle particle : session.world.particles) {
            class_2390 dust = (class_2390) particle.effect();
            // The dust colour is KA's 0xFF8020 split into channels: 255, 128 and 32, each over
            // 255.
            assertEquals(new Vector3f(1.0F, 128 / 255.0F, 32 / 255.0F), dust.color());
            assertEquals(0.8F, dust.scale());
            // Each particle lies within 1 block of A's x and of the y that method_23320 returns.
            assertTrue(Math.abs(particle.x() - player.method_23317()) < 1.0D && Math.abs(particle.y() - player.method_23320()) < 1.0D);
        }
    }

    @Test
    void awayFromCompanionsTheChargeHoldsForTheGraceTicksThenDecays() {
        for (int away : new int[]{150, 300}) {
            TestHost.Session session = new TestHost.Session();
            class_3222 player = session.join("A", 0.0D, "kindled_3");
            class_3222 companion = session.join("B", 3.0D);
            session.ticks(330);
            session.awayAndBack(companion, away);
            // The grace limit sits between 150 and 300 ticks. The assertion takes 200, beyond
            // which the hit drops back to 4.
            assertEquals(away > 200 ? 4.0F : 6.0F, hit(player, companion, 4.0F), "away " + away + " ticks");
        }
    }
}
