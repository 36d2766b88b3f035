/*
 * Renders single HUD frames after a synced session and checks pixels. The bars are 36 px wide and
 * 40 px apart. They start at x = 240 plus bar_hud_x_offset, with their top row at y 256, and slide
 * left when the row would pass the 480-px screen edge. Only ranked paths get a bar, nothing is
 * drawn while the HUD is hidden or disabled, and a running Kindled burst lights a frame one row
 * above the KA bar. After each test the config is reloaded and the hide flag cleared, so the next
 * frame starts from defaults.
 */
package com.solsaza.companionresonance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solsaza.companionresonance.example.CompanionResonanceExample;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_310;
import net.minecraft.class_3222;

class HudRenderTest {
    private static final int FOL = 0xFFFFD700;
    private static final int AR = 0xFFA020F0;
    private static final int GR = 0xFF60DCFF;
    private static final int KA = 0xFFFF8020;

    @BeforeAll
    static void start() throws Exception {
        TestHost.start(null);
    }

    @AfterEach
    void defaults() {
        CompanionResonanceConfig.reload();
        class_310.method_1551().field_1690.field_1842 = false;
    }

    /** The client plays as A, with these skills, 3 blocks from B; the bars sit at y 256 on the 480 x 270 screen. */
    private static void synced(int ticks, String... skills) {
        TestHost.Session session = new TestHost.Session();
        ClientPlayNetworking.connectAs(session.join("A", 0.0D, skills));
        session.join("B", 3.0D);
        session.ticks(ticks);
    }

    @Test
    void aFrameAfterASyncPaintsTheFourBarsInTheirColoursAtTheConfiguredPlace() {
        CompanionResonanceConfig.get().bar_hud_x_offset = -100;
        synced(400, "fountain_3", "adrenaline_3", "guardian_3", "kindled_3");
        BufferedImage frame = CompanionResonanceExample.renderHud();
        int[] colours = {FOL, AR, GR, KA};
        for (int bar = 0; bar < 4; bar++) {
            // With the offset at -100 the row starts at 240 - 100 = 140. Each sample sits 2 px in
            // from its bar's left edge, at y 258.
            int x = 140 + bar * 40;
            assertEquals(colours[bar], frame.getRGB(x + 2, 258), "bar " + bar);
        }
        // The first row of the label's F, centred above the FoL bar.
        assertEquals(FOL, frame.getRGB(152, 249));
    }

    @Test
    void nothingIsDrawnWhileTheHudIsHiddenOrDisabled() {
        synced(100, "fountain_3");
        class_310.method_1551().field_1690.field_1842 = true;
        assertTrue(TestHost.blank(CompanionResonanceExample.renderHud()));
        class_310.method_1551().field_1690.field_1842 = false;
        CompanionResonanceConfig.get().hud_enabled = false;
        assertTrue(TestHost.blank(CompanionResonanceExample.renderHud()));
    }

    @Test
    void theRowHoldsOnlyRankedPathsAndShiftsLeftToFitTheScreen() {
        // One bar fits at the configured x of 240 + 132.
        synced(100, "fountain_3");
        BufferedImage frame = CompanionResonanceExample.renderHud();
        assertEquals(FOL, frame.getRGB(374, 258));
        // 414 is 2 px into where a second bar would start, so it is empty when only Fountain is
        // ranked.
        assertEquals(0, frame.getRGB(414, 258));
        // Four bars, 156 px in all, end at the screen's edge.
        synced(100, "fountain_3", "adrenaline_3", "guardian_3", "kindled_3");
        frame = CompanionResonanceExample.renderHud();
        // 156 px cannot start at 372 on a 480-px screen, so the row starts at 480 - 156 = 324. FoL
        // is sampled at 326, and KA, the fourth bar, at 324 + 120 + 2 = 446.
        assertEquals(FOL, frame.getRGB(326, 258));
        assertEquals(KA, frame.getRGB(446, 258));
    }

    @Test
    void aRunningKindledBurstLightsTheFrameAroundTheKaBar() throws Exception {
        TestHost.Session session = new TestHost.Session();
        class_3222 player = session.join("A", 0.0D, "kindled_3");
        class_3222 companion = session.join("B", 3.0D);
        ClientPlayNetworking.connectAs(player);
        session.ticks(330);
        companion.damage(new class_1282(player, player), 1.0F);
        session.ticks(1);
        // Past the flash of the trigger itself, the frame stays lit for the burst alone.
        Thread.sleep(400);
        session.ticks(1);
        // The frame pixel at y 255, one row above the bars, takes alpha 0xEE with KA's colour.
        assertEquals(0xEE000000 | KA & 0xFFFFFF, CompanionResonanceExample.renderHud().getRGB(380, 255));
        session.ticks(30);
        // 32 ticks after the trigger is past the 30-tick rank-3 burst that KindledTest shows, so
        // the frame is gone.
        assertEquals(0, CompanionResonanceExample.renderHud().getRGB(380, 255));
    }
}
