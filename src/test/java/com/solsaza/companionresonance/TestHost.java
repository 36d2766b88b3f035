package com.solsaza.companionresonance;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.solsaza.companionresonance.example.CompanionResonanceExample;

import net.fabricmc.api.ModInitializer;

/** Starts the mod as the example host does, from a given config file, and captures what it prints. */
final class TestHost {
    static final Path CONFIG = Path.of("config", "companion_resonance.json");

    interface Action { void run() throws Exception; }

    private TestHost() {}

    /** Writes the config file (none for null), then builds and initialises the main entrypoint. */
    static void start(String configJson) throws Exception {
        Files.deleteIfExists(CONFIG);
        if (configJson != null) {
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, configJson);
        }
        ((ModInitializer) CompanionResonanceExample.entrypoint("main")).onInitialize();
    }

    /** Runs the action with System.out and System.err copied into the returned text. */
    static String capture(Action action) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream both = new PrintStream(bytes, true);
        System.setOut(both);
        System.setErr(both);
        try {
            action.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        out.print(bytes);
        return bytes.toString();
    }
}
