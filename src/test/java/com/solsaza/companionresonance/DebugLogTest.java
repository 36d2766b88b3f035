package com.solsaza.companionresonance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DebugLogTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start(null);
    }

    private static String session(int ticks) throws Exception {
        return TestHost.capture(() -> {
            TestHost.Session session = new TestHost.Session();
            session.join("A", 0.0D, "fountain_1");
            session.join("B", 3.0D);
            session.ticks(ticks);
        });
    }

    @Test
    void withDebugLogOnTheScanAndLevelChangeLinesArePrinted() throws Exception {
        String log = session(200);
        // At rank 1, level 1 is reached when the tank holds 20 of its 600 ticks.
        assertTrue(log.contains("A Fountain of Life level 0 -> 1 (rank=1, tank=20/600, target=true)."), log);
        assertTrue(log.contains("scan mode=players, players=2, target_hits=2, active=1,"), log);
    }

    @Test
    void withDebugLogOffNothingIsPrinted() throws Exception {
        CompanionResonanceConfig.get().debug_log = false;
        assertEquals("", session(400));
    }
}
