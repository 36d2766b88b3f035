// The start: a short host that plays Fabric Loader's and the game's part on the stand-ins in stubs/.
package com.solsaza.companionresonance.example;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.terraformersmc.modmenu.api.ModMenuApi;
import me.shedaniel.clothconfig2.api.ConfigBuilder;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;
import net.puffish.skillsmod.api.SkillsAPI;

/**
 * Runs the mod end to end in one process. It builds the entrypoints named in fabric.mod.json,
 * joins two players with skills, ticks the server and prints their state. It then writes one HUD
 * frame to a PNG and edits and saves the config through the Mod Menu screen. The main entrypoint
 * is initialised before any player joins or any tick runs, and the client is bound to Alex before
 * the frame is drawn.
 */
public final class CompanionResonanceExample {
    /**
     * Five paths of three ranks each. putCategory registers them under the companion category, so
     * the getSkill call for Sam must name one of these fifteen.
     */
    private static final String[] SKILL_IDS = {"fountain_of_life_1", "fountain_of_life_2", "fountain_of_life_3",
            "adrenaline_rush_1", "adrenaline_rush_2", "adrenaline_rush_3", "guardians_resolve_1", "guardians_resolve_2",
            "guardians_resolve_3", "kindled_assault_1", "kindled_assault_2", "kindled_assault_3",
            "widened_bond_1", "widened_bond_2", "widened_bond_3"};

    public static void main(String[] args) throws Exception {
        // The skill tree that Puffish Skills would load from its data pack.
        var companionTree = SkillsAPI.putCategory(class_2960.method_60655("companion_resonance", "companion"), SKILL_IDS);
        // As Fabric Loader does: read fabric.mod.json, build the main entrypoint, initialise it.
        ((ModInitializer) entrypoint("main")).onInitialize();
        // This path is resolved against the working directory. The lines read back at the end come
        // from here, so it has to be where the screen's save writes.
        Path configFile = Path.of("config", "companion_resonance.json");
        System.out.println("Config file: " + configFile.toAbsolutePath());

        MinecraftServer server = new MinecraftServer();
        class_3218 world = new class_3218();
        // Alex gets all five rank-3 tags directly, in their full companion_resonance_ form. Sam
        // starts with none and gains a rank only through the skill tree unlock below.
        class_3222 alex = join(server, world, "Alex", 0.0D, "companion_resonance_fountain_3", "companion_resonance_adrenaline_3",
                "companion_resonance_guardian_3", "companion_resonance_kindled_3", "companion_resonance_widened_3");
        alex.mainHand = new class_1799(new class_1792("diamond_sword"));
        // At x 4, Sam stands 4 blocks from Alex, well inside the base aura radius of 15 that
        // DetectionTest checks.
        class_3222 sam = join(server, world, "Sam", 4.0D);
        companionTree.getSkill("fountain_of_life_2").orElseThrow().unlock(sam);
        // Binds the client to Alex, so renderHud later draws Alex's bars and not Sam's.
        ClientPlayNetworking.connectAs(alex);
        System.out.println("Alex holds a diamond_sword with every skill at rank 3; Sam, 4 blocks away, has Fountain of Life II from the skill tree."
                + " The client plays as Alex.");

        // A report before any tick gives the tick-0 baseline for the charges that build up during
        // the run.
        report(server, world, alex, sam);
        // Reports come on every multiple of 200, so these 2000 ticks print ten lines, the last at
        // tick 2000.
        run(server, world, 2000, alex, sam);
        float before = alex.method_6032() + alex.method_6067();
        // The source has no attacker, so only Alex's own defences decide whether the 100-point hit
        // kills. The printed state shows what was left.
        alex.damage(new class_1282(null, null), 100.0F);
        System.out.println("Alex takes a fatal hit of 100 with " + before + " health and absorption: " + state(alex));
        before = sam.method_6032() + sam.method_6067();
        // Naming Alex as the source lets Alex's Kindled Assault add its bonus to the hit on Sam.
        sam.damage(new class_1282(alex, alex), 6.0F);
        // The loss is counted over health and absorption together, since Sam's Fountain shield
        // takes damage before health. If Sam loses 9, the bonus is 3 and the percentage is 50.
        float taken = before - sam.method_6032() - sam.method_6067();
        System.out.println("Alex hits Sam for 6: Sam takes " + taken + " (Kindled bonus " + (taken - 6.0F) + ", "
                + Math.round((taken - 6.0F) / 6.0F * 100.0F) + " % of the hit): " + state(sam));
        // At 1000 blocks Alex is outside every aura radius, so the next 800 ticks show the charges
        // holding and then falling away.
        alex.setPos(1000.0D, 64.0D, 0.0D);
        System.out.println("Alex walks 1000 blocks away.");
        run(server, world, 800, alex, sam);

        File png = new File("companion_resonance_hud.png").getAbsoluteFile();
        ImageIO.write(renderHud(), "png", png);
        System.out.println("Alex's HUD frame: " + png);

        // As Mod Menu does: the modmenu entrypoint's factory builds the config screen over the mod list screen.
        class_437 built = ((ModMenuApi) entrypoint("modmenu")).getModConfigScreenFactory().create(new class_437());
        // The factory's result is only usable through ConfigBuilder.Screen's set and save, so
        // anything else stops the run here.
        if (!(built instanceof ConfigBuilder.Screen screen)) throw new IllegalStateException("no config screen was built");
        System.out.println("Config screen \"" + screen.title.method_10851() + "\", entries by category: " + screen.entryCounts());
        System.out.println("Setting Bar HUD / Bar width px to 48 and Fountain of Life / Skill color (#RRGGBB) to #12, then saving.");
        screen.set("Bar HUD", "Bar width px", 48);
        // "#12" is not a full #RRGGBB colour, so the save puts back the default, as the saved line
        // printed below shows.
        screen.set("Fountain of Life", "Skill color (#RRGGBB)", "#12");
        screen.save();
        // Only the two edited keys are printed, to show that 48 was kept and that the invalid
        // colour was replaced.
        for (String line : Files.readAllLines(configFile)) {
            if (line.contains("\"bar_hud_width_px\"") || line.contains("\"fountain_of_life_color\"")) System.out.println("Saved:" + line);
        }
    }

