/*
 * Starts the mod with no config file, joins two players four blocks apart in one world, runs 200
 * server ticks, and then checks the captured console output. It expects the init banner, no
 * disable notice, and a scan that found both players.
 */
package com.solsaza.companionresonance;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.solsaza.companionresonance.example.CompanionResonanceExample;

import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

class StartTest {
    @Test
    void startsFromTheMainEntrypointAndServerTicksReachTheMod() throws Exception {
        String log = TestHost.capture(() -> {
            TestHost.start(null);
            MinecraftServer server = new MinecraftServer();
            class_3218 world = new class_3218();
            CompanionResonanceExample.join(server, world, "Alex", 0.0D);
            CompanionResonanceExample.join(server, world, "Sam", 4.0D);
            for (int tick = 0; tick < 200; tick++) server.tick();
        });
        // Passing the whole log as the failure message prints everything captured when a check
        // fails.
        assertTrue(log.contains("Initialized v1.1.0-alpha.1"), log);
        assertFalse(log.contains("mod disabled"), log);
        assertTrue(log.contains("scan mode=players, players=2, target_hits=2"), log);
    }
}
