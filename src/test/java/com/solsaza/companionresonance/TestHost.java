package com.solsaza.companionresonance;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.solsaza.companionresonance.example.CompanionResonanceExample;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1309;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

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

    /** A server with one world; players join it (or another world) tagged with skills such as "guardian_3". */
    static final class Session {
        final MinecraftServer server = new MinecraftServer();
        final class_3218 world = new class_3218();

        class_3222 join(String name, double x, String... skills) {
            return join(world, name, x, skills);
        }

        class_3222 join(class_3218 in, String name, double x, String... skills) {
            class_3222 player = CompanionResonanceExample.join(server, in, name, x);
            for (String skill : skills) player.method_5752().add("companion_resonance_" + skill);
            return player;
        }

        void ticks(int count) {
            for (int tick = 0; tick < count; tick++) server.tick();
        }

        /** The companion walks 1000 blocks off for that many ticks, comes back, and the next scan finds it. */
        void awayAndBack(class_3222 companion, int ticks) {
            companion.setPos(1000.0D, 64.0D, 0.0D);
            ticks(ticks);
            companion.setPos(3.0D, 64.0D, 0.0D);
            ticks(5);
        }
    }

    /** Whether nothing at all is painted. */
    static boolean blank(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) if (image.getRGB(x, y) != 0) return false;
        }
        return true;
    }

    static double speed(class_1309 entity) {
        return entity.method_5996(class_5134.field_23719).value();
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
