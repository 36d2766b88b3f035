/*
 * Checks the server-to-client sync that the HUD draws from, and the payload's codec. With the
 * client bound to A, the frame is blank before any tick and shows a partly filled Fountain bar
 * after 200. Encoding and then decoding a payload with out-of-range values shows which fields are
 * clamped and that colours become fully opaque.
 */
package com.solsaza.companionresonance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solsaza.companionresonance.example.CompanionResonanceExample;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;

class HudSyncTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start(null);
    }

    @Test
    void serverTicksDeliverThePlayersStateToItsClient() {
        TestHost.Session session = new TestHost.Session();
        ClientPlayNetworking.connectAs(session.join("A", 0.0D, "fountain_3"));
        session.join("B", 3.0D);
        assertTrue(TestHost.blank(CompanionResonanceExample.renderHud()));
        session.ticks(200);
        // 196 of 600 tank ticks fill 11 of the FoL bar's 34 inner pixels, from x 373.
        BufferedImage frame = CompanionResonanceExample.renderHud();
        // 196 × 34 / 600 ≈ 11.1 gives 11 filled pixels, running from 373 to 383. So 383 is gold
        // and 384 is not.
        assertEquals(0xFFFFD700, frame.getRGB(383, 258));
        assertNotEquals(0xFFFFD700, frame.getRGB(384, 258));
    }

    @Test
    void thePayloadClampsRanksLevelsAndProgressAndMakesColoursOpaque() {
        class_2540 buf = new class_2540(Unpooled.buffer());
        CompanionResonanceHudSyncPayload.CODEC.encode(buf, new CompanionResonanceHudSyncPayload(true, 7, -2, true, 1.5D, -0.5D, 9,
                1, 2, false, 0.25D, 3, true, 0.5D, true, 4, 2, true, 0.75D, false, true, 5,
                0x00336699, 0xFFA020F0, 0xFF60DCFF, 0x7FFF8020));
        CompanionResonanceHudSyncPayload payload = CompanionResonanceHudSyncPayload.CODEC.decode(buf);
        // Rank 7 is clamped to 3, level -2 to 0, progress 1.5 to 1 and -0.5 to 0, while the pulse
        // of 9 passes unchanged.
        assertEquals(3, payload.fountainRank);
        assertEquals(0, payload.fountainLevel);
        assertEquals(1.0F, payload.fountainProgress);
        assertEquals(0.0F, payload.goldProgress);
        assertEquals(9, payload.absorptionPulse);
        assertEquals(0.75F, payload.kindledProgress);
        assertEquals(5, payload.kindledTriggerCounter);
        // Only the alpha byte is forced to 0xFF; the RGB of 0x00336699 and 0x7FFF8020 is kept.
        assertEquals(0xFF336699, payload.fountainColorArgb);
        assertEquals(0xFFFF8020, payload.kindledColorArgb);
    }
}
