// The start: a short host that plays Fabric Loader's and the game's part on the stand-ins in stubs/.
package com.solsaza.companionresonance.example;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class CompanionResonanceExample {
    public static void main(String[] args) throws Exception {
        // As Fabric Loader does: read fabric.mod.json, build the main entrypoint, initialise it.
        ((ModInitializer) entrypoint("main")).onInitialize();
        System.out.println("Config file: " + Path.of("config", "companion_resonance.json").toAbsolutePath());

        MinecraftServer server = new MinecraftServer();
        class_3218 world = new class_3218();
        join(server, world, "Alex", 0.0D);
        join(server, world, "Sam", 4.0D);
        for (int tick = 0; tick < 200; tick++) server.tick();
    }

    /** Creates the first class named by fabric.mod.json's entrypoint list of that key. */
    public static Object entrypoint(String key) throws Exception {
        String modJson;
        try (InputStream in = CompanionResonanceExample.class.getResourceAsStream("/fabric.mod.json")) {
            modJson = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher entry = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(modJson);
        if (!entry.find()) throw new IllegalStateException("fabric.mod.json has no " + key + " entrypoint");
        return Class.forName(entry.group(1)).getDeclaredConstructor().newInstance();
    }

    /** A player joins the server in the world at (x, 64, 0) with these command tags. */
    public static class_3222 join(MinecraftServer server, class_3218 world, String name, double x, String... tags) {
        class_3222 player = new class_3222(world, name);
        player.setPos(x, 64.0D, 0.0D);
        for (String tag : tags) player.method_5781().add(tag);
        server.method_3760().method_14571().add(player);
        return player;
    }
}
