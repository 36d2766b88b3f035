/*
 * Builds the Mod Menu configuration screen for the mod's settings by driving Cloth Config and the
 * class_2561 text factory purely through reflection, so those classes are looked up only when the
 * screen is opened. getModConfigScreenFactory gives Mod Menu a factory that calls
 * buildConfigScreen. That method creates one ConfigBuilder, adds categories and fills each one
 * with typed entries through addBoolean, addInt, addDouble and addString. Each entry starts from
 * the current value in the shared CompanionResonanceConfig instance and has a save consumer that
 * writes back into that same instance, and a saving runnable then sanitizes and saves it. Every
 * reflective call goes through invokeNamed, which picks a method by name, argument count and
 * runtime argument types using findCompatibleMethod, compatible, argumentCompatible and wrap.
 */
package com.solsaza.companionresonance;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Consumer;

import net.minecraft.class_437;

/**
 * Holds no state of its own, so each factory call builds a fresh screen from whatever the config
 * holds at that moment.
 */
public final class CompanionResonanceModMenuApi implements ModMenuApi {
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		// The lambda receives the parent screen and hands it to buildConfigScreen, which becomes
		// both the builder's parent and the fallback result.
		return screen -> {
			try {
				return buildConfigScreen(screen);
			} catch (Throwable throwable) {
				System.err.println("[Companion Resonance] Failed to build Cloth Config screen: " + throwable);
				return screen;
			}
		};
	}

	// Cloth Config is driven entirely through reflection.
	private static class_437 buildConfigScreen(class_437 parent) throws Exception {
		// All save consumers below capture this single instance, so edits reach it only when Cloth
		// Config runs those consumers on save.
		CompanionResonanceConfig cfg = CompanionResonanceConfig.get();
		// create is static, so it is invoked with a null receiver.
		Object builder = Class.forName("me.shedaniel.clothconfig2.api.ConfigBuilder").getMethod("create").invoke(null);

		invokeNamed(builder, "setParentScreen", parent);
		invokeNamed(builder, "setTitle", text("Aldren's Companion Resonance"));
		// One entry builder is shared by every add helper call below, and each field started from
		// it is built and added before the next one is started.
		Object entryBuilder = invokeNamed(builder, "entryBuilder");
		Object general = invokeNamed(builder, "getOrCreateCategory", text("General"));

		// Each entry takes a label, the value shown when the screen opens, the value the reset
		// button restores, and the consumer that writes the edited value back into cfg.
		addBoolean(general, entryBuilder, "Enabled", cfg.enabled, true, value -> cfg.enabled = value);
		addBoolean(general, entryBuilder, "Debug mode: sheep target", cfg.debug, false, value -> cfg.debug = value);
		// baseRadius is captured once, when the screen is built, so saveRadius compares against
		// the radius as it was at open time, not against anything saved later.
		double baseRadius = cfg.detection_radius;
		// Worked case: General is set to 18.0 while Widened Bond stays at 15.0. The General
		// consumer receives 18.0, which differs from 15.0, so it writes it. The Widened Bond
		// consumer receives 15.0, which equals baseRadius, so it writes nothing, and 18.0 survives
		// whichever consumer runs last.
		Consumer<Double> saveRadius = value -> { if (value != baseRadius) cfg.detection_radius = value; };
		addDouble(general, entryBuilder, "Base aura radius", baseRadius, 15.0D, saveRadius);
		addInt(general, entryBuilder, "Detection interval ticks", cfg.detection_interval_ticks, 5, value -> cfg.detection_interval_ticks = value);

		Object skillTree = invokeNamed(builder, "getOrCreateCategory", text("Skill Tree"));
		addInt(skillTree, entryBuilder, "Default starting points", cfg.skill_starting_points, 7, value -> cfg.skill_starting_points = value);
		addInt(skillTree, entryBuilder, "Maximum spent points", cfg.skill_spent_points_limit, 7, value -> cfg.skill_spent_points_limit = value);

		Object fountain = invokeNamed(builder, "getOrCreateCategory", text("Fountain of Life"));
		// Description defaults are fixed text, not computed from the numeric entries in this
		// category, so changing a threshold or amount leaves these strings unchanged.
		addString(fountain, entryBuilder, "Description I", cfg.fountain_of_life_1_description, "While near a companion, slowly gathers life-spring warding. Restores 0.15 absorption per second, up to 4.00 absorption.", value -> cfg.fountain_of_life_1_description = value);
		addString(fountain, entryBuilder, "Description II", cfg.fountain_of_life_2_description, "While near a companion, deepens the life-spring warding. Restores 0.22 absorption per second, up to 6.00 absorption.", value -> cfg.fountain_of_life_2_description = value);
		addString(fountain, entryBuilder, "Description III", cfg.fountain_of_life_3_description, "While near a companion, awakens the full life-spring warding. Restores 0.30 absorption per second, up to 8.00 absorption.", value -> cfg.fountain_of_life_3_description = value);
		addString(fountain, entryBuilder, "Skill color (#RRGGBB)", cfg.fountain_of_life_color, "#FFD700", value -> cfg.fountain_of_life_color = value);
		addInt(fountain, entryBuilder, "Tank max ticks", cfg.fountain_tank_max_ticks, 600, value -> cfg.fountain_tank_max_ticks = value);
		addInt(fountain, entryBuilder, "Gain per tick", cfg.fountain_gain_per_tick, 1, value -> cfg.fountain_gain_per_tick = value);
		addInt(fountain, entryBuilder, "Drain per tick", cfg.fountain_drain_per_tick, 1, value -> cfg.fountain_drain_per_tick = value);
		addInt(fountain, entryBuilder, "Lv.1 threshold ticks", cfg.fountain_level1_threshold_ticks, 20, value -> cfg.fountain_level1_threshold_ticks = value);
		addInt(fountain, entryBuilder, "Lv.2 threshold ticks", cfg.fountain_level2_threshold_ticks, 150, value -> cfg.fountain_level2_threshold_ticks = value);
		addInt(fountain, entryBuilder, "Lv.3 threshold ticks", cfg.fountain_level3_threshold_ticks, 300, value -> cfg.fountain_level3_threshold_ticks = value);
		addDouble(fountain, entryBuilder, "Lv.1 absorption max HP", cfg.fountain_level1_absorption_max, 4.0D, value -> cfg.fountain_level1_absorption_max = value);
		addDouble(fountain, entryBuilder, "Lv.2 absorption max HP", cfg.fountain_level2_absorption_max, 6.0D, value -> cfg.fountain_level2_absorption_max = value);
		addDouble(fountain, entryBuilder, "Lv.3 absorption max HP", cfg.fountain_level3_absorption_max, 8.0D, value -> cfg.fountain_level3_absorption_max = value);
		addDouble(fountain, entryBuilder, "Absorption tank max units", cfg.fountain_absorption_tank_max_ticks, 400.0D, value -> cfg.fountain_absorption_tank_max_ticks = value);
		addDouble(fountain, entryBuilder, "Lv.1 absorption gain / tick", cfg.fountain_level1_absorption_gain_per_tick, 3.0D, value -> cfg.fountain_level1_absorption_gain_per_tick = value);
		addDouble(fountain, entryBuilder, "Lv.2 absorption gain / tick", cfg.fountain_level2_absorption_gain_per_tick, 4.4D, value -> cfg.fountain_level2_absorption_gain_per_tick = value);
		addDouble(fountain, entryBuilder, "Lv.3 absorption gain / tick", cfg.fountain_level3_absorption_gain_per_tick, 6.0D, value -> cfg.fountain_level3_absorption_gain_per_tick = value);
		addDouble(fountain, entryBuilder, "Absorption gain amount HP", cfg.fountain_absorption_gain_amount, 1.0D, value -> cfg.fountain_absorption_gain_amount = value);

		Object adrenaline = invokeNamed(builder, "getOrCreateCategory", text("Adrenaline Rush"));
		addString(adrenaline, entryBuilder, "Description I", cfg.adrenaline_rush_1_description, "While near a companion, stirs the blood to action. Grants up to 6.00% movement speed.", value -> cfg.adrenaline_rush_1_description = value);
		addString(adrenaline, entryBuilder, "Description II", cfg.adrenaline_rush_2_description, "While near a companion, sharpens the body's desperate momentum. Grants up to 12.00% movement speed.", value -> cfg.adrenaline_rush_2_description = value);
		addString(adrenaline, entryBuilder, "Description III", cfg.adrenaline_rush_3_description, "While near a companion, lets instinct outrun fear. Grants up to 18.00% movement speed.", value -> cfg.adrenaline_rush_3_description = value);
		addString(adrenaline, entryBuilder, "Skill color (#RRGGBB)", cfg.adrenaline_rush_color, "#A020F0", value -> cfg.adrenaline_rush_color = value);
		addInt(adrenaline, entryBuilder, "Tank max ticks", cfg.adrenaline_tank_max_ticks, 600, value -> cfg.adrenaline_tank_max_ticks = value);
		addInt(adrenaline, entryBuilder, "Gain per tick", cfg.adrenaline_gain_per_tick, 1, value -> cfg.adrenaline_gain_per_tick = value);
		addInt(adrenaline, entryBuilder, "Drain per tick", cfg.adrenaline_drain_per_tick, 1, value -> cfg.adrenaline_drain_per_tick = value);
		addInt(adrenaline, entryBuilder, "Lv.1 threshold ticks", cfg.adrenaline_level1_threshold_ticks, 20, value -> cfg.adrenaline_level1_threshold_ticks = value);
		addInt(adrenaline, entryBuilder, "Lv.2 threshold ticks", cfg.adrenaline_level2_threshold_ticks, 150, value -> cfg.adrenaline_level2_threshold_ticks = value);
		addInt(adrenaline, entryBuilder, "Lv.3 threshold ticks", cfg.adrenaline_level3_threshold_ticks, 300, value -> cfg.adrenaline_level3_threshold_ticks = value);
		// Multipliers are fractions: the default 0.06 matches the 6.00% in Description I, and 0.18
		// matches the 18.00% in Description III.
		addDouble(adrenaline, entryBuilder, "Lv.1 speed multiplier", cfg.adrenaline_level1_speed_multiplier, 0.06D, value -> cfg.adrenaline_level1_speed_multiplier = value);
		addDouble(adrenaline, entryBuilder, "Lv.2 speed multiplier", cfg.adrenaline_level2_speed_multiplier, 0.12D, value -> cfg.adrenaline_level2_speed_multiplier = value);
		addDouble(adrenaline, entryBuilder, "Lv.3 speed multiplier", cfg.adrenaline_level3_speed_multiplier, 0.18D, value -> cfg.adrenaline_level3_speed_multiplier = value);

		Object guardians = invokeNamed(builder, "getOrCreateCategory", text("Guardian's Resolve"));
		addString(guardians, entryBuilder, "Description I", cfg.guardians_resolve_1_description, "Bound by a companion's presence, you deny death once. Survive a fatal blow with 1 health and gain 2.00 warding for 2.00 seconds. Recharges over 360.00 seconds while near a companion. Outside the aura, charge waits 10.00 seconds, then a full bar fades over 90.00 seconds.", value -> cfg.guardians_resolve_1_description = value);
		addString(guardians, entryBuilder, "Description II", cfg.guardians_resolve_2_description, "Bound by a companion's presence, you deny death once. Survive a fatal blow with 1 health and gain 6.00 warding for 6.00 seconds. Recharges over 180.00 seconds while near a companion. Outside the aura, charge waits 10.00 seconds, then a full bar fades over 90.00 seconds.", value -> cfg.guardians_resolve_2_description = value);
		addString(guardians, entryBuilder, "Description III", cfg.guardians_resolve_3_description, "Bound by a companion's presence, you deny death once. Survive a fatal blow with 1 health and gain 10.00 warding for 10.00 seconds. Recharges over 90.00 seconds while near a companion. Outside the aura, charge waits 10.00 seconds, then a full bar fades over 90.00 seconds.", value -> cfg.guardians_resolve_3_description = value);
		addString(guardians, entryBuilder, "Skill color (#RRGGBB)", cfg.guardians_resolve_color, "#60DCFF", value -> cfg.guardians_resolve_color = value);
		addInt(guardians, entryBuilder, "Charge gained per nearby tick", cfg.guardian_charge_per_tick, 1, value -> cfg.guardian_charge_per_tick = value);
		// Tick counts line up with the seconds in the default descriptions at 20 ticks per second:
		// 7200 ticks is 360 seconds, 3600 is 180 and 1800 is 90.
		addInt(guardians, entryBuilder, "Lv.1 recharge ticks", cfg.guardian_level1_cooldown_ticks, 7200, value -> cfg.guardian_level1_cooldown_ticks = value);
		addInt(guardians, entryBuilder, "Lv.2 recharge ticks", cfg.guardian_level2_cooldown_ticks, 3600, value -> cfg.guardian_level2_cooldown_ticks = value);
		addInt(guardians, entryBuilder, "Lv.3 recharge ticks", cfg.guardian_level3_cooldown_ticks, 1800, value -> cfg.guardian_level3_cooldown_ticks = value);
		addDouble(guardians, entryBuilder, "Lv.1 independent ward HP", cfg.guardian_level1_absorption, 2.0D, value -> cfg.guardian_level1_absorption = value);
		addDouble(guardians, entryBuilder, "Lv.2 independent ward HP", cfg.guardian_level2_absorption, 6.0D, value -> cfg.guardian_level2_absorption = value);
		addDouble(guardians, entryBuilder, "Lv.3 independent ward HP", cfg.guardian_level3_absorption, 10.0D, value -> cfg.guardian_level3_absorption = value);
		// A duration of 40 ticks is the 2.00 seconds of Description I; 120 and 200 ticks give the
		// 6.00 and 10.00 seconds of the other two levels.
		addInt(guardians, entryBuilder, "Lv.1 ward duration ticks", cfg.guardian_level1_duration_ticks, 40, value -> cfg.guardian_level1_duration_ticks = value);
		addInt(guardians, entryBuilder, "Lv.2 ward duration ticks", cfg.guardian_level2_duration_ticks, 120, value -> cfg.guardian_level2_duration_ticks = value);
		addInt(guardians, entryBuilder, "Lv.3 ward duration ticks", cfg.guardian_level3_duration_ticks, 200, value -> cfg.guardian_level3_duration_ticks = value);
		// The 200 grace ticks and the 1800 decay ticks match the 10.00 and 90.00 seconds quoted in
		// every Guardian's Resolve description.
		addInt(guardians, entryBuilder, "Out-of-range grace ticks", cfg.guardian_out_of_range_grace_ticks, 200, value -> cfg.guardian_out_of_range_grace_ticks = value);
		addInt(guardians, entryBuilder, "Full-charge decay ticks", cfg.guardian_full_decay_ticks, 1800, value -> cfg.guardian_full_decay_ticks = value);

		Object kindled = invokeNamed(builder, "getOrCreateCategory", text("Kindled Assault"));
		addString(kindled, entryBuilder, "Description I", cfg.kindled_assault_1_description, "Near a companion, the embers of battle slowly kindle. After 24.00 seconds, your next damaging strike awakens a 0.80-second surge, increasing all damage dealt by 30.00%. Outside the aura, charge waits 10.00 seconds, then a full bar fades over 16.00 seconds.", value -> cfg.kindled_assault_1_description = value);
		addString(kindled, entryBuilder, "Description II", cfg.kindled_assault_2_description, "Near a companion, the embers of battle burn ever brighter. After 20.00 seconds, your next damaging strike awakens a 1.20-second surge, increasing all damage dealt by 40.00%. Outside the aura, charge waits 10.00 seconds, then a full bar fades over 16.00 seconds.", value -> cfg.kindled_assault_2_description = value);
		addString(kindled, entryBuilder, "Description III", cfg.kindled_assault_3_description, "Near a companion, the embers become an unyielding flame. After 16.00 seconds, your next damaging strike awakens a 1.50-second surge, increasing all damage dealt by 50.00%. Outside the aura, charge waits 10.00 seconds, then a full bar fades over 16.00 seconds.", value -> cfg.kindled_assault_3_description = value);
		addString(kindled, entryBuilder, "Skill color (#RRGGBB)", cfg.kindled_assault_color, "#FF8020", value -> cfg.kindled_assault_color = value);
		addInt(kindled, entryBuilder, "Charge gained per nearby tick", cfg.kindled_charge_per_tick, 1, value -> cfg.kindled_charge_per_tick = value);
		// 480, 400 and 320 ticks are the 24.00, 20.00 and 16.00 seconds named in the three
		// descriptions.
		addInt(kindled, entryBuilder, "Lv.1 charge ticks", cfg.kindled_level1_charge_ticks, 480, value -> cfg.kindled_level1_charge_ticks = value);
		addInt(kindled, entryBuilder, "Lv.2 charge ticks", cfg.kindled_level2_charge_ticks, 400, value -> cfg.kindled_level2_charge_ticks = value);
		addInt(kindled, entryBuilder, "Lv.3 charge ticks", cfg.kindled_level3_charge_ticks, 320, value -> cfg.kindled_level3_charge_ticks = value);
		// A bonus of 0.3 corresponds to the 30.00% damage increase in Description I; 0.4 and 0.5
		// match 40.00% and 50.00%.
		addDouble(kindled, entryBuilder, "Lv.1 damage bonus", cfg.kindled_level1_damage_bonus, 0.3D, value -> cfg.kindled_level1_damage_bonus = value);
		addDouble(kindled, entryBuilder, "Lv.2 damage bonus", cfg.kindled_level2_damage_bonus, 0.4D, value -> cfg.kindled_level2_damage_bonus = value);
		addDouble(kindled, entryBuilder, "Lv.3 damage bonus", cfg.kindled_level3_damage_bonus, 0.5D, value -> cfg.kindled_level3_damage_bonus = value);
		// 16 burst ticks at 20 per second give the 0.80-second surge; 24 and 30 ticks give 1.20
		// and 1.50 seconds.
		addInt(kindled, entryBuilder, "Lv.1 burst ticks", cfg.kindled_level1_burst_ticks, 16, value -> cfg.kindled_level1_burst_ticks = value);
		addInt(kindled, entryBuilder, "Lv.2 burst ticks", cfg.kindled_level2_burst_ticks, 24, value -> cfg.kindled_level2_burst_ticks = value);
		addInt(kindled, entryBuilder, "Lv.3 burst ticks", cfg.kindled_level3_burst_ticks, 30, value -> cfg.kindled_level3_burst_ticks = value);
		addInt(kindled, entryBuilder, "Out-of-range grace ticks", cfg.kindled_out_of_range_grace_ticks, 200, value -> cfg.kindled_out_of_range_grace_ticks = value);
		addInt(kindled, entryBuilder, "Full-charge decay ticks", cfg.kindled_full_decay_ticks, 320, value -> cfg.kindled_full_decay_ticks = value);
		addBoolean(kindled, entryBuilder, "Ready weapon particles", cfg.kindled_ready_particle_enabled, true, value -> cfg.kindled_ready_particle_enabled = value);
		addInt(kindled, entryBuilder, "Particle interval ticks", cfg.kindled_ready_particle_interval_ticks, 3, value -> cfg.kindled_ready_particle_interval_ticks = value);
		addDouble(kindled, entryBuilder, "Particle scale", cfg.kindled_ready_particle_scale, 0.8D, value -> cfg.kindled_ready_particle_scale = value);
		addDouble(kindled, entryBuilder, "Particle forward offset", cfg.kindled_ready_particle_forward_offset, 0.4D, value -> cfg.kindled_ready_particle_forward_offset = value);
		addDouble(kindled, entryBuilder, "Particle side offset", cfg.kindled_ready_particle_side_offset, 0.4D, value -> cfg.kindled_ready_particle_side_offset = value);
		addDouble(kindled, entryBuilder, "Particle vertical offset", cfg.kindled_ready_particle_vertical_offset, -0.1D, value -> cfg.kindled_ready_particle_vertical_offset = value);
		addDouble(kindled, entryBuilder, "Particle pitch offset", cfg.kindled_ready_particle_pitch_offset, 0.32D, value -> cfg.kindled_ready_particle_pitch_offset = value);
		addDouble(kindled, entryBuilder, "Particle spread", cfg.kindled_ready_particle_spread, 0.025D, value -> cfg.kindled_ready_particle_spread = value);
		addDouble(kindled, entryBuilder, "Particle velocity follow", cfg.kindled_ready_particle_velocity_follow, 1.0D, value -> cfg.kindled_ready_particle_velocity_follow = value);
		// The keyword list is held as one comma-separated string, and this screen edits it as
		// plain text without splitting or checking it.
		addString(kindled, entryBuilder, "Weapon/tool ID keywords", cfg.kindled_ready_particle_item_keywords, "sword,blade,axe,pickaxe,shovel,hoe,mace,trident,bow,crossbow,spear,dagger,staff,wand,scythe,hammer,katana,rapier,glaive,halberd,lance,club,sickle,weapon,tool,spellbook,grimoire,tome,rifle,pistol,gun,shears,brush,fishingrod,flintandsteel,gauntlet", value -> cfg.kindled_ready_particle_item_keywords = value);

		Object widenedBond = invokeNamed(builder, "getOrCreateCategory", text("Widened Bond"));
		addString(widenedBond, entryBuilder, "Description I", cfg.widened_bond_1_description, "The bond stretches beyond the warmth of the near flame. Companion aura range is increased to 20.00 meters.", value -> cfg.widened_bond_1_description = value);
		addString(widenedBond, entryBuilder, "Description II", cfg.widened_bond_2_description, "The bond answers across a wider silence. Companion aura range is increased to 25.00 meters.", value -> cfg.widened_bond_2_description = value);
		addString(widenedBond, entryBuilder, "Description III", cfg.widened_bond_3_description, "The bond holds even at the edge of fading sight. Companion aura range is increased to 30.00 meters.", value -> cfg.widened_bond_3_description = value);
		addString(widenedBond, entryBuilder, "Skill color (#RRGGBB)", cfg.widened_bond_color, "#80C890", value -> cfg.widened_bond_color = value);
		// This entry and the General "Base aura radius" entry both start from cfg.detection_radius.
		// saveRadius writes only a changed value, so an entry left alone keeps the other one's edit.
		addDouble(widenedBond, entryBuilder, "Base aura radius meters", baseRadius, 15.0D, saveRadius);
		addDouble(widenedBond, entryBuilder, "Lv.1 aura radius meters", cfg.widened_bond_level1_radius, 20.0D, value -> cfg.widened_bond_level1_radius = value);
		addDouble(widenedBond, entryBuilder, "Lv.2 aura radius meters", cfg.widened_bond_level2_radius, 25.0D, value -> cfg.widened_bond_level2_radius = value);
		addDouble(widenedBond, entryBuilder, "Lv.3 aura radius meters", cfg.widened_bond_level3_radius, 30.0D, value -> cfg.widened_bond_level3_radius = value);

		// Every field in this category is a boolean or an int, and no min or max is set on any
		// field built here, so values such as the negative Y default are accepted as typed.
		Object hud = invokeNamed(builder, "getOrCreateCategory", text("Bar HUD"));
		addBoolean(hud, entryBuilder, "HUD enabled", cfg.hud_enabled, true, value -> cfg.hud_enabled = value);
		addBoolean(hud, entryBuilder, "Show HUD when inactive", cfg.hud_show_when_inactive, true, value -> cfg.hud_show_when_inactive = value);
		addInt(hud, entryBuilder, "State publish interval ticks", cfg.hud_update_interval_ticks, 1, value -> cfg.hud_update_interval_ticks = value);
		addInt(hud, entryBuilder, "X offset from screen center", cfg.bar_hud_x_offset, 132, value -> cfg.bar_hud_x_offset = value);
		addInt(hud, entryBuilder, "Y offset from screen bottom", cfg.bar_hud_y_offset, -14, value -> cfg.bar_hud_y_offset = value);
		addInt(hud, entryBuilder, "Bar width px", cfg.bar_hud_width_px, 36, value -> cfg.bar_hud_width_px = value);
		addInt(hud, entryBuilder, "Bar height px", cfg.bar_hud_height_px, 6, value -> cfg.bar_hud_height_px = value);
		addInt(hud, entryBuilder, "Bar gap px", cfg.bar_hud_gap_px, 4, value -> cfg.bar_hud_gap_px = value);

		Object logs = invokeNamed(builder, "getOrCreateCategory", text("Logs"));
		addBoolean(logs, entryBuilder, "Debug log", cfg.debug_log, true, value -> cfg.debug_log = value);
		addInt(logs, entryBuilder, "Log interval ticks", cfg.log_interval_ticks, 200, value -> cfg.log_interval_ticks = value);

		// The Runnable cast gives the lambda a target type, which the Object varargs parameter of
		// invokeNamed cannot supply, and lets argumentCompatible match a Runnable parameter.
		invokeNamed(builder, "setSavingRunnable", (Runnable) () -> {
			// sanitize is called on cfg before saveQuietly, so what is saved is cfg after that
			// call rather than the raw values the consumers wrote.
			cfg.sanitize();
			CompanionResonanceConfig.saveQuietly();
		});

		// build yields the finished screen; if it is not a class_437, the cast throws, and the
		// factory's catch returns the parent instead.
		return (class_437) invokeNamed(builder, "build");
	}

	/**
	 * Each helper follows the same steps: start a typed field with the label and current value,
	 * set the reset default, attach the save consumer, then build the entry and add it to the
	 * category. The primitive value is boxed when passed to invokeNamed, so the start method is
	 * matched by the boxed type.
	 */
	private static void addBoolean(Object category, Object entryBuilder, String label, boolean value, boolean defaultValue, Consumer<Boolean> consumer) throws Exception {
		Object field = invokeNamed(entryBuilder, "startBooleanToggle", text(label), value);
		invokeNamed(field, "setDefaultValue", defaultValue);
		invokeNamed(field, "setSaveConsumer", consumer);
		invokeNamed(category, "addEntry", invokeNamed(field, "build"));
	}

	/**
	 * The value arrives as an Integer, which matches only an int or Integer parameter and never a
	 * long or double one, because argumentCompatible applies no widening.
	 */
	private static void addInt(Object category, Object entryBuilder, String label, int value, int defaultValue, Consumer<Integer> consumer) throws Exception {
		Object field = invokeNamed(entryBuilder, "startIntField", text(label), value);
		invokeNamed(field, "setDefaultValue", defaultValue);
		invokeNamed(field, "setSaveConsumer", consumer);
		invokeNamed(category, "addEntry", invokeNamed(field, "build"));
	}

	private static void addDouble(Object category, Object entryBuilder, String label, double value, double defaultValue, Consumer<Double> consumer) throws Exception {
		// The value arrives as a Double: startDoubleField(label, 15.0) matches a double parameter
		// through wrap, while a float parameter would not match.
		Object field = invokeNamed(entryBuilder, "startDoubleField", text(label), value);
		invokeNamed(field, "setDefaultValue", defaultValue);
		invokeNamed(field, "setSaveConsumer", consumer);
		invokeNamed(category, "addEntry", invokeNamed(field, "build"));
	}

	private static void addString(Object category, Object entryBuilder, String label, String value, String defaultValue, Consumer<String> consumer) throws Exception {
		Object field;
		// The string field factory has had different names across Cloth Config versions.
		try {
			// Each fallback is reached only through the NoSuchMethodException that invokeNamed
			// throws when no method of that name and arity accepts the arguments; an exception
			// thrown inside a method that was found is not caught here.
			field = invokeNamed(entryBuilder, "startStrField", text(label), value);
		} catch (NoSuchMethodException ignored) {
			try {
				field = invokeNamed(entryBuilder, "startTextField", text(label), value);
			} catch (NoSuchMethodException ignoredAgain) {
				// If this third name is also absent, its NoSuchMethodException leaves the helper
				// and aborts the whole screen build.
				field = invokeNamed(entryBuilder, "startStringField", text(label), value);
			}
		}
		// The default and consumer steps apply to whichever of the three factories succeeded.
		invokeNamed(field, "setDefaultValue", defaultValue);
		invokeNamed(field, "setSaveConsumer", consumer);
		invokeNamed(category, "addEntry", invokeNamed(field, "build"));
	}

	// Looks up any static String -> Text factory (e.g. Text.literal) on the text class.
	private static Object text(String value) throws Exception {
		// The class is resolved by name and its methods scanned again on every call, which means
		// once per label.
		Class<?> textClass = Class.forName("net.minecraft.class_2561");
		// The first pass covers public methods, inherited ones included. A candidate that throws
		// is skipped and the next one is tried, and the first one that returns a value wins.
		for (Method method : textClass.getMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1 && method.getParameterTypes()[0] == String.class && textClass.isAssignableFrom(method.getReturnType())) {
				try {
					return method.invoke(null, value);
				} catch (Throwable ignored) {
				}
			}
		}
		// The second pass covers non-public methods declared on the class itself, made accessible
		// first. Here the first matching candidate is invoked and any failure propagates.
		for (Method method : textClass.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1 && method.getParameterTypes()[0] == String.class && textClass.isAssignableFrom(method.getReturnType())) {
				method.setAccessible(true);
				return method.invoke(null, value);
			}
		}
		// Reached only when neither pass found a static method that takes one String and returns a
		// class_2561 type.
		throw new NoSuchMethodException("Text.literal(String)");
	}

	/**
	 * Matches by runtime argument types rather than a declared signature, so one call fits
	 * whatever parameter types the target declares, as long as each argument is accepted by
	 * argumentCompatible.
	 */
	private static Object invokeNamed(Object target, String name, Object... args) throws Exception {
		Method method = findCompatibleMethod(target.getClass(), name, args);
		if (method == null) {
			throw new NoSuchMethodException(target.getClass().getName() + "." + name);
		}
		// The matched method may be non-public or may belong to a non-public implementation class,
		// and without this the invoke would fail its access check.
		method.setAccessible(true);
		// An exception thrown by the invoked method arrives wrapped in an
		// InvocationTargetException.
		return method.invoke(target, args);
	}

	private static Method findCompatibleMethod(Class<?> type, String name, Object[] args) {
		// Walks from the runtime class up through every superclass, checking each one's declared
		// methods of any visibility. The first compatible method is returned, so a subclass method
		// is chosen over one in a superclass.
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			for (Method method : current.getDeclaredMethods()) {
				if (compatible(method, name, args)) {
					return method;
				}
			}
		}
		// The second pass over public methods adds those declared only on interfaces, such as
		// default methods, which the superclass walk does not see.
		for (Method method : type.getMethods()) {
			if (compatible(method, name, args)) {
				return method;
			}
		}
		// A null result makes invokeNamed throw a NoSuchMethodException naming the class and
		// method.
		return null;
	}

	private static boolean compatible(Method method, String name, Object[] args) {
		// Both the name and the exact parameter count must match. A varargs parameter counts as
		// one, so such a method is matched only when its array is passed as a single argument.
		if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
			return false;
		}
		Class<?>[] parameters = method.getParameterTypes();
		for (int index = 0; index < parameters.length; index++) {
			// A null argument is accepted for any parameter without a type check.
			if (args[index] != null && !argumentCompatible(parameters[index], args[index])) {
				return false;
			}
		}
		return true;
	}

	private static boolean argumentCompatible(Class<?> parameter, Object argument) {
		// Boxing both sides lets a boxed argument match its primitive parameter. For
		// setDefaultValue(boolean) given a Boolean, wrap(boolean) is Boolean and the check passes;
		// wrapping the argument's class leaves it unchanged, since a runtime class is never
		// primitive.
		if (wrap(parameter).isAssignableFrom(wrap(argument.getClass()))) {
			return true;
		}
		// Only exact primitive and box pairs match, with no widening, so an Integer argument never
		// fits a long or double parameter.
		if (parameter.isPrimitive()) {
			if (parameter == Boolean.TYPE && argument instanceof Boolean) {
				return true;
			}
			if (parameter == Integer.TYPE && argument instanceof Integer) {
				return true;
			}
			if (parameter == Double.TYPE && argument instanceof Double) {
				return true;
			}
			if (parameter == Float.TYPE && argument instanceof Float) {
				return true;
			}
			if (parameter == Long.TYPE && argument instanceof Long) {
				return true;
			}
		}
		// Consumer and Runnable parameters accept any implementation of that interface, and a
		// lambda's runtime class implements its interface, so the save consumers and the saving
		// runnable match.
		if (Consumer.class.isAssignableFrom(parameter) && argument instanceof Consumer) {
			return true;
		}
		if (Runnable.class.isAssignableFrom(parameter) && argument instanceof Runnable) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the box class for a primitive type and any other type unchanged. void is primitive
	 * but has no case here, so void.class also comes back unchanged.
	 */
	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == Boolean.TYPE) {
			return Boolean.class;
		}
		if (type == Byte.TYPE) {
			return Byte.class;
		}
		if (type == Short.TYPE) {
			return Short.class;
		}
		if (type == Integer.TYPE) {
			return Integer.class;
		}
		if (type == Long.TYPE) {
			return Long.class;
		}
		if (type == Float.TYPE) {
			return Float.class;
		}
		if (type == Double.TYPE) {
			return Double.class;
		}
		if (type == Character.TYPE) {
			return Character.class;
		}
		return type;
	}
}
