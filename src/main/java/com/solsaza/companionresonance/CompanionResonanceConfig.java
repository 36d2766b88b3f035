/*
 * Holds every tunable setting for the companion-aura skills, the HUD bars and logging as public
 * fields with built-in defaults, and keeps one shared instance that get() creates on first use and
 * reload() replaces. load() reads config/companion_resonance.json with small key scanners instead
 * of a JSON library. For each value it takes the file's value or a fallback, clamps it, rewrites
 * values and description text that still match earlier defaults, and finishes with sanitize().
 * save() sanitizes the shared instance and writes it out through toJson(). A missing or unreadable
 * file leaves the defaults in force.
 */
package com.solsaza.companionresonance;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

public final class CompanionResonanceConfig {
    /**
     * Version stamp written to the file. load reads the stored value only to decide whether the
     * pre-1101 decay migration runs, then sets this to 1101 so that a later save records it and
     * that step does not repeat. sanitize never lets it fall below 1101.
     */
    public int config_version = 1101;
    public boolean enabled = true;
    public boolean debug = false;

    /**
     * Radius of companion detection; load and sanitize keep it at zero or above but set no upper
     * bound.
     */
    public double detection_radius = 15.0D;
    /**
     * Held at 1 or more by both load and sanitize.
     */
    public int detection_interval_ticks = 5;

    /**
     * Starting skill points are clamped to 0..64, and the spent-points limit below to 1..64. A
     * file still holding the old pair 5 and 5 is moved to 7 and 7 by load.
     */
    public int skill_starting_points = 7;
    public int skill_spent_points_limit = 7;

    /**
     * Display texts for each skill level. They are plain strings that nothing here rebuilds from
     * the numbers below, so changing a tick or bonus value leaves the text as it is. load swaps
     * known old figures inside them for current ones by exact substring replacement. The defaults
     * agree with the tick fields at 20 ticks per second, e.g. 7200 guardian cooldown ticks against
     * "Recharges over 360.00 seconds".
     */
    public String fountain_of_life_1_description = "While near a companion, slowly gathers life-spring warding. Restores 0.15 absorption per second, up to 4.00 absorption.";
    public String fountain_of_life_2_description = "While near a companion, deepens the life-spring warding. Restores 0.22 absorption per second, up to 6.00 absorption.";
    public String fountain_of_life_3_description = "While near a companion, awakens the full life-spring warding. Restores 0.30 absorption per second, up to 8.00 absorption.";
    public String adrenaline_rush_1_description = "While near a companion, stirs the blood to action. Grants up to 6.00% movement speed.";
    public String adrenaline_rush_2_description = "While near a companion, sharpens the body's desperate momentum. Grants up to 12.00% movement speed.";
    public String adrenaline_rush_3_description = "While near a companion, lets instinct outrun fear. Grants up to 18.00% movement speed.";
    public String guardians_resolve_1_description = "Bound by a companion's presence, you deny death once. Survive a fatal blow with 1 health and gain 2.00 warding for 2.00 seconds. Recharges over 360.00 seconds while near a companion. Outside the aura, charge waits 10.00 seconds, then a full bar fades over 90.00 seconds.";
    public String guardians_resolve_2_description = "Bound by a companion's presence, you deny death once. Survive a fatal blow with 1 health and gain 6.00 warding for 6.00 seconds. Recharges over 180.00 seconds while near a companion. Outside the aura, charge waits 10.00 seconds, then a full bar fades over 90.00 seconds.";
    public String guardians_resolve_3_description = "Bound by a companion's presence, you deny death once. Survive a fatal blow with 1 health and gain 10.00 warding for 10.00 seconds. Recharges over 90.00 seconds while near a companion. Outside the aura, charge waits 10.00 seconds, then a full bar fades over 90.00 seconds.";
    public String kindled_assault_1_description = "Near a companion, the embers of battle slowly kindle. After 24.00 seconds, your next damaging strike awakens a 0.80-second surge, increasing all damage dealt by 30.00%. Outside the aura, charge waits 10.00 seconds, then a full bar fades over 16.00 seconds.";
    public String kindled_assault_2_description = "Near a companion, the embers of battle burn ever brighter. After 20.00 seconds, your next damaging strike awakens a 1.20-second surge, increasing all damage dealt by 40.00%. Outside the aura, charge waits 10.00 seconds, then a full bar fades over 16.00 seconds.";
    public String kindled_assault_3_description = "Near a companion, the embers become an unyielding flame. After 16.00 seconds, your next damaging strike awakens a 1.50-second surge, increasing all damage dealt by 50.00%. Outside the aura, charge waits 10.00 seconds, then a full bar fades over 16.00 seconds.";
    public String widened_bond_1_description = "The bond stretches beyond the warmth of the near flame. Companion aura range is increased to 20.00 meters.";
    public String widened_bond_2_description = "The bond answers across a wider silence. Companion aura range is increased to 25.00 meters.";
    public String widened_bond_3_description = "The bond holds even at the edge of fading sight. Companion aura range is increased to 30.00 meters.";

    /**
     * Colors kept as '#' plus six or eight upper-case hex digits. load and sanitize pass each one
     * through normalizeColor, and a value it rejects reverts to the default. sanitize repeats
     * these same literals as its fallbacks, so a changed default here must also be changed there.
     */
    public String fountain_of_life_color = "#FFD700";
    public String adrenaline_rush_color = "#A020F0";
    public String guardians_resolve_color = "#60DCFF";
    public String kindled_assault_color = "#FF8020";
    public String widened_bond_color = "#80C890";

    /**
     * Fountain tank settings. load and sanitize floor the tank at 1 tick and the per-tick gain and
     * drain at 0. They also keep the three thresholds non-decreasing, with levels 2 and 3 no
     * higher than the tank; the defaults 20, 150 and 300 sit inside the 600-tick tank.
     */
    public int fountain_tank_max_ticks = 600;
    public int fountain_gain_per_tick = 1;
    public int fountain_drain_per_tick = 1;
    public int fountain_level1_threshold_ticks = 20;
    public int fountain_level2_threshold_ticks = 150;
    public int fountain_level3_threshold_ticks = 300;
    public double fountain_level1_absorption_max = 4.0D;
    public double fountain_level2_absorption_max = 6.0D;
    public double fountain_level3_absorption_max = 8.0D;
    /**
     * Kept at 1.0 or above. The three per-tick absorption gains and the gain amount below are
     * floored at 0, and load rewrites gains that still hold earlier defaults.
     */
    public double fountain_absorption_tank_max_ticks = 400.0D;
    public double fountain_level1_absorption_gain_per_tick = 3.0D;
    public double fountain_level2_absorption_gain_per_tick = 4.4D;
    public double fountain_level3_absorption_gain_per_tick = 6.0D;
    public double fountain_absorption_gain_amount = 1.0D;

    /**
     * Adrenaline settings follow the same clamping as the fountain block. When their own keys are
     * missing, both blocks fall back to the shared older keys resonance_tank_max_ticks,
     * resonance_gain_per_tick, resonance_drain_per_tick and levelN_threshold_ticks.
     */
    public int adrenaline_tank_max_ticks = 600;
    public int adrenaline_gain_per_tick = 1;
    public int adrenaline_drain_per_tick = 1;
    public int adrenaline_level1_threshold_ticks = 20;
    public int adrenaline_level2_threshold_ticks = 150;
    public int adrenaline_level3_threshold_ticks = 300;
    /**
     * Speed bonuses are fractions: 0.06 matches the "6.00%" in the level 1 text. They are floored
     * at 0 and have no upper cap.
     */
    public double adrenaline_level1_speed_multiplier = 0.06D;
    public double adrenaline_level2_speed_multiplier = 0.12D;
    public double adrenaline_level3_speed_multiplier = 0.18D;

    /**
     * Guardian settings. Cooldowns, durations and the full-decay span are held at 1 tick or more,
     * while charge per tick and the grace span may be 0. At 20 ticks per second the defaults give
     * the 360, 180 and 90 second recharges and the 2, 6 and 10 second warding named in the texts.
     */
    public int guardian_charge_per_tick = 1;
    public int guardian_level1_cooldown_ticks = 7200;
    public int guardian_level2_cooldown_ticks = 3600;
    public int guardian_level3_cooldown_ticks = 1800;
    public double guardian_level1_absorption = 2.0D;
    public double guardian_level2_absorption = 6.0D;
    public double guardian_level3_absorption = 10.0D;
    public int guardian_level1_duration_ticks = 40;
    public int guardian_level2_duration_ticks = 120;
    public int guardian_level3_duration_ticks = 200;
    public int guardian_out_of_range_grace_ticks = 200;
    public int guardian_full_decay_ticks = 1800;