    /** One HUD frame on the client, as the game fires it. */
    public static BufferedImage renderHud() {
        // The drawing surface is sized from the window that class_310.method_1551() holds, so the
        // PNG has the screen's size.
        class_332 drawContext = new class_332(class_310.method_1551().method_22683());
        // Fires every registered HUD callback once with a tick delta of 0, so the mod's bars land
        // in the returned image.
        HudRenderCallback.EVENT.invoker().onHudRender(drawContext, 0.0F);
        return drawContext.image;
    }

    /**
     * The loop counts only its own ticks but reports on the server's tick count, so a later run
     * keeps the 200-tick rhythm. For example, after the first 2000 ticks, the 800-tick run reports
     * at 2200, 2400, 2600 and 2800.
     */
    private static void run(MinecraftServer server, class_3218 world, int ticks, class_3222... players) {
        for (int tick = 1; tick <= ticks; tick++) {
            server.tick();
            if (server.method_3780() % 200 == 0) report(server, world, players);
        }
    }

    private static void report(MinecraftServer server, class_3218 world, class_3222... players) {
        StringBuilder line = new StringBuilder("tick " + server.method_3780());
        for (class_3222 player : players) line.append(" | ").append(state(player));
        System.out.println(line.append(" | dust particles so far ").append(world.particles.size()));
    }

    private static String state(class_1309 entity) {
        // Locale.ROOT keeps the decimal separator a dot whatever the host locale. Speed is the
        // attribute value that AdrenalineTest also checks.
        return String.format(Locale.ROOT, "%s: health %.1f, absorption %.1f, speed %.3f", entity.method_5477().method_10851(),
                entity.method_6032(), entity.method_6067(), entity.method_5996(class_5134.field_23719).value());
    }

    /** Creates the first class named by fabric.mod.json's entrypoint list of that key. */
    public static Object entrypoint(String key) throws Exception {
        String modJson;
        try (InputStream in = CompanionResonanceExample.class.getResourceAsStream("/fabric.mod.json")) {
            modJson = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Captures only the first quoted string in the key's array, so a second entrypoint for the
        // same key is ignored. The key goes into the pattern as it is.
        Matcher entry = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(modJson);
        if (!entry.find()) throw new IllegalStateException("fabric.mod.json has no " + key + " entrypoint");
        // The named class needs a no-argument constructor, and each call makes a new instance.
        return Class.forName(entry.group(1)).getDeclaredConstructor().newInstance();
    }

    /** A player joins the server in the world at (x, 64, 0) with these command tags. */
    public static class_3222 join(MinecraftServer server, class_3218 world, String name, double x, String... tags) {
        class_3222 player = new class_3222(world, name);
        // Only x varies, with y fixed at 64 and z at 0, so the distance between two joined players
        // is the difference of their x values.
        player.setPos(x, 64.0D, 0.0D);
        // Tags are stored exactly as given, with no prefix added, which is why Alex's tags carry
        // the full companion_resonance_ names.
        for (String tag : tags) player.method_5752().add(tag);
        server.method_3760().method_14571().add(player);
        return player;
    }
}
