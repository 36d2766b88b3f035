/*
 * Opens the Mod Menu config screen the same way the example does and checks what its save writes.
 * Before each test, the file is rewritten to hold only bar_hud_height_px 10 and then reloaded, so
 * the screen starts from one edited entry on top of the defaults. The tests check that the
 * categories come in order and that an edit reaches the file. They also check that out-of-range
 * and malformed edits are sanitised on save while untouched entries keep their values, and that
 * resetting everything gives back the file of a first start.
 */
package com.solsaza.companionresonance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.solsaza.companionresonance.example.CompanionResonanceExample;
import com.terraformersmc.modmenu.api.ModMenuApi;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import net.minecraft.class_437;

class ConfigScreenTest {
    private static String writtenAtFirstStart;

    @BeforeAll
    static void firstStart() throws Exception {
        TestHost.start(null);
        // This is read before any test rewrites the file, so it holds the defaults written at
        // first start.
        writtenAtFirstStart = Files.readString(TestHost.CONFIG);
    }

    @BeforeEach
    void editedFile() throws Exception {
        // The single edited entry lets the sanitise test tell a kept value apart from a default.
        Files.writeString(TestHost.CONFIG, "{\n  \"bar_hud_height_px\": 10\n}\n");
        CompanionResonanceConfig.reload();
    }

    private static ConfigBuilder.Screen open() throws Exception {
        ModMenuApi api = (ModMenuApi) CompanionResonanceExample.entrypoint("modmenu");
        return (ConfigBuilder.Screen) api.getModConfigScreenFactory().create(new class_437());
    }

    @Test
    void theModMenuScreenHasEveryCategoryAndASavedEditReachesTheFile() throws Exception {
        ConfigBuilder.Screen screen = open();
        assertEquals(List.of("General", "Skill Tree", "Fountain of Life", "Adrenaline Rush", "Guardian's Resolve", "Kindled Assault",
                "Widened Bond", "Bar HUD", "Logs"), List.copyOf(screen.entryCounts().keySet()));
        screen.set("Bar HUD", "Bar width px", 48);
        screen.save();
        assertTrue(Files.readString(TestHost.CONFIG).contains("\"bar_hud_width_px\": 48,"));
    }

    @Test
    void saveSanitisesTheEditsAndKeepsTheEntriesLeftAlone() throws Exception {
        ConfigBuilder.Screen screen = open();
        screen.set("Bar HUD", "Bar width px", 500);
        screen.set("Fountain of Life", "Skill color (#RRGGBB)", "#12");
        screen.save();
        String file = Files.readString(TestHost.CONFIG);
        // 500 is clamped to 128 and the invalid colour falls back to #FFD700, while the untouched
        // height keeps its 10.
        assertTrue(file.contains("\"bar_hud_width_px\": 128,"), file);
        assertTrue(file.contains("\"fountain_of_life_color\": \"#FFD700\","), file);
        assertTrue(file.contains("\"bar_hud_height_px\": 10,"), file);
    }

    @Test
    void anEditOfEitherAuraRadiusEntryAloneReachesTheFile() throws Exception {
        ConfigBuilder.Screen screen = open();
        // Both entries write detection_radius. Each is edited alone on a fresh screen to show that
        // the changed entry wins over the other entry's unchanged value.
        screen.set("General", "Base aura radius", 18.0D);
        screen.save();
        assertTrue(Files.readString(TestHost.CONFIG).contains("\"detection_radius\": 18.0,"));
        screen = open();
        screen.set("Widened Bond", "Base aura radius meters", 20.0D);
        screen.save();
        assertTrue(Files.readString(TestHost.CONFIG).contains("\"detection_radius\": 20.0,"));
    }

    @Test
    void resettingEveryEntryAndSavingWritesTheDefaultsOfAFirstStart() throws Exception {
        ConfigBuilder.Screen screen = open();
        // Resetting also undoes the height of 10 set in editedFile, so the saved text must match
        // the first-start file exactly.
        screen.resetAll();
        screen.save();
        assertEquals(writtenAtFirstStart, Files.readString(TestHost.CONFIG));
    }
}