    /**
     * Kindled settings, clamped like the guardian block: charge spans, burst spans and full decay
     * at 1 or more, and charge per tick, grace and bonuses at 0 or more. A bonus of 0.30 matches
     * the "30.00%" in the level 1 text, and 480 charge ticks match "After 24.00 seconds".
     */
    public int kindled_charge_per_tick = 1;
    public int kindled_level1_charge_ticks = 480;
    public int kindled_level2_charge_ticks = 400;
    public int kindled_level3_charge_ticks = 320;
    public double kindled_level1_damage_bonus = 0.30D;
    public double kindled_level2_damage_bonus = 0.40D;
    public double kindled_level3_damage_bonus = 0.50D;
    public int kindled_level1_burst_ticks = 16;
    public int kindled_level2_burst_ticks = 24;
    public int kindled_level3_burst_ticks = 30;
    public int kindled_out_of_range_grace_ticks = 200;
    public int kindled_full_decay_ticks = 320;
    /**
     * Ready-particle settings. The interval is at least 1 and the scale is held in 0.1..4.0.
     * sanitize holds the offsets in -4..4, spread in 0..2 and velocity follow in 0..4, putting
     * back 0.40, 0.40, -0.10, 0.32, 0.025 and 1.0 for any value that is not finite.
     */
    public boolean kindled_ready_particle_enabled = true;
    public int kindled_ready_particle_interval_ticks = 3;
    public double kindled_ready_particle_scale = 0.8D;
    public double kindled_ready_particle_forward_offset = 0.4D;
    public double kindled_ready_particle_side_offset = 0.4D;
    public double kindled_ready_particle_vertical_offset = -0.1D;
    public double kindled_ready_particle_pitch_offset = 0.32D;
    public double kindled_ready_particle_spread = 0.025D;
    public double kindled_ready_particle_velocity_follow = 1.0D;
    /**
     * One comma-separated string, stored and written back as is; nothing in this class splits it.
     * sanitize turns null into an empty string.
     */
    public String kindled_ready_particle_item_keywords = "sword,blade,axe,pickaxe,shovel,hoe,mace,trident,bow,crossbow,spear,dagger,staff,wand,scythe,hammer,katana,rapier,glaive,halberd,lance,club,sickle,weapon,tool,spellbook,grimoire,tome,rifle,pistol,gun,shears,brush,fishingrod,flintandsteel,gauntlet";

    /**
     * Widened aura radii for the three levels, floored at 0 by load. sanitize then raises level 2
     * to at least level 1 and level 3 to at least level 2, so 30, 20 and 25 become 30, 30 and 30.
     */
    public double widened_bond_level1_radius = 20.0D;
    public double widened_bond_level2_radius = 25.0D;
    public double widened_bond_level3_radius = 30.0D;

    /**
     * HUD bar layout. The x and y offsets are taken as read, negatives included. Width is held in
     * 8..128 pixels, height in 2..24, the gap in 1..32, and the update interval at 1 or more.
     */
    public boolean hud_enabled = true;
    public boolean hud_show_when_inactive = true;
    public int hud_update_interval_ticks = 1;
    public int bar_hud_x_offset = 132;
    public int bar_hud_y_offset = -14;
    public int bar_hud_width_px = 36;
    public int bar_hud_height_px = 6;
    public int bar_hud_gap_px = 4;

    /**
     * Logging switch and interval; the interval never drops below 20.
     */
    public boolean debug_log = true;
    public int log_interval_ticks = 200;

    /**
     * A relative path, so it resolves against the process working directory; saveToFile creates
     * the parent folder when it is missing.
     */
    private static final Path CONFIG_PATH = Paths.get("config", "companion_resonance.json");
    /**
     * Shared instance, null until the first get() or reload().
     */
    private static CompanionResonanceConfig INSTANCE;

    /**
     * Only load creates instances, so every object starts from the field defaults above before any
     * file value is applied.
     */
    private CompanionResonanceConfig() {}

    /**
     * The first call loads from disk. Later calls return the same object, and any field changed on
     * it is what save writes.
     */
    public static CompanionResonanceConfig get() {
        if (INSTANCE == null) INSTANCE = load();
        return INSTANCE;
    }

    /**
     * Always reads the file again and replaces the shared instance. Code that kept the object from
     * an earlier get() still sees the old values, so it must fetch the object again after a
     * reload.
     */
    public static CompanionResonanceConfig reload() {
        INSTANCE = load();
        return INSTANCE;
    }

