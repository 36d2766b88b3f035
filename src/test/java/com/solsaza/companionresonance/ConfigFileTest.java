package com.solsaza.companionresonance;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigFileTest {
    private static String writtenAtFirstStart;

    @BeforeAll
    static void firstStart() throws Exception {
        TestHost.start(null);
        writtenAtFirstStart = Files.readString(TestHost.CONFIG);
    }

    @Test
    void firstStartWritesTheDefaults() {
        assertTrue(writtenAtFirstStart.contains("\"config_version\": 1101,"), writtenAtFirstStart);
        assertTrue(writtenAtFirstStart.contains("\"detection_interval_ticks\": 5,"), writtenAtFirstStart);
        assertTrue(writtenAtFirstStart.contains("\"fountain_of_life_color\": \"#FFD700\","), writtenAtFirstStart);
        assertTrue(writtenAtFirstStart.contains("\"log_interval_ticks\": 200\n}"), writtenAtFirstStart);
    }

    @Test
    void editedValuesReadBackClampedMigratedAndNormalised() throws Exception {
        Files.writeString(TestHost.CONFIG, "{\n"
                + "  \"config_version\": 1000,\n"
                + "  \"detection_interval_ticks\": 0,\n"
                + "  \"bar_hud_width_px\": 500,\n"
                + "  \"resonance_tank_max_ticks\": 900,\n"
                + "  \"fountain_level2_threshold_ticks\": 240,\n"
                + "  \"kindled_level1_burst_ticks\": 16,\n"
                + "  \"kindled_level2_burst_ticks\": 20,\n"
                + "  \"kindled_level3_burst_ticks\": 24,\n"
                + "  \"guardian_full_decay_ticks\": 600,\n"
                + "  \"kindled_ready_particle_forward_offset\": 9.0,\n"
                + "  \"fountain_of_life_color\": \" 0xffd700 \",\n"
                + "  \"adrenaline_rush_color\": \"#12\",\n"
                + "  \"detection_radius\": \"20\",\n"
                + "  \"log_interval_ticks\": 1-2\n"
                + "}\n");
        CompanionResonanceConfig config = CompanionResonanceConfig.reload();

        assertEquals(1, config.detection_interval_ticks);
        assertEquals(128, config.bar_hud_width_px);
        assertEquals(4.0D, config.kindled_ready_particle_forward_offset);
        assertEquals(900, config.fountain_tank_max_ticks);
        assertEquals(900, config.adrenaline_tank_max_ticks);
        assertEquals(200, config.fountain_level2_threshold_ticks);
        assertEquals(16, config.kindled_level1_burst_ticks);
        assertEquals(24, config.kindled_level2_burst_ticks);
        assertEquals(30, config.kindled_level3_burst_ticks);
        assertEquals(1800, config.guardian_full_decay_ticks);
        assertEquals(1101, config.config_version);
        assertTrue(config.kindled_ready_particle_enabled);
        assertEquals("#FFD700", config.fountain_of_life_color);
        assertEquals("#A020F0", config.adrenaline_rush_color);
        assertEquals(15.0D, config.detection_radius);
        assertEquals(200, config.log_interval_ticks);
    }

    @Test
    void aFileWithoutTheForwardOffsetKeepsReadyParticlesOffUntilOptedIn() throws Exception {
        Files.writeString(TestHost.CONFIG, "{\n  \"kindled_ready_particle_enabled\": true\n}\n");
        assertEquals(false, CompanionResonanceConfig.reload().kindled_ready_particle_enabled);
    }

    @Test
    void aFileThatIsNotUtf8IsKeptAndTheDefaultsAreUsed() throws Exception {
        byte[] latin1 = "{\n  \"bar_hud_width_px\": 48,\n  \"widened_bond_1_description\": \"caf\u00e9\"\n}\n"
                .getBytes(StandardCharsets.ISO_8859_1);
        Files.write(TestHost.CONFIG, latin1);
        assertEquals(36, CompanionResonanceConfig.reload().bar_hud_width_px);
        assertArrayEquals(latin1, Files.readAllBytes(TestHost.CONFIG));
    }

    @Test
    void saveThenReloadKeepsAnEscapedString() throws Exception {
        String text = "Say \"hi\"\\ \n\tand \u0001 go";
        CompanionResonanceConfig.get().widened_bond_1_description = text;
        CompanionResonanceConfig.save();
        assertEquals(text, CompanionResonanceConfig.reload().widened_bond_1_description);
    }
}