    private static CompanionResonanceConfig load() {
        // c starts as all defaults. Each reader below falls back to the current field value, so a
        // key missing from the file keeps its default.
        CompanionResonanceConfig c = new CompanionResonanceConfig();
        try {
            // With no file, the defaults are written out and returned without sanitize, since they
            // are already in range. If that write throws, the catch below takes over.
            if (!Files.exists(CONFIG_PATH)) {
                saveDefault();
                return c;
            }

            // The whole file is read as one string and every key is searched for in it. Key order,
            // layout and extra keys therefore do not matter, and the first occurrence of a quoted
            // key is the one used.
            String text = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8);
            // A file without config_version reads as 0, which counts as older than 1101 in the
            // decay migration further down.
            int loadedVersion = Math.max(0, readInt(text, "config_version", 0));
            c.enabled = readBoolean(text, "enabled", c.enabled);
            c.debug = readBoolean(text, "debug", c.debug);
            c.detection_radius = Math.max(0.0D, readDouble(text, "detection_radius", c.detection_radius));
            c.detection_interval_ticks = Math.max(1, readInt(text, "detection_interval_ticks", c.detection_interval_ticks));
            // Clamped to 0..64, so 100 becomes 64 and -3 becomes 0; the limit on the next line has
            // a floor of 1 instead.
            c.skill_starting_points = Math.max(0, Math.min(64, readInt(text, "skill_starting_points", c.skill_starting_points)));
            c.skill_spent_points_limit = Math.max(1, Math.min(64, readInt(text, "skill_spent_points_limit", c.skill_spent_points_limit)));
            c.fountain_of_life_1_description = readString(text, "fountain_of_life_1_description", c.fountain_of_life_1_description);
            c.fountain_of_life_2_description = readString(text, "fountain_of_life_2_description", c.fountain_of_life_2_description);
            c.fountain_of_life_3_description = readString(text, "fountain_of_life_3_description", c.fountain_of_life_3_description);
            c.adrenaline_rush_1_description = readString(text, "adrenaline_rush_1_description", c.adrenaline_rush_1_description);
            c.adrenaline_rush_2_description = readString(text, "adrenaline_rush_2_description", c.adrenaline_rush_2_description);
            c.adrenaline_rush_3_description = readString(text, "adrenaline_rush_3_description", c.adrenaline_rush_3_description);
            c.guardians_resolve_1_description = readString(text, "guardians_resolve_1_description", c.guardians_resolve_1_description);
            c.guardians_resolve_2_description = readString(text, "guardians_resolve_2_description", c.guardians_resolve_2_description);
            c.guardians_resolve_3_description = readString(text, "guardians_resolve_3_description", c.guardians_resolve_3_description);
            c.kindled_assault_1_description = readString(text, "kindled_assault_1_description", c.kindled_assault_1_description);
            c.kindled_assault_2_description = readString(text, "kindled_assault_2_description", c.kindled_assault_2_description);
            c.kindled_assault_3_description = readString(text, "kindled_assault_3_description", c.kindled_assault_3_description);
            c.widened_bond_1_description = readString(text, "widened_bond_1_description", c.widened_bond_1_description);
            c.widened_bond_2_description = readString(text, "widened_bond_2_description", c.widened_bond_2_description);
            c.widened_bond_3_description = readString(text, "widened_bond_3_description", c.widened_bond_3_description);
            // A color that normalizeColor rejects, such as "gold" or "#FFF", falls back to the
            // default in c. A value such as "ffd700" or "0xffd700" is stored as "#FFD700".
            c.fountain_of_life_color = normalizeColor(readString(text, "fountain_of_life_color", c.fountain_of_life_color), c.fountain_of_life_color);
            c.adrenaline_rush_color = normalizeColor(readString(text, "adrenaline_rush_color", c.adrenaline_rush_color), c.adrenaline_rush_color);
            c.guardians_resolve_color = normalizeColor(readString(text, "guardians_resolve_color", c.guardians_resolve_color), c.guardians_resolve_color);
            c.kindled_assault_color = normalizeColor(readString(text, "kindled_assault_color", c.kindled_assault_color), c.kindled_assault_color);
            c.widened_bond_color = normalizeColor(readString(text, "widened_bond_color", c.widened_bond_color), c.widened_bond_color);

            // The inner readInt supplies the outer fallback. The fountain-specific key wins; the
            // shared resonance_tank_max_ticks is used when it is absent, and the field default
            // when both are. A file holding only resonance_tank_max_ticks of 800 sets both this
            // field and adrenaline_tank_max_ticks to 800.
            c.fountain_tank_max_ticks = Math.max(1, readInt(text, "fountain_tank_max_ticks", readInt(text, "resonance_tank_max_ticks", c.fountain_tank_max_ticks)));
            c.fountain_gain_per_tick = Math.max(0, readInt(text, "fountain_gain_per_tick", readInt(text, "resonance_gain_per_tick", c.fountain_gain_per_tick)));
            c.fountain_drain_per_tick = Math.max(0, readInt(text, "fountain_drain_per_tick", readInt(text, "resonance_drain_per_tick", c.fountain_drain_per_tick)));
            c.fountain_level1_threshold_ticks = Math.max(0, readInt(text, "fountain_level1_threshold_ticks", readInt(text, "level1_threshold_ticks", c.fountain_level1_threshold_ticks)));
            // Level 2 is raised to at least level 1 and level 3 to at least level 2, so
            // out-of-order values are lifted rather than rejected. Levels 2 and 3 are then capped
            // at the tank size on the next lines.
            c.fountain_level2_threshold_ticks = Math.max(c.fountain_level1_threshold_ticks, readInt(text, "fountain_level2_threshold_ticks", readInt(text, "level2_threshold_ticks", c.fountain_level2_threshold_ticks)));
            c.fountain_level3_threshold_ticks = Math.max(c.fountain_level2_threshold_ticks, readInt(text, "fountain_level3_threshold_ticks", readInt(text, "level3_threshold_ticks", c.fountain_level3_threshold_ticks)));
            c.fountain_level2_threshold_ticks = Math.min(c.fountain_level2_threshold_ticks, c.fountain_tank_max_ticks);
            c.fountain_level3_threshold_ticks = Math.min(c.fountain_level3_threshold_ticks, c.fountain_tank_max_ticks);
            // Absorption caps also accept the unprefixed levelN_absorption_max keys; negatives
            // become 0.
            c.fountain_level1_absorption_max = Math.max(0.0D, readDouble(text, "fountain_level1_absorption_max", readDouble(text, "level1_absorption_max", c.fountain_level1_absorption_max)));
            c.fountain_level2_absorption_max = Math.max(0.0D, readDouble(text, "fountain_level2_absorption_max", readDouble(text, "level2_absorption_max", c.fountain_level2_absorption_max)));
            c.fountain_level3_absorption_max = Math.max(0.0D, readDouble(text, "fountain_level3_absorption_max", readDouble(text, "level3_absorption_max", c.fountain_level3_absorption_max)));
            c.fountain_absorption_tank_max_ticks = Math.max(1.0D, readDouble(text, "fountain_absorption_tank_max_ticks", readDouble(text, "absorption_tank_max_ticks", c.fountain_absorption_tank_max_ticks)));
            c.fountain_level1_absorption_gain_per_tick = Math.max(0.0D, readDouble(text, "fountain_level1_absorption_gain_per_tick", readDouble(text, "level1_absorption_gain_per_tick", c.fountain_level1_absorption_gain_per_tick)));
            c.fountain_level2_absorption_gain_per_tick = Math.max(0.0D, readDouble(text, "fountain_level2_absorption_gain_per_tick", readDouble(text, "level2_absorption_gain_per_tick", c.fountain_level2_absorption_gain_per_tick)));
            c.fountain_level3_absorption_gain_per_tick = Math.max(0.0D, readDouble(text, "fountain_level3_absorption_gain_per_tick", readDouble(text, "level3_absorption_gain_per_tick", c.fountain_level3_absorption_gain_per_tick)));
            c.fountain_absorption_gain_amount = Math.max(0.0D, readDouble(text, "fountain_absorption_gain_amount", readDouble(text, "absorption_gain_amount", c.fountain_absorption_gain_amount)));

            // Uses the same shared fallback keys as the fountain block, so a file with only the
            // unprefixed keys feeds both tanks from one value.
            c.adrenaline_tank_max_ticks = Math.max(1, readInt(text, "adrenaline_tank_max_ticks", readInt(text, "resonance_tank_max_ticks", c.adrenaline_tank_max_ticks)));
            c.adrenaline_gain_per_tick = Math.max(0, readInt(text, "adrenaline_gain_per_tick", readInt(text, "resonance_gain_per_tick", c.adrenaline_gain_per_tick)));
            c.adrenaline_drain_per_tick = Math.max(0, readInt(text, "adrenaline_drain_per_tick", readInt(text, "resonance_drain_per_tick", c.adrenaline_drain_per_tick)));
            c.adrenaline_level1_threshold_ticks = Math.max(0, readInt(text, "adrenaline_level1_threshold_ticks", readInt(text, "level1_threshold_ticks", c.adrenaline_level1_threshold_ticks)));
            c.adrenaline_level2_threshold_ticks = Math.max(c.adrenaline_level1_threshold_ticks, readInt(text, "adrenaline_level2_threshold_ticks", readInt(text, "level2_threshold_ticks", c.adrenaline_level2_threshold_ticks)));
            c.adrenaline_level3_threshold_ticks = Math.max(c.adrenaline_level2_threshold_ticks, readInt(text, "adrenaline_level3_threshold_ticks", readInt(text, "level3_threshold_ticks", c.adrenaline_level3_threshold_ticks)));
            c.adrenaline_level2_threshold_ticks = Math.min(c.adrenaline_level2_threshold_ticks, c.adrenaline_tank_max_ticks);
            c.adrenaline_level3_threshold_ticks = Math.min(c.adrenaline_level3_threshold_ticks, c.adrenaline_tank_max_ticks);
            // Speed multipliers have no alternative key; only a floor of 0 applies here.
            c.adrenaline_level1_speed_multiplier = Math.max(0.0D, readDouble(text, "adrenaline_level1_speed_multiplier", c.adrenaline_level1_speed_multiplier));
            c.adrenaline_level2_speed_multiplier = Math.max(0.0D, readDouble(text, "adrenaline_level2_speed_multiplier", c.adrenaline_level2_speed_multiplier));
            c.adrenaline_level3_speed_multiplier = Math.max(0.0D, readDouble(text, "adrenaline_level3_speed_multiplier", c.adrenaline_level3_speed_multiplier));

            c.guardian_charge_per_tick = Math.max(0, readInt(text, "guardian_charge_per_tick", c.guardian_charge_per_tick));
            c.guardian_level1_cooldown_ticks = Math.max(1, readInt(text, "guardian_level1_cooldown_ticks", c.guardian_level1_cooldown_ticks));
            c.guardian_level2_cooldown_ticks = Math.max(1, readInt(text, "guardian_level2_cooldown_ticks", c.guardian_level2_cooldown_ticks));
            c.guardian_level3_cooldown_ticks = Math.max(1, readInt(text, "guardian_level3_cooldown_ticks", c.guardian_level3_cooldown_ticks));
            c.guardian_level1_absorption = Math.max(0.0D, readDouble(text, "guardian_level1_absorption", c.guardian_level1_absorption));
            c.guardian_level2_absorption = Math.max(0.0D, readDouble(text, "guardian_level2_absorption", c.guardian_level2_absorption));
            c.guardian_level3_absorption = Math.max(0.0D, readDouble(text, "guardian_level3_absorption", c.guardian_level3_absorption));
            c.guardian_level1_duration_ticks = Math.max(1, readInt(text, "guardian_level1_duration_ticks", c.guardian_level1_duration_ticks));
            c.guardian_level2_duration_ticks = Math.max(1, readInt(text, "guardian_level2_duration_ticks", c.guardian_level2_duration_ticks));
            c.guardian_level3_duration_ticks = Math.max(1, readInt(text, "guardian_level3_duration_ticks", c.guardian_level3_duration_ticks));
            c.guardian_out_of_range_grace_ticks = Math.max(0, readInt(text, "guardian_out_of_range_grace_ticks", c.guardian_out_of_range_grace_ticks));
            c.guardian_full_decay_ticks = Math.max(1, readInt(text, "guardian_full_decay_ticks", c.guardian_full_decay_ticks));

            c.kindled_charge_per_tick = Math.max(0, readInt(text, "kindled_charge_per_tick", c.kindled_charge_per_tick));
            c.kindled_level1_charge_ticks = Math.max(1, readInt(text, "kindled_level1_charge_ticks", c.kindled_level1_charge_ticks));
            c.kindled_level2_charge_ticks = Math.max(1, readInt(text, "kindled_level2_charge_ticks", c.kindled_level2_charge_ticks));
            c.kindled_level3_charge_ticks = Math.max(1, readInt(text, "kindled_level3_charge_ticks", c.kindled_level3_charge_ticks));
            c.kindled_level1_damage_bonus = Math.max(0.0D, readDouble(text, "kindled_level1_damage_bonus", c.kindled_level1_damage_bonus));
            c.kindled_level2_damage_bonus = Math.max(0.0D, readDouble(text, "kindled_level2_damage_bonus", c.kindled_level2_damage_bonus));
            c.kindled_level3_damage_bonus = Math.max(0.0D, readDouble(text, "kindled_level3_damage_bonus", c.kindled_level3_damage_bonus));
            c.kindled_level1_burst_ticks = Math.max(1, readInt(text, "kindled_level1_burst_ticks", c.kindled_level1_burst_ticks));
            c.kindled_level2_burst_ticks = Math.max(1, readInt(text, "kindled_level2_burst_ticks", c.kindled_level2_burst_ticks));
            c.kindled_level3_burst_ticks = Math.max(1, readInt(text, "kindled_level3_burst_ticks", c.kindled_level3_burst_ticks));
            c.kindled_out_of_range_grace_ticks = Math.max(0, readInt(text, "kindled_out_of_range_grace_ticks", c.kindled_out_of_range_grace_ticks));
            c.kindled_full_decay_ticks = Math.max(1, readInt(text, "kindled_full_decay_ticks", c.kindled_full_decay_ticks));

            c.kindled_ready_particle_enabled = readBoolean(text, "kindled_ready_particle_enabled", c.kindled_ready_particle_enabled);
            c.kindled_ready_particle_interval_ticks = Math.max(1, readInt(text, "kindled_ready_particle_interval_ticks", c.kindled_ready_particle_interval_ticks));
            // Scale is held in 0.1..4.0 as it is read, so 0 becomes 0.1 and 10 becomes 4.0.
            c.kindled_ready_particle_scale = Math.max(0.1D, Math.min(4.0D, readDouble(text, "kindled_ready_particle_scale", c.kindled_ready_particle_scale)));
            // The raw text is checked before reading because readDouble returns the default 0.4
            // when the key is absent. After reading, there would be no way to tell a missing key
            // from a written 0.4.
            boolean migrateReadyParticleForwardOffset = !text.contains("\"kindled_ready_particle_forward_offset\"");
            // The offsets are read unclamped here; sanitize at the end limits them to -4..4.
            c.kindled_ready_particle_forward_offset = readDouble(text, "kindled_ready_particle_forward_offset", c.kindled_ready_particle_forward_offset);
            c.kindled_ready_particle_side_offset = readDouble(text, "kindled_ready_particle_side_offset", c.kindled_ready_particle_side_offset);
            c.kindled_ready_particle_vertical_offset = readDouble(text, "kindled_ready_particle_vertical_offset", c.kindled_ready_particle_vertical_offset);
            c.kindled_ready_particle_pitch_offset = readDouble(text, "kindled_ready_particle_pitch_offset", c.kindled_ready_particle_pitch_offset);
            c.kindled_ready_particle_spread = Math.max(0.0D, readDouble(text, "kindled_ready_particle_spread", c.kindled_ready_particle_spread));
            c.kindled_ready_particle_velocity_follow = Math.max(0.0D, readDouble(text, "kindled_ready_particle_velocity_follow", c.kindled_ready_particle_velocity_follow));
            c.kindled_ready_particle_item_keywords = readString(text, "kindled_ready_particle_item_keywords", c.kindled_ready_particle_item_keywords);

            // Files without a forward offset key keep the ready particle disabled until the user opts in.
            if (migrateReadyParticleForwardOffset && c.kindled_ready_particle_enabled) {
                c.kindled_ready_particle_enabled = false;
            }
            // Migrate only this exact old particle configuration; any other values are preserved.
            boolean legacy12Particle = !c.kindled_ready_particle_enabled && c.kindled_ready_particle_interval_ticks == 4
                    && Math.abs(c.kindled_ready_particle_scale - 0.55D) < 1.0e-6D
                    && Math.abs(c.kindled_ready_particle_forward_offset - 0.58D) < 1.0e-6D
                    && Math.abs(c.kindled_ready_particle_side_offset - 0.28D) < 1.0e-6D
                    && Math.abs(c.kindled_ready_particle_vertical_offset + 0.30D) < 1.0e-6D
                    && Math.abs(c.kindled_ready_particle_pitch_offset - 0.32D) < 1.0e-6D
                    && Math.abs(c.kindled_ready_particle_spread - 0.025D) < 1.0e-6D;
            // Only the six values that differ are reset. Pitch and spread already equal the
            // current defaults 0.32 and 0.025, and velocity follow is not part of the match. A
            // file without the forward offset key keeps forward offset 0.40 from the defaults, so
            // it can never match 0.58 and stays disabled.
            if (legacy12Particle) {
                c.kindled_ready_particle_enabled = true;
                c.kindled_ready_particle_interval_ticks = 3;
                c.kindled_ready_particle_scale = 0.80D;
                c.kindled_ready_particle_forward_offset = 0.40D;
                c.kindled_ready_particle_side_offset = 0.40D;
                c.kindled_ready_particle_vertical_offset = -0.10D;
            }

            // Radii are only floored at 0 here; sanitize puts them in ascending order.
            c.widened_bond_level1_radius = Math.max(0.0D, readDouble(text, "widened_bond_level1_radius", c.widened_bond_level1_radius));
            c.widened_bond_level2_radius = Math.max(0.0D, readDouble(text, "widened_bond_level2_radius", c.widened_bond_level2_radius));
            c.widened_bond_level3_radius = Math.max(0.0D, readDouble(text, "widened_bond_level3_radius", c.widened_bond_level3_radius));

            c.hud_enabled = readBoolean(text, "hud_enabled", c.hud_enabled);
            c.hud_show_when_inactive = readBoolean(text, "hud_show_when_inactive", c.hud_show_when_inactive);
            // Floored at 1 here; a stored 5 is then moved to 1 by the migration below.
            c.hud_update_interval_ticks = Math.max(1, readInt(text, "hud_update_interval_ticks", c.hud_update_interval_ticks));
            // Taken unclamped and may be negative, as the default y offset of -14 is.
            c.bar_hud_x_offset = readInt(text, "bar_hud_x_offset", c.bar_hud_x_offset);
            c.bar_hud_y_offset = readInt(text, "bar_hud_y_offset", c.bar_hud_y_offset);
            c.bar_hud_width_px = Math.max(8, Math.min(128, readInt(text, "bar_hud_width_px", c.bar_hud_width_px)));
            c.bar_hud_height_px = Math.max(2, Math.min(24, readInt(text, "bar_hud_height_px", c.bar_hud_height_px)));
            c.bar_hud_gap_px = Math.max(1, Math.min(32, readInt(text, "bar_hud_gap_px", c.bar_hud_gap_px)));

            // 旧版本默认值迁移：只迁移“仍是旧默认”的数值；如果用户手动改过，则保留用户配置。
            if (c.fountain_level2_threshold_ticks == 240) c.fountain_level2_threshold_ticks = 200;
            if (c.adrenaline_level2_threshold_ticks == 240) c.adrenaline_level2_threshold_ticks = 200;
            // Exact double equality is enough here, since a file value written as 2.0 parses to
            // the same double as the literal. These steps chain with the block further down: level
            // 1 at 2.0 ends as 3.0, level 2 at 3.0 becomes 4.0 and then 4.4, and level 3 at 4.0
            // becomes 5.0 and then 6.0.
            if (c.fountain_level1_absorption_gain_per_tick == 2.0D) c.fountain_level1_absorption_gain_per_tick = 3.0D;
            if (c.fountain_level2_absorption_gain_per_tick == 3.0D) c.fountain_level2_absorption_gain_per_tick = 4.0D;
            if (c.fountain_level3_absorption_gain_per_tick == 4.0D) c.fountain_level3_absorption_gain_per_tick = 5.0D;
            // HUD 更新间隔的旧默认值 5 Tick 迁移为 1 Tick。
            if (c.hud_update_interval_ticks == 5) c.hud_update_interval_ticks = 1;

            // 旧的 5/5 技能点默认值迁移为 7/7。
            if (c.skill_starting_points == 5 && c.skill_spent_points_limit == 5) {
                // Both values must be 5 for the move; a pair such as 5 and 6 is kept as written.
                c.skill_starting_points = 7;
                c.skill_spent_points_limit = 7;
            }

            // Migrate old burst duration defaults while leaving user-customized values untouched.
            if (c.kindled_level1_burst_ticks == 16) c.kindled_level1_burst_ticks = 20;
            // Each field is compared only with its own old value, so a level 2 burst of 20 becomes
            // 24 while a level 3 burst of 20 is left alone.
            if (c.kindled_level2_burst_ticks == 20) c.kindled_level2_burst_ticks = 24;
            if (c.kindled_level3_burst_ticks == 24) c.kindled_level3_burst_ticks = 30;

            // Migrate old balance defaults; values that differ from them are left as they are.
            if (c.fountain_level1_absorption_max == 2.0D) c.fountain_level1_absorption_max = 4.0D;
            if (c.fountain_level2_absorption_max == 4.0D) c.fountain_level2_absorption_max = 6.0D;
            if (c.fountain_level3_absorption_max == 6.0D) c.fountain_level3_absorption_max = 8.0D;
            if (c.fountain_level1_absorption_gain_per_tick == 3.0D) c.fountain_level1_absorption_gain_per_tick = 3.0D;
            if (c.fountain_level2_absorption_gain_per_tick == 4.0D) c.fountain_level2_absorption_gain_per_tick = 4.4D;
            if (c.fountain_level3_absorption_gain_per_tick == 5.0D) c.fountain_level3_absorption_gain_per_tick = 6.0D;
            // Matches only the exact old values 0.05, 0.10 and 0.15; a multiplier written as
            // 0.050001 is kept.
            if (c.adrenaline_level1_speed_multiplier == 0.05D) c.adrenaline_level1_speed_multiplier = 0.06D;
            if (c.adrenaline_level2_speed_multiplier == 0.10D) c.adrenaline_level2_speed_multiplier = 0.12D;
            if (c.adrenaline_level3_speed_multiplier == 0.15D) c.adrenaline_level3_speed_multiplier = 0.18D;
            // Only the level 3 cooldown has an old default to move; levels 1 and 2 keep whatever
            // the file holds.
            if (c.guardian_level3_cooldown_ticks == 2400) c.guardian_level3_cooldown_ticks = 1800;
            if (c.guardian_level1_duration_ticks == 20) c.guardian_level1_duration_ticks = 40;
            if (c.guardian_level2_duration_ticks == 60) c.guardian_level2_duration_ticks = 120;
            if (c.guardian_level3_duration_ticks == 100) c.guardian_level3_duration_ticks = 200;
            // Level 3 charge moves up from 300 to 320, while levels 1 and 2 move down, from 800 to
            // 480 and from 500 to 400.
            if (c.kindled_level1_charge_ticks == 800) c.kindled_level1_charge_ticks = 480;
            if (c.kindled_level2_charge_ticks == 500) c.kindled_level2_charge_ticks = 400;
            if (c.kindled_level3_charge_ticks == 300) c.kindled_level3_charge_ticks = 320;
            // All three levels are checked against the same old bonus, 0.25, and each is moved to
            // its own new value.
            if (c.kindled_level1_damage_bonus == 0.25D) c.kindled_level1_damage_bonus = 0.30D;
            if (c.kindled_level2_damage_bonus == 0.25D) c.kindled_level2_damage_bonus = 0.40D;
            if (c.kindled_level3_damage_bonus == 0.25D) c.kindled_level3_damage_bonus = 0.50D;

            // Runs after the 16-to-20 step above, so a level 1 burst read as either 16 or 20 ends
            // as 16. That is the current default, which matches the "0.80-second" text at 20 ticks
            // per second.
            if (c.kindled_level1_burst_ticks == 20) c.kindled_level1_burst_ticks = 16;
            // Radius moves happen before sanitize orders the radii, so the values compared are the
            // floored ones read from the file.
            if (c.widened_bond_level1_radius == 18.0D) c.widened_bond_level1_radius = 20.0D;
            if (c.widened_bond_level2_radius == 21.0D) c.widened_bond_level2_radius = 25.0D;
            if (c.widened_bond_level3_radius == 24.0D) c.widened_bond_level3_radius = 30.0D;

            // 将说明文本中仍为旧默认值的片段替换为新数值。
            c.fountain_of_life_1_description = c.fountain_of_life_1_description.replace("up to 2.00 absorption", "up to 4.00 absorption");
            c.fountain_of_life_2_description = c.fountain_of_life_2_description.replace("Restores 0.20 absorption per second, up to 4.00 absorption", "Restores 0.22 absorption per second, up to 6.00 absorption");
            c.fountain_of_life_3_description = c.fountain_of_life_3_description.replace("Restores 0.25 absorption per second, up to 6.00 absorption", "Restores 0.30 absorption per second, up to 8.00 absorption");
            // Bare percentages are replaced anywhere in the text, so "5.00%" inside a custom level
            // 1 text also becomes "6.00%".
            c.adrenaline_rush_1_description = c.adrenaline_rush_1_description.replace("5.00%", "6.00%");
            c.adrenaline_rush_2_description = c.adrenaline_rush_2_description.replace("10.00%", "12.00%");
            c.adrenaline_rush_3_description = c.adrenaline_rush_3_description.replace("15.00%", "18.00%");
            c.guardians_resolve_1_description = c.guardians_resolve_1_description.replace("for 1.00 second", "for 2.00 seconds");
            c.guardians_resolve_2_description = c.guardians_resolve_2_description.replace("for 3.00 seconds", "for 6.00 seconds");
            c.guardians_resolve_3_description = c.guardians_resolve_3_description.replace("for 5.00 seconds. Recharges over 120.00 seconds", "for 10.00 seconds. Recharges over 90.00 seconds");
            // The replacements run in sequence on the same text. "25.00%" is replaced in each
            // kindled text with that level's own bonus, because the old bonus was 0.25 at every
            // level.
            c.kindled_assault_1_description = c.kindled_assault_1_description.replace("After 40.00 seconds", "After 24.00 seconds")
                    .replace("1.00-second", "0.80-second")
                    .replace("25.00%", "30.00%");
            c.kindled_assault_2_description = c.kindled_assault_2_description.replace("After 25.00 seconds", "After 20.00 seconds")
                    .replace("25.00%", "40.00%");
            c.kindled_assault_3_description = c.kindled_assault_3_description.replace("After 15.00 seconds", "After 16.00 seconds")
                    .replace("25.00%", "50.00%");
            c.widened_bond_1_description = c.widened_bond_1_description.replace("18.00 meters", "20.00 meters");
            c.widened_bond_2_description = c.widened_bond_2_description.replace("21.00 meters", "25.00 meters");
            c.widened_bond_3_description = c.widened_bond_3_description.replace("24.00 meters", "30.00 meters");

            // Gating on the stored version means a 600 written into a file already at 1101 is
            // kept. Because config_version is set to 1101 just below, a file saved after this load
            // never passes the check again.
            if (loadedVersion < 1101) {
                // Files older than version 1101 that still carry the 600-tick decay value
                // get the current full-decay defaults; custom decay values are preserved.
                if (c.guardian_full_decay_ticks == 600) c.guardian_full_decay_ticks = 1800;
                if (c.kindled_full_decay_ticks == 600) c.kindled_full_decay_ticks = 320;
            }
            // The new stamp lives in memory only; the file keeps its old version until save writes
            // this object.
            c.config_version = 1101;

            // Read after the migrations, which do not touch it; the interval is floored at 20 here
            // and again by sanitize.
            c.debug_log = readBoolean(text, "debug_log", c.debug_log);
            c.log_interval_ticks = Math.max(20, readInt(text, "log_interval_ticks", c.log_interval_ticks));
            // sanitize repeats most clamps and adds the ones load does not do. These are the
            // ordering of the widened radii, the -4..4 limits and non-finite fallbacks for the
            // particle offsets, the null check on the keyword list and the version floor.
            c.sanitize();

        } catch (Throwable e) {
            // Throwable is caught, so a read error or any failure while parsing or migrating falls
            // back to a fresh default object, and nothing partly read is kept.
            System.err.println("[Companion Resonance] Failed to load config, using defaults: " + e);
            c = new CompanionResonanceConfig();
            // An existing file is left for the user to mend. The nested catch keeps a failed
            // default write from escaping load, which still returns the defaults.
            if (!Files.exists(CONFIG_PATH)) try { saveDefault(); } catch (Throwable ignored) {}
        }
        return c;
    }


    /**
     * Forces every field into the range load would give it, so it can also be run on an instance
     * edited in memory; save calls it before writing. Thresholds are ordered before the tank cap,
     * and level 1 has no cap of its own: with a 100-tick tank and level 1 at 120, levels 2 and 3
     * end at 100 while level 1 stays 120.
     */
    public void sanitize() {
        // Raising to at least 1101 keeps a lower stamp from being written back out.
        this.config_version = Math.max(1101, this.config_version);
        this.detection_radius = Math.max(0.0D, this.detection_radius);
        this.detection_interval_ticks = Math.max(1, this.detection_interval_ticks);

        this.fountain_tank_max_ticks = Math.max(1, this.fountain_tank_max_ticks);
        this.fountain_gain_per_tick = Math.max(0, this.fountain_gain_per_tick);
        this.fountain_drain_per_tick = Math.max(0, this.fountain_drain_per_tick);
        this.fountain_level1_threshold_ticks = Math.max(0, this.fountain_level1_threshold_ticks);
        this.fountain_level2_threshold_ticks = Math.max(this.fountain_level1_threshold_ticks, this.fountain_level2_threshold_ticks);
        this.fountain_level3_threshold_ticks = Math.max(this.fountain_level2_threshold_ticks, this.fountain_level3_threshold_ticks);
        this.fountain_level2_threshold_ticks = Math.min(this.fountain_level2_threshold_ticks, this.fountain_tank_max_ticks);
        this.fountain_level3_threshold_ticks = Math.min(this.fountain_level3_threshold_ticks, this.fountain_tank_max_ticks);
        this.fountain_level1_absorption_max = Math.max(0.0D, this.fountain_level1_absorption_max);
        this.fountain_level2_absorption_max = Math.max(0.0D, this.fountain_level2_absorption_max);
        this.fountain_level3_absorption_max = Math.max(0.0D, this.fountain_level3_absorption_max);
        this.fountain_absorption_tank_max_ticks = Math.max(1.0D, this.fountain_absorption_tank_max_ticks);
        this.fountain_level1_absorption_gain_per_tick = Math.max(0.0D, this.fountain_level1_absorption_gain_per_tick);
        this.fountain_level2_absorption_gain_per_tick = Math.max(0.0D, this.fountain_level2_absorption_gain_per_tick);
        this.fountain_level3_absorption_gain_per_tick = Math.max(0.0D, this.fountain_level3_absorption_gain_per_tick);
        this.fountain_absorption_gain_amount = Math.max(0.0D, this.fountain_absorption_gain_amount);

        this.adrenaline_tank_max_ticks = Math.max(1, this.adrenaline_tank_max_ticks);
        this.adrenaline_gain_per_tick = Math.max(0, this.adrenaline_gain_per_tick);
        this.adrenaline_drain_per_tick = Math.max(0, this.adrenaline_drain_per_tick);
        this.adrenaline_level1_threshold_ticks = Math.max(0, this.adrenaline_level1_threshold_ticks);
        this.adrenaline_level2_threshold_ticks = Math.max(this.adrenaline_level1_threshold_ticks, this.adrenaline_level2_threshold_ticks);
        this.adrenaline_level3_threshold_ticks = Math.max(this.adrenaline_level2_threshold_ticks, this.adrenaline_level3_threshold_ticks);
        this.adrenaline_level2_threshold_ticks = Math.min(this.adrenaline_level2_threshold_ticks, this.adrenaline_tank_max_ticks);
        this.adrenaline_level3_threshold_ticks = Math.min(this.adrenaline_level3_threshold_ticks, this.adrenaline_tank_max_ticks);
        this.adrenaline_level1_speed_multiplier = Math.max(0.0D, this.adrenaline_level1_speed_multiplier);
        this.adrenaline_level2_speed_multiplier = Math.max(0.0D, this.adrenaline_level2_speed_multiplier);
        this.adrenaline_level3_speed_multiplier = Math.max(0.0D, this.adrenaline_level3_speed_multiplier);

        this.skill_starting_points = Math.max(0, Math.min(64, this.skill_starting_points));
        this.skill_spent_points_limit = Math.max(1, Math.min(64, this.skill_spent_points_limit));

        this.guardian_charge_per_tick = Math.max(0, this.guardian_charge_per_tick);
        this.guardian_level1_cooldown_ticks = Math.max(1, this.guardian_level1_cooldown_ticks);
        this.guardian_level2_cooldown_ticks = Math.max(1, this.guardian_level2_cooldown_ticks);
        this.guardian_level3_cooldown_ticks = Math.max(1, this.guardian_level3_cooldown_ticks);
        this.guardian_level1_absorption = Math.max(0.0D, this.guardian_level1_absorption);
        this.guardian_level2_absorption = Math.max(0.0D, this.guardian_level2_absorption);
        this.guardian_level3_absorption = Math.max(0.0D, this.guardian_level3_absorption);
        this.guardian_level1_duration_ticks = Math.max(1, this.guardian_level1_duration_ticks);
        this.guardian_level2_duration_ticks = Math.max(1, this.guardian_level2_duration_ticks);
        this.guardian_level3_duration_ticks = Math.max(1, this.guardian_level3_duration_ticks);
        this.guardian_out_of_range_grace_ticks = Math.max(0, this.guardian_out_of_range_grace_ticks);
        this.guardian_full_decay_ticks = Math.max(1, this.guardian_full_decay_ticks);

        this.kindled_charge_per_tick = Math.max(0, this.kindled_charge_per_tick);
        this.kindled_level1_charge_ticks = Math.max(1, this.kindled_level1_charge_ticks);
        this.kindled_level2_charge_ticks = Math.max(1, this.kindled_level2_charge_ticks);
        this.kindled_level3_charge_ticks = Math.max(1, this.kindled_level3_charge_ticks);
        this.kindled_level1_damage_bonus = Math.max(0.0D, this.kindled_level1_damage_bonus);
        this.kindled_level2_damage_bonus = Math.max(0.0D, this.kindled_level2_damage_bonus);
        this.kindled_level3_damage_bonus = Math.max(0.0D, this.kindled_level3_damage_bonus);
        this.kindled_level1_burst_ticks = Math.max(1, this.kindled_level1_burst_ticks);
        this.kindled_level2_burst_ticks = Math.max(1, this.kindled_level2_burst_ticks);
        this.kindled_level3_burst_ticks = Math.max(1, this.kindled_level3_burst_ticks);
        this.kindled_out_of_range_grace_ticks = Math.max(0, this.kindled_out_of_range_grace_ticks);
        this.kindled_full_decay_ticks = Math.max(1, this.kindled_full_decay_ticks);
        this.kindled_ready_particle_interval_ticks = Math.max(1, this.kindled_ready_particle_interval_ticks);
        this.kindled_ready_particle_scale = Math.max(0.1D, Math.min(4.0D, this.kindled_ready_particle_scale));
        // clampFinite limits each offset to -4..4 and restores the default when the value is NaN
        // or infinite, so 7.5 becomes 4.0.
        this.kindled_ready_particle_forward_offset = clampFinite(this.kindled_ready_particle_forward_offset, -4.0D, 4.0D, 0.40D);
        this.kindled_ready_particle_side_offset = clampFinite(this.kindled_ready_particle_side_offset, -4.0D, 4.0D, 0.40D);
        this.kindled_ready_particle_vertical_offset = clampFinite(this.kindled_ready_particle_vertical_offset, -4.0D, 4.0D, -0.10D);
        this.kindled_ready_particle_pitch_offset = clampFinite(this.kindled_ready_particle_pitch_offset, -4.0D, 4.0D, 0.32D);
        this.kindled_ready_particle_spread = clampFinite(this.kindled_ready_particle_spread, 0.0D, 2.0D, 0.025D);
        this.kindled_ready_particle_velocity_follow = clampFinite(this.kindled_ready_particle_velocity_follow, 0.0D, 4.0D, 1.0D);
        // After this the field is never null.
        if (this.kindled_ready_particle_item_keywords == null) this.kindled_ready_particle_item_keywords = "";

        // Invalid colors revert to these literals, which repeat the field initializers.
        this.fountain_of_life_color = normalizeColor(this.fountain_of_life_color, "#FFD700");
        this.adrenaline_rush_color = normalizeColor(this.adrenaline_rush_color, "#A020F0");
        this.guardians_resolve_color = normalizeColor(this.guardians_resolve_color, "#60DCFF");
        this.kindled_assault_color = normalizeColor(this.kindled_assault_color, "#FF8020");
        this.widened_bond_color = normalizeColor(this.widened_bond_color, "#80C890");

        this.widened_bond_level1_radius = Math.max(0.0D, this.widened_bond_level1_radius);
        // Ascending order: level 2 is raised to level 1 and level 3 to level 2, so a smaller
        // radius at a higher level never survives.
        this.widened_bond_level2_radius = Math.max(this.widened_bond_level1_radius, this.widened_bond_level2_radius);
        this.widened_bond_level3_radius = Math.max(this.widened_bond_level2_radius, this.widened_bond_level3_radius);

        this.hud_update_interval_ticks = Math.max(1, this.hud_update_interval_ticks);
        this.bar_hud_width_px = Math.max(8, Math.min(128, this.bar_hud_width_px));
        this.bar_hud_height_px = Math.max(2, Math.min(24, this.bar_hud_height_px));
        this.bar_hud_gap_px = Math.max(1, Math.min(32, this.bar_hud_gap_px));
        this.log_interval_ticks = Math.max(20, this.log_interval_ticks);
    }

    /**
     * Goes through get(), so calling this before anything else first reads the file and then
     * writes it back sanitized. An IOException from the write reaches the caller.
     */
    public static void save() throws IOException {
        CompanionResonanceConfig c = get();
        c.sanitize();
        c.saveToFile();
    }

    /**
     * Like save, but any failure is printed to standard error and swallowed, so callers cannot
     * tell whether the file was written.
     */
    public static void saveQuietly() {
        try { save(); } catch (Throwable e) {
            System.err.println("[Companion Resonance] Failed to save config: " + e);
        }
    }

    private void saveToFile() throws IOException {
        Path dir = CONFIG_PATH.getParent();
        // The parent is the config folder here, and it is created along with any missing parents.
        if (dir != null) Files.createDirectories(dir);
        // writeString without options creates the file or truncates an existing one, replacing its
        // whole content.
        Files.writeString(CONFIG_PATH, toJson(), StandardCharsets.UTF_8);
    }

    public String toJson() {
        // Builds the file by hand in a fixed key order, one key per line, with no comma after the
        // last entry. A new field needs a line here and a read in load, or it will not survive a
        // save and reload. Integers and booleans use Java's default text, doubles go through fmt
        // and strings through quote.
        return "{\n" +
                "  \"config_version\": " + this.config_version + ",\n" +
                "  \"enabled\": " + this.enabled + ",\n" +
                "  \"debug\": " + this.debug + ",\n" +
                "  \"detection_radius\": " + fmt(this.detection_radius) + ",\n" +
                "  \"detection_interval_ticks\": " + this.detection_interval_ticks + ",\n" +
                "  \"skill_starting_points\": " + this.skill_starting_points + ",\n" +
                "  \"skill_spent_points_limit\": " + this.skill_spent_points_limit + ",\n" +
                "  \"fountain_of_life_1_description\": " + quote(this.fountain_of_life_1_description) + ",\n" +
                "  \"fountain_of_life_2_description\": " + quote(this.fountain_of_life_2_description) + ",\n" +
                "  \"fountain_of_life_3_description\": " + quote(this.fountain_of_life_3_description) + ",\n" +
                "  \"adrenaline_rush_1_description\": " + quote(this.adrenaline_rush_1_description) + ",\n" +
                "  \"adrenaline_rush_2_description\": " + quote(this.adrenaline_rush_2_description) + ",\n" +
                "  \"adrenaline_rush_3_description\": " + quote(this.adrenaline_rush_3_description) + ",\n" +
                "  \"guardians_resolve_1_description\": " + quote(this.guardians_resolve_1_description) + ",\n" +
                "  \"guardians_resolve_2_description\": " + quote(this.guardians_resolve_2_description) + ",\n" +
                "  \"guardians_resolve_3_description\": " + quote(this.guardians_resolve_3_description) + ",\n" +
                "  \"kindled_assault_1_description\": " + quote(this.kindled_assault_1_description) + ",\n" +
                "  \"kindled_assault_2_description\": " + quote(this.kindled_assault_2_description) + ",\n" +
                "  \"kindled_assault_3_description\": " + quote(this.kindled_assault_3_description) + ",\n" +
                "  \"widened_bond_1_description\": " + quote(this.widened_bond_1_description) + ",\n" +
                "  \"widened_bond_2_description\": " + quote(this.widened_bond_2_description) + ",\n" +
                "  \"widened_bond_3_description\": " + quote(this.widened_bond_3_description) + ",\n" +
                "  \"fountain_of_life_color\": " + quote(this.fountain_of_life_color) + ",\n" +
                "  \"adrenaline_rush_color\": " + quote(this.adrenaline_rush_color) + ",\n" +
                "  \"guardians_resolve_color\": " + quote(this.guardians_resolve_color) + ",\n" +
                "  \"kindled_assault_color\": " + quote(this.kindled_assault_color) + ",\n" +
                "  \"widened_bond_color\": " + quote(this.widened_bond_color) + ",\n" +
                "  \"fountain_tank_max_ticks\": " + this.fountain_tank_max_ticks + ",\n" +
                "  \"fountain_gain_per_tick\": " + this.fountain_gain_per_tick + ",\n" +
                "  \"fountain_drain_per_tick\": " + this.fountain_drain_per_tick + ",\n" +
                "  \"fountain_level1_threshold_ticks\": " + this.fountain_level1_threshold_ticks + ",\n" +
                "  \"fountain_level2_threshold_ticks\": " + this.fountain_level2_threshold_ticks + ",\n" +
                "  \"fountain_level3_threshold_ticks\": " + this.fountain_level3_threshold_ticks + ",\n" +
                "  \"fountain_level1_absorption_max\": " + fmt(this.fountain_level1_absorption_max) + ",\n" +
                "  \"fountain_level2_absorption_max\": " + fmt(this.fountain_level2_absorption_max) + ",\n" +
                "  \"fountain_level3_absorption_max\": " + fmt(this.fountain_level3_absorption_max) + ",\n" +
                "  \"fountain_absorption_tank_max_ticks\": " + fmt(this.fountain_absorption_tank_max_ticks) + ",\n" +
                "  \"fountain_level1_absorption_gain_per_tick\": " + fmt(this.fountain_level1_absorption_gain_per_tick) + ",\n" +
                "  \"fountain_level2_absorption_gain_per_tick\": " + fmt(this.fountain_level2_absorption_gain_per_tick) + ",\n" +
                "  \"fountain_level3_absorption_gain_per_tick\": " + fmt(this.fountain_level3_absorption_gain_per_tick) + ",\n" +
                "  \"fountain_absorption_gain_amount\": " + fmt(this.fountain_absorption_gain_amount) + ",\n" +
                "  \"adrenaline_tank_max_ticks\": " + this.adrenaline_tank_max_ticks + ",\n" +
                "  \"adrenaline_gain_per_tick\": " + this.adrenaline_gain_per_tick + ",\n" +
                "  \"adrenaline_drain_per_tick\": " + this.adrenaline_drain_per_tick + ",\n" +
                "  \"adrenaline_level1_threshold_ticks\": " + this.adrenaline_level1_threshold_ticks + ",\n" +
                "  \"adrenaline_level2_threshold_ticks\": " + this.adrenaline_level2_threshold_ticks + ",\n" +
                "  \"adrenaline_level3_threshold_ticks\": " + this.adrenaline_level3_threshold_ticks + ",\n" +
                "  \"adrenaline_level1_speed_multiplier\": " + fmt(this.adrenaline_level1_speed_multiplier) + ",\n" +
                "  \"adrenaline_level2_speed_multiplier\": " + fmt(this.adrenaline_level2_speed_multiplier) + ",\n" +
                "  \"adrenaline_level3_speed_multiplier\": " + fmt(this.adrenaline_level3_speed_multiplier) + ",\n" +
                "  \"guardian_charge_per_tick\": " + this.guardian_charge_per_tick + ",\n" +
                "  \"guardian_level1_cooldown_ticks\": " + this.guardian_level1_cooldown_ticks + ",\n" +
                "  \"guardian_level2_cooldown_ticks\": " + this.guardian_level2_cooldown_ticks + ",\n" +
                "  \"guardian_level3_cooldown_ticks\": " + this.guardian_level3_cooldown_ticks + ",\n" +
                "  \"guardian_level1_absorption\": " + fmt(this.guardian_level1_absorption) + ",\n" +
                "  \"guardian_level2_absorption\": " + fmt(this.guardian_level2_absorption) + ",\n" +
                "  \"guardian_level3_absorption\": " + fmt(this.guardian_level3_absorption) + ",\n" +
                "  \"guardian_level1_duration_ticks\": " + this.guardian_level1_duration_ticks + ",\n" +
                "  \"guardian_level2_duration_ticks\": " + this.guardian_level2_duration_ticks + ",\n" +
                "  \"guardian_level3_duration_ticks\": " + this.guardian_level3_duration_ticks + ",\n" +
                "  \"guardian_out_of_range_grace_ticks\": " + this.guardian_out_of_range_grace_ticks + ",\n" +
                "  \"guardian_full_decay_ticks\": " + this.guardian_full_decay_ticks + ",\n" +
                "  \"kindled_charge_per_tick\": " + this.kindled_charge_per_tick + ",\n" +
                "  \"kindled_level1_charge_ticks\": " + this.kindled_level1_charge_ticks + ",\n" +
                "  \"kindled_level2_charge_ticks\": " + this.kindled_level2_charge_ticks + ",\n" +
                "  \"kindled_level3_charge_ticks\": " + this.kindled_level3_charge_ticks + ",\n" +
                "  \"kindled_level1_damage_bonus\": " + fmt(this.kindled_level1_damage_bonus) + ",\n" +
                "  \"kindled_level2_damage_bonus\": " + fmt(this.kindled_level2_damage_bonus) + ",\n" +
                "  \"kindled_level3_damage_bonus\": " + fmt(this.kindled_level3_damage_bonus) + ",\n" +
                "  \"kindled_level1_burst_ticks\": " + this.kindled_level1_burst_ticks + ",\n" +
                "  \"kindled_level2_burst_ticks\": " + this.kindled_level2_burst_ticks + ",\n" +
                "  \"kindled_level3_burst_ticks\": " + this.kindled_level3_burst_ticks + ",\n" +
                "  \"kindled_out_of_range_grace_ticks\": " + this.kindled_out_of_range_grace_ticks + ",\n" +
                "  \"kindled_full_decay_ticks\": " + this.kindled_full_decay_ticks + ",\n" +
                "  \"kindled_ready_particle_enabled\": " + this.kindled_ready_particle_enabled + ",\n" +
                "  \"kindled_ready_particle_interval_ticks\": " + this.kindled_ready_particle_interval_ticks + ",\n" +
                "  \"kindled_ready_particle_scale\": " + fmt(this.kindled_ready_particle_scale) + ",\n" +
                "  \"kindled_ready_particle_forward_offset\": " + fmt(this.kindled_ready_particle_forward_offset) + ",\n" +
                "  \"kindled_ready_particle_side_offset\": " + fmt(this.kindled_ready_particle_side_offset) + ",\n" +
                "  \"kindled_ready_particle_vertical_offset\": " + fmt(this.kindled_ready_particle_vertical_offset) + ",\n" +
                "  \"kindled_ready_particle_pitch_offset\": " + fmt(this.kindled_ready_particle_pitch_offset) + ",\n" +
                "  \"kindled_ready_particle_spread\": " + fmt(this.kindled_ready_particle_spread) + ",\n" +
                "  \"kindled_ready_particle_velocity_follow\": " + fmt(this.kindled_ready_particle_velocity_follow) + ",\n" +
                "  \"kindled_ready_particle_item_keywords\": " + quote(this.kindled_ready_particle_item_keywords) + ",\n" +
                "  \"widened_bond_level1_radius\": " + fmt(this.widened_bond_level1_radius) + ",\n" +
                "  \"widened_bond_level2_radius\": " + fmt(this.widened_bond_level2_radius) + ",\n" +
                "  \"widened_bond_level3_radius\": " + fmt(this.widened_bond_level3_radius) + ",\n" +
                "  \"hud_enabled\": " + this.hud_enabled + ",\n" +
                "  \"hud_show_when_inactive\": " + this.hud_show_when_inactive + ",\n" +
                "  \"hud_update_interval_ticks\": " + this.hud_update_interval_ticks + ",\n" +
                "  \"bar_hud_x_offset\": " + this.bar_hud_x_offset + ",\n" +
                "  \"bar_hud_y_offset\": " + this.bar_hud_y_offset + ",\n" +
                "  \"bar_hud_width_px\": " + this.bar_hud_width_px + ",\n" +
                "  \"bar_hud_height_px\": " + this.bar_hud_height_px + ",\n" +
                "  \"bar_hud_gap_px\": " + this.bar_hud_gap_px + ",\n" +
                "  \"debug_log\": " + this.debug_log + ",\n" +
                "  \"log_interval_ticks\": " + this.log_interval_ticks + "\n" +
                "}\n";
    }

    private static String fmt(double value) {
        // NaN and infinities have no JSON number form, so they are written as 0.0; a value read as
        // 1e999 is Infinity in memory and 0.0 in the saved file. Other values use Double.toString,
        // which can give forms such as 1.0E-4 that readNumberText accepts.
        return Double.isNaN(value) || Double.isInfinite(value) ? "0.0" : Double.toString(value);
    }

    public static int parseColorArgb(String hex, int fallbackArgb) {
        // With a null fallback, normalizeColor signals rejection by returning null.
        String normalized = normalizeColor(hex, null);
        if (normalized == null) return fallbackArgb;
        try {
            String body = normalized.substring(1);
            long value = Long.parseLong(body, 16);
            // Six digits get a fully opaque alpha byte, so "#FFD700" yields 0xFFFFD700. Eight
            // digits are taken with alpha first, so "#80FFD700" keeps alpha 0x80.
            if (body.length() == 6) value |= 0xFF000000L;
            // Eight hex digits can exceed Integer.MAX_VALUE, so the value is parsed as a long and
            // the cast keeps the low 32 bits. Any alpha of 0x80 or more gives a negative int.
            return (int)value;
        } catch (Throwable ignored) {
            return fallbackArgb;
        }
    }

    public static String normalizeColor(String value, String fallback) {
        // A null input returns the fallback, which may itself be null, as parseColorArgb uses.
        if (value == null) return fallback;
        String s = value.trim();
        // The 0x prefix is removed before '#', so "0x#ffd700" also normalizes to "#FFD700", while
        // "#0xffd700" keeps the x and is rejected.
        if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
        if (s.startsWith("#")) s = s.substring(1);
        // Only six or eight digits pass; three-digit shorthand such as "#FFF" returns the
        // fallback.
        if (s.length() != 6 && s.length() != 8) return fallback;
        for (int i = 0; i < s.length(); i++) {
            if (Character.digit(s.charAt(i), 16) < 0) return fallback;
        }
        // Upper-casing with Locale.ROOT gives the same output under any default locale.
        return "#" + s.toUpperCase(Locale.ROOT);
    }

    private static double clampFinite(double value, double min, double max, double fallback) {
        // NaN and infinities get the fallback because they cannot be clamped to a usable value;
        // finite values are bounded to min..max.
        if (Double.isNaN(value) || Double.isInfinite(value)) return fallback;
        return Math.max(min, Math.min(max, value));
    }

    private static void saveDefault() throws IOException {
        // Writes a fresh default object, not the shared instance, so any values already loaded are
        // ignored.
        CompanionResonanceConfig defaults = new CompanionResonanceConfig();
        defaults.saveToFile();
    }

    private static boolean readBoolean(String text, String key, boolean fallback) {
        // Each reader searches for the key together with its quotes, so "debug" does not match
        // inside "debug_log" and "enabled" does not match inside "kindled_ready_particle_enabled".
        String needle = "\"" + key + "\"";
        int keyIndex = text.indexOf(needle);
        if (keyIndex < 0) return fallback;
        // The first ':' after the key is taken as its separator, and whitespace after it is
        // skipped.
        int colon = text.indexOf(':', keyIndex + needle.length());
        if (colon < 0) return fallback;
        int i = colon + 1;
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
        // Only the leading letters are compared. Anything other than true or false, including a
        // quoted "true", gives the fallback.
        if (text.startsWith("true", i)) return true;
        if (text.startsWith("false", i)) return false;
        return fallback;
    }

    private static double readDouble(String text, String key, double fallback) {
        // A key that is missing, or not followed by a bare number, yields null and the fallback.
        // Text that scans as a number but does not parse, such as 1-2, also gives the fallback.
        String value = readNumberText(text, key);
        if (value == null) return fallback;
        try { return Double.parseDouble(value); } catch (NumberFormatException ignored) { return fallback; }
    }

    private static int readInt(String text, String key, int fallback) {
        String value = readNumberText(text, key);
        if (value == null) return fallback;
        // A decimal in an int field is rounded: 7.6 reads as 8, 7.4 as 7 and 1e3 as 1000.
        try { return Integer.parseInt(value); } catch (NumberFormatException ignored) {
            try { return (int) Math.round(Double.parseDouble(value)); } catch (NumberFormatException ignoredAgain) { return fallback; }
        }
    }

    private static String quote(String value) {
        // A null string is written as an empty one.
        return "\"" + escapeJson(value == null ? "" : value) + "\"";
    }

    private static String escapeJson(String value) {
        StringBuilder out = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\' -> out.append("\\\\");
                case '"' -> out.append("\\\"");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    // Other control characters below 0x20 become a backslash, the letter u and
                    // four lower-case hex digits, e.g. a form feed (0x0C) becomes u000c, and
                    // readString turns these back. Characters from 0x20 up, non-ASCII included,
                    // are copied as is, and the file is written in UTF-8.
                    if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
                    else out.append(ch);
                }
            }
        }
        return out.toString();
    }

    private static String readString(String text, String key, String fallback) {
        String needle = "\"" + key + "\"";
        int keyIndex = text.indexOf(needle);
        if (keyIndex < 0) return fallback;
        int colon = text.indexOf(':', keyIndex + needle.length());
        if (colon < 0) return fallback;
        int i = colon + 1;
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
        // The value must open with a double quote right after the colon and any whitespace; a
        // number or true there gives the fallback.
        if (i >= text.length() || text.charAt(i) != '"') return fallback;
        i++;
        StringBuilder out = new StringBuilder();
        while (i < text.length()) {
            char ch = text.charAt(i++);
            // The first unescaped quote ends the value. Text that reaches the end without one
            // returns the fallback, as does a bad or cut-off four-digit unicode escape.
            if (ch == '"') return out.toString();
            // A backslash as the very last character of the text is kept as a literal, and the
            // loop then ends without a closing quote.
            if (ch != '\\' || i >= text.length()) {
                out.append(ch);
                continue;
            }
            char esc = text.charAt(i++);
            switch (esc) {
                case '"' -> out.append('"');
                case '\\' -> out.append('\\');
                case '/' -> out.append('/');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (i + 4 <= text.length()) {
                        try {
                            // Each four-hex-digit escape yields one char, so a surrogate pair
                            // written as two escapes is rebuilt as two chars.
                            out.append((char) Integer.parseInt(text.substring(i, i + 4), 16));
                            i += 4;
                        } catch (NumberFormatException ignored) { return fallback; }
                    } else return fallback;
                }
                // An unknown escape keeps the character after the backslash and drops the
                // backslash, so backslash-q reads as q.
                default -> out.append(esc);
            }
        }
        return fallback;
    }

    /**
     * This takes the run of digits, '.', '-', '+', 'e' and 'E' right after the colon, so the
     * exponent that Double.toString writes for small values reads back. A quoted number such
     * as "5" gives an empty run and null, so the caller's fallback is used.
     */
    private static String readNumberText(String text, String key) {
        String needle = "\"" + key + "\"";
        int keyIndex = text.indexOf(needle);
        // A missing key, or a key with no colon after it, also returns null.
        if (keyIndex < 0) return null;
        int colon = text.indexOf(':', keyIndex + needle.length());
        if (colon < 0) return null;
        int i = colon + 1;
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
        int start = i;
        while (i < text.length()) {
            char ch = text.charAt(i);
            // Signs and exponent letters are accepted in any position, so the run is only a
            // candidate, and parsing in readInt or readDouble decides whether it is a number.
            // Words such as true or NaN give an empty run.
            if ((ch >= '0' && ch <= '9') || ch == '.' || ch == '-' || ch == '+' || ch == 'e' || ch == 'E') i++;
            else break;
        }
        if (i <= start) return null;
        return text.substring(start, i);
    }
}
