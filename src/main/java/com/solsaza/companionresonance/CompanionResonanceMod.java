/*
 * Runs five proximity-driven player skills on the server and reaches the game and Fabric events
 * only through reflection. At initialization the needed methods, constructors and constants are
 * looked up and stored in static fields. After each server tick every online player gets a
 * ResonanceState in STATES, which holds tanks, charges, shields and a flag saying whether a target
 * was near at the last scan. Each tick advances that state and then applies movement speed, ready
 * particles, absorption and a HUD sync. Damage listeners take a snapshot before each hit, then
 * split the measured loss across guardian, fountain and vanilla absorption layers; a full guardian
 * charge can cancel a death. Skill ranks come from the Puffish Skills API when it resolves,
 * otherwise from command tags.
 */
package com.solsaza.companionresonance;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.fabricmc.api.ModInitializer;

/**
 * The unchecked warning is suppressed class-wide because the reflective player list and the
 * predicate arguments are cast without type checks.
 */
@SuppressWarnings("unchecked")
public final class CompanionResonanceMod implements ModInitializer {
    private static final String MOD_NAME = "Thornby's Companion Resonance";
    private static final String MOD_ID = "companion_resonance";
    private static final String VERSION = "1.1.0-alpha.1";

    /**
     * Per-player state, created on the first end tick that sees a player. The damage handlers only
     * read it, so an entity never ticked here gets no layered absorption. Weak keys mean an entry
     * does not keep its player object reachable, and the synchronized wrapper serializes each
     * single map call.
     */
    private static final Map<Object, ResonanceState> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Handles filled once by initializeReflection. Those found with findOptionalNoArgMethod or
     * findOptionalOneArgMethod can stay null, and their callers test for null before using them;
     * the required ones abort initialization when missing.
     */
    private static Method PLAYER_MANAGER_GET_PLAYER_LIST;
    private static Method ENTITY_GET_X;
    private static Method ENTITY_GET_Y;
    private static Method ENTITY_GET_Z;
    private static Method ENTITY_GET_WORLD;
    private static Method ENTITY_GET_YAW;
    private static Method ENTITY_GET_PITCH;
    private static Method ENTITY_GET_EYE_Y;
    private static Method ENTITY_GET_VELOCITY;
    private static Method VEC3_GET_X;
    private static Method VEC3_GET_Y;
    private static Method VEC3_GET_Z;
    private static Method ENTITY_GET_COMMAND_TAGS;
    private static Constructor<?> BOX_CONSTRUCTOR;
    private static Method LIVING_GET_ABSORPTION;
    private static Method LIVING_SET_ABSORPTION;
    private static Method LIVING_GET_HEALTH;
    private static Method LIVING_SET_HEALTH;
    private static Method LIVING_GET_MAIN_HAND_STACK;
    private static Method LIVING_GET_MAIN_ARM;
    private static Method ITEM_STACK_IS_EMPTY;
    private static Method ITEM_STACK_GET_ITEM;
    private static Method SERVER_WORLD_SPAWN_PARTICLES;
    private static Constructor<?> DUST_PARTICLE_CONSTRUCTOR;
    private static Constructor<?> VECTOR3F_CONSTRUCTOR;

    /**
     * The adrenaline attribute handles stay null when initializeAdrenalineAttributeReflection
     * fails, and applyAdrenalineSpeed checks every one of them before use.
     */
    private static Method GET_ENTITIES_BY_CLASS;
    private static Method SEND_ACTION_BAR;
    private static Method LIVING_GET_ATTRIBUTE_INSTANCE;
    private static Method ATTRIBUTE_REMOVE_MODIFIER_BY_ID;
    private static Method ATTRIBUTE_ADD_TEMPORARY_MODIFIER;
    private static Constructor<?> ATTRIBUTE_MODIFIER_CONSTRUCTOR;
    private static Object GENERIC_MOVEMENT_SPEED_ATTRIBUTE;
    private static Object ADD_MULTIPLIED_TOTAL_OPERATION;
    private static Object ADRENALINE_MODIFIER_ID;
    /**
     * Puffish handles are nulled together if any lookup fails. PUFFISH_CATEGORY_COMPANION alone
     * may stay null after a successful init and is retried lazily in isPuffishSkillUnlocked.
     */
    private static Method PUFFISH_GET_CATEGORY;
    private static Method PUFFISH_CATEGORY_GET_SKILL;
    private static Method PUFFISH_SKILL_GET_STATE;
    private static Object PUFFISH_CATEGORY_COMPANION;
    /**
     * Holds the namespace:path of the category that findPuffishCategory resolved, for the periodic
     * debug log; it stays at its initial value until some candidate resolves.
     */
    private static String puffishCategoryIdResolved = "none";
    /**
     * One-shot flags: each failing feature prints its warning only once per run instead of once
     * per tick.
     */
    private static boolean puffishLookupWarningPrinted = false;

    /**
     * TEXT_LITERAL is required; the styling handles are optional, and applyHudColor falls back
     * from RGB style to formatting codes to plain text.
     */
    private static Method TEXT_LITERAL;
    private static Method TEXT_FORMATTED;
    private static Method MUTABLE_TEXT_SET_STYLE;
    private static Method STYLE_WITH_COLOR;
    private static Method TEXT_COLOR_FROM_RGB;
    private static Object STYLE_EMPTY;

    /**
     * Formatting constants matched by their string form in findFormattingByCode; any of them may
     * be null.
     */
    private static Object FORMAT_GOLD;
    private static Object FORMAT_YELLOW;
    private static Object FORMAT_WHITE;

    /**
     * Class passed to the entity-by-class query in the debug-mode scan of hasNearbySheep.
     */
    private static Class<?> SHEEP_ENTITY_CLASS;
    private static boolean sheepLookupWarningPrinted = false;
    /**
     * Remembers the last tick that produced a global log line, so a tick number seen twice, which
     * the millisecond-based fallback clock can produce, does not log twice.
     */
    private static long lastGlobalLogTick = -1L;
    /**
     * Set to true by a failed attribute init as well, so applyAdrenalineSpeed does not print a
     * second warning for the same cause.
     */
    private static boolean adrenalineAttributeWarningPrinted = false;
    private static boolean kindledParticleWarningPrinted = false;

    /**
     * Fallback command tags read only when the Puffish lookup gives rank 0. The highest tag
     * present sets the rank, and the unsuffixed legacy tag counts as rank 1.
     */
    private static final String TAG_FOUNTAIN_1 = "companion_resonance_fountain_1";
    private static final String TAG_FOUNTAIN_2 = "companion_resonance_fountain_2";
    private static final String TAG_FOUNTAIN_3 = "companion_resonance_fountain_3";
    private static final String TAG_FOUNTAIN_LEGACY = "companion_resonance_fountain";

    /**
     * The other four skills follow the same tag pattern, with three rank tags each.
     */
    private static final String TAG_ADRENALINE_1 = "companion_resonance_adrenaline_1";
    private static final String TAG_ADRENALINE_2 = "companion_resonance_adrenaline_2";
    private static final String TAG_ADRENALINE_3 = "companion_resonance_adrenaline_3";
    private static final String TAG_GUARDIAN_1 = "companion_resonance_guardian_1";
    private static final String TAG_GUARDIAN_2 = "companion_resonance_guardian_2";
    private static final String TAG_GUARDIAN_3 = "companion_resonance_guardian_3";
    private static final String TAG_KINDLED_1 = "companion_resonance_kindled_1";
    private static final String TAG_KINDLED_2 = "companion_resonance_kindled_2";
    private static final String TAG_KINDLED_3 = "companion_resonance_kindled_3";
    private static final String TAG_WIDENED_1 = "companion_resonance_widened_1";
    private static final String TAG_WIDENED_2 = "companion_resonance_widened_2";
    private static final String TAG_WIDENED_3 = "companion_resonance_widened_3";

    @Override
    public void onInitialize() {
        // Order matters: the config and networking are set up first, and the reflection handles
        // must exist before any listener can fire. An exception before the tick listener is
        // registered leaves nothing hooked. The damage events sit in their own try, so if they are
        // missing the tick-driven skills still run.
        try {
            CompanionResonanceConfig.get();
            CompanionResonanceNetworking.registerCommon();
            // All event handlers call through the static handles, so a failure here must stop the
            // method before any listener is registered.
            initializeReflection();
            registerServerTickEventReflectively();
            try {
                registerLivingDamageEventsReflectively();
            } catch (Throwable damageEventFailure) {
                System.err.println("[" + MOD_NAME + "] Guardian damage events unavailable; Fountain and Adrenaline still run: " + damageEventFailure);
            }
            CompanionResonanceClientHud.tryRegister();
            System.out.println("[" + MOD_NAME + "] Initialized v" + VERSION + ". Skills=five independent branches, HUD=S2C multi-bar sync.");
        } catch (Throwable t) {
            System.err.println("[" + MOD_NAME + "] Initialization failed; mod disabled: " + t);
        }
    }

    /**
     * Required lookups throw and abort initialization. The adrenaline, particle and Puffish
     * sub-initializers catch their own failures, so only their feature goes dark. TEXT_LITERAL
     * must be assigned before initializeFormatting and initializeRgbTextColor, because both call
     * it to build a probe text.
     */
    private static void initializeReflection() throws Exception {
        Class<?> serverClass = Class.forName("net.minecraft.class_3324");
        Class<?> entityClass = Class.forName("net.minecraft.class_1297");
        Class<?> livingClass = Class.forName("net.minecraft.class_1309");
        Class<?> playerClass = Class.forName("net.minecraft.class_1657");
        Class<?> boxClass = Class.forName("net.minecraft.class_238");
        Class<?> vec3Class = Class.forName("net.minecraft.class_243");
        Class<?> textClass = Class.forName("net.minecraft.class_2561");
        Class<?> identifierClass = Class.forName("net.minecraft.class_2960");
        Class<?> holderClass = Class.forName("net.minecraft.class_6880");

        // Each lookup tries its names in order, searching declared methods up the superclass chain
        // and then public ones, and keeps the first that exists.
        PLAYER_MANAGER_GET_PLAYER_LIST = findNoArgMethod(serverClass, "method_14571", "getPlayerList");
        ENTITY_GET_X = findNoArgMethod(entityClass, "method_23317", "getX");
        ENTITY_GET_Y = findNoArgMethod(entityClass, "method_23318", "getY");
        ENTITY_GET_Z = findNoArgMethod(entityClass, "method_23321", "getZ");
        ENTITY_GET_WORLD = findOptionalNoArgMethod(entityClass, "method_37908", "method_5770", "getWorld", "level");
        ENTITY_GET_YAW = findOptionalNoArgMethod(entityClass, "method_36454", "getYaw");
        ENTITY_GET_PITCH = findOptionalNoArgMethod(entityClass, "method_36455", "getPitch");
        ENTITY_GET_EYE_Y = findOptionalNoArgMethod(entityClass, "method_23320", "getEyeY");
        ENTITY_GET_VELOCITY = findOptionalNoArgMethod(entityClass, "method_18798", "getVelocity");
        VEC3_GET_X = findOptionalNoArgMethod(vec3Class, "method_10216", "getX");
        VEC3_GET_Y = findOptionalNoArgMethod(vec3Class, "method_10214", "getY");
        VEC3_GET_Z = findOptionalNoArgMethod(vec3Class, "method_10215", "getZ");
        ENTITY_GET_COMMAND_TAGS = findOptionalNoArgMethod(entityClass, "method_5752", "getCommandTags");
        // Takes min x, y, z followed by max x, y, z, the order hasNearbySheep uses to build a cube
        // around the player.
        BOX_CONSTRUCTOR = boxClass.getDeclaredConstructor(double.class, double.class, double.class, double.class, double.class, double.class);
        BOX_CONSTRUCTOR.setAccessible(true);
        // requireNoArgMethod throws if the name is absent anywhere in the hierarchy, making the
        // absorption getter mandatory.
        LIVING_GET_ABSORPTION = requireNoArgMethod(livingClass, "method_6067");
        // The setter may take float or Float because the parameter check compares boxed types. The
        // optional finder returns null instead of throwing, hence the explicit throw below.
        LIVING_SET_ABSORPTION = findOptionalOneArgMethod(livingClass, float.class,
                "method_52544", "method_6073", "setAbsorptionAmountUnclamped", "setAbsorptionAmount");
        if (LIVING_SET_ABSORPTION == null) {
            throw new NoSuchMethodException("LivingEntity absorption setter method_52544/method_6073");
        }
        LIVING_GET_HEALTH = requireNoArgMethod(livingClass, "method_6032");
        LIVING_SET_HEALTH = findOptionalOneArgMethod(livingClass, float.class, "method_6033", "setHealth");
        if (LIVING_SET_HEALTH == null) {
            throw new NoSuchMethodException("LivingEntity health setter method_6033");
        }
        initializeAdrenalineAttributeReflection(livingClass, holderClass, identifierClass);
        initializeKindledParticleReflection(livingClass);
        initializePuffishSkillsReflection(identifierClass);
        // Loaded even when debug mode is off, so a missing class here aborts initialization.
        SHEEP_ENTITY_CLASS = Class.forName("net.minecraft.class_1472");
        Class<?> worldViewClass = Class.forName("net.minecraft.class_1924");
        // getMethod finds only public methods with exactly the parameters Class, the box class and
        // Predicate.
        GET_ENTITIES_BY_CLASS = worldViewClass.getMethod("method_8390", Class.class, boxClass, Predicate.class);
        GET_ENTITIES_BY_CLASS.setAccessible(true);
        // Must run before the two initializers below, which invoke it to get a sample text object.
        TEXT_LITERAL = findStaticTextLiteral(textClass);

        initializeFormatting(textClass);
        initializeRgbTextColor(textClass);
        // Matches a method taking a text-compatible first argument and a boolean or Boolean second
        // one.
        SEND_ACTION_BAR = requireTwoArgMethod(playerClass, "method_7353", textClass, boolean.class);
    }

    /**
     * Registers a dynamic proxy that implements the end-tick callback interface. The proxy
     * forwards only one-argument calls, which receive the server object, to onEndServerTick, and
     * returns null for every call.
     */
    private static void registerServerTickEventReflectively() throws Exception {
        Class<?> eventsClass = Class.forName("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents");
        Class<?> endTickClass = Class.forName("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents$EndTick");
        Class<?> eventClass = Class.forName("net.fabricmc.fabric.api.event.Event");
        // A static field is read by passing null as the receiver.
        Object endServerTick = eventsClass.getField("END_SERVER_TICK").get(null);

        Object listener = Proxy.newProxyInstance(
                CompanionResonanceMod.class.getClassLoader(),
                new Class<?>[]{endTickClass},
                (proxy, method, methodArgs) -> {
                    if (methodArgs != null && methodArgs.length == 1) {
                        onEndServerTick(methodArgs[0]);
                    }
                    return null;
                }
        );
        // Event.register(Object) is called reflectively with the proxy as the listener.
        eventClass.getMethod("register", Object.class).invoke(endServerTick, listener);
    }

    /**
     * Registers three proxies on the living-entity damage events. The allow-damage listener always
     * returns true, so it never cancels a hit and only records the snapshot. The after-damage
     * listener returns null. The allow-death listener returns onAllowDeath's answer, where false
     * cancels the death.
     */
    private static void registerLivingDamageEventsReflectively() throws Exception {
        Class<?> eventsClass = Class.forName("net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents");
        // One register handle serves all three events, since each is registered through the same
        // Event.register(Object) method.
        Method register = Class.forName("net.fabricmc.fabric.api.event.Event").getMethod("register", Object.class);
        register.invoke(eventsClass.getField("ALLOW_DAMAGE").get(null),
                eventProxy("net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents$AllowDamage", args -> { onAllowDamage(args); return true; }));
        register.invoke(eventsClass.getField("AFTER_DAMAGE").get(null),
                eventProxy("net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents$AfterDamage", args -> { onAfterDamage(args); return null; }));
        register.invoke(eventsClass.getField("ALLOW_DEATH").get(null),
                eventProxy("net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents$AllowDeath",
                        args -> (args == null || args.length < 1 ? true : onAllowDeath(args))));
    }

    /**
     * Takes the raw argument array of the event callback and returns the value handed back to the
     * event's invoker.
     */
    @FunctionalInterface private interface EventHandler { Object invoke(Object[] args) throws Throwable; }

    /**
     * Every method invoked on the proxy, including Object methods, goes to the handler; the proxy
     * mechanism passes null as the array for no-argument calls.
     */
    private static Object eventProxy(String className, EventHandler handler) throws Exception {
        Class<?> listenerClass = Class.forName(className);
        return Proxy.newProxyInstance(CompanionResonanceMod.class.getClassLoader(), new Class<?>[]{listenerClass}, (proxy, method, methodArgs) -> handler.invoke(methodArgs));
    }

    /**
     * Runs before damage is applied. The Kindled check comes first because the attacker may be a
     * tracked player even when the victim is not. For a tracked victim, external absorption
     * changes are folded into the vanilla layer, then health, total absorption and each layer are
     * recorded for onAfterDamage or onAllowDeath to compare against.
     */
    private static void onAllowDamage(Object[] args) {
        if (args == null || args.length < 1) return;
        Object entity = args[0];
        // Its return value is ignored here; a trigger is stored in the attacker's state and read
        // back in onAfterDamage.
        tryTriggerKindledOutgoingDamage(args);
        ResonanceState state = STATES.get(entity);
        if (state == null) return;
        // Reconciling before the snapshot keeps the layers summing to the entity's real
        // absorption, so the later loss measurement lines up with them.
        reconcileExternalAbsorption(entity, state);
        state.healthBeforeDamage = getHealth(entity);
        state.absorptionBeforeDamage = getAbsorption(entity);
        state.guardianBeforeDamage = state.guardianShield;
        state.fountainBeforeDamage = state.fountainShield;
        state.vanillaBeforeDamage = state.vanillaAbsorption;
        // Marks the snapshot as belonging to this hit. Whichever handler consumes it first clears
        // the flag, so the loss is redistributed only once.
        state.damageSnapshotValid = true;
    }

    /**
     * Runs after the engine has applied the hit. The victim's real loss is measured against the
     * snapshot and redistributed across the layers, with the flag cleared before redistribution.
     * The attacker's Kindled bonus is then applied whether or not the victim is tracked.
     */
    private static void onAfterDamage(Object[] args) {
        if (args == null || args.length < 1) return;
        Object entity = args[0];
        ResonanceState state = STATES.get(entity);
        if (state != null && state.damageSnapshotValid) {
            // Example: a snapshot of health 20 and absorption 6, with health 17 and absorption 0
            // afterwards, gives a loss of 6 + 3 = 9.
            final double loss = measuredResourceLoss(state, getHealth(entity), getAbsorption(entity));
            state.damageSnapshotValid = false;
            applyDamagePriorityFromSnapshot(entity, state, loss);
        }
        applyKindledOutgoingDamage(args);
    }

    /**
     * Returning false cancels the death. A pending snapshot is settled first: if the layer order
     * leaves health above zero the death is cancelled. Otherwise Guardian's Resolve can save the
     * player, and failing that every bar is cleared and the death goes ahead.
     */
    private static boolean onAllowDeath(Object[] args) {
        if (args == null || args.length < 1) return true;
        Object entity = args[0];
        ResonanceState state = STATES.get(entity);
        if (state == null) return true;
        CompanionResonanceConfig config = CompanionResonanceConfig.get();

        if (state.damageSnapshotValid) {
            double preciseLoss = measuredResourceLoss(state, getHealth(entity), getAbsorption(entity));
            state.damageSnapshotValid = false;
            // Example: health 4 before the hit, absorption down by 2 and health down to 0 gives a
            // loss of 6. Guardian 3 and fountain 2 soak 5, so health is set to 3 and the death is
            // refused.
            if (applyDamagePriorityFromSnapshot(entity, state, preciseLoss) > 0.0) return false;
        } else {
            // With no pending snapshot, only the external absorption drift is folded in before the
            // guardian check.
            reconcileExternalAbsorption(entity, state);
        }

        // The rank is read fresh, not from state, because this can run between ticks. The 0.001
        // tolerance lets a charge within rounding of full count as ready; nearTarget comes from
        // the last proximity scan.
        int guardianRank = guardianRank(entity);
        double guardianMax = guardianChargeMax(guardianRank, config);
        if (guardianRank > 0 && guardianMax > 0.0 && state.guardianChargeTicks + 0.001D >= guardianMax && state.nearTarget) {
            state.guardianChargeTicks = 0.0D;
            state.guardianShield = guardianShieldForRank(guardianRank, config);
            // Expiry is counted from the last processed end tick, since no tick value is available
            // inside the event.
            state.guardianShieldExpireTick = state.lastTick + guardianDurationTicks(guardianRank, config);
            state.guardianTriggerCounter += 1;
            // Setting health to 1 together with the false return leaves the player alive; the sync
            // then shows the new guardian shield as absorption.
            setHealth(entity, 1.0D);
            syncAbsorptionDisplay(entity, state);
            if (config.debug_log) {
                System.out.println("[" + MOD_NAME + "] " + playerName(entity) + " Guardian's Resolve triggered at rank " + guardianRank
                        + ": health=1, guardian=" + oneDecimal(state.guardianShield)
                        + ", fountain=" + oneDecimal(state.fountainShield)
                        + ", vanilla=" + oneDecimal(state.vanillaAbsorption)
                        + ", duration=" + guardianDurationTicks(guardianRank, config) + " ticks.");
            }
            return false;
        }
        // The sync here lowers the entity's absorption to whatever is left in the vanilla layer,
        // because every mod layer was just zeroed.
        clearBarsOnDeath(entity, state);
        return true;
    }

    /**
     * Rising values count as zero loss. Example: absorption going from 3 to 5 while health drops
     * from 10 to 8 gives 0 + 2 = 2.
     */
    private static double measuredResourceLoss(ResonanceState state, double health, double absorption) {
        return Math.max(0.0D, state.absorptionBeforeDamage - absorption)
                + Math.max(0.0D, state.healthBeforeDamage - health);
    }

    /**
     * Layers are reset to their pre-hit values, then the loss is taken from guardian, fountain and
     * vanilla in that order. Whatever remains comes out of pre-hit health. Example: loss 9 with
     * guardian 4, fountain 3, vanilla 1 and health 20 leaves remainders 5, 2 and 1, so health
     * becomes 19 and all layers 0. The health set is also returned.
     */
    private static double applyDamagePriorityFromSnapshot(Object entity, ResonanceState state, double totalLoss) {
        double remaining = Math.max(0.0D, totalLoss);
        // Restoring from the snapshot discards however the engine itself split the hit between
        // absorption and health.
        state.guardianShield = Math.max(0.0D, state.guardianBeforeDamage);
        state.fountainShield = Math.max(0.0D, state.fountainBeforeDamage);
        state.vanillaAbsorption = Math.max(0.0D, state.vanillaBeforeDamage);

        double consumed = Math.min(remaining, state.guardianShield);
        state.guardianShield -= consumed;
        remaining -= consumed;
        consumed = Math.min(remaining, state.fountainShield);
        state.fountainShield -= consumed;
        remaining -= consumed;
        consumed = Math.min(remaining, state.vanillaAbsorption);
        state.vanillaAbsorption -= consumed;
        remaining -= consumed;

        // The resulting health is the pre-damage health minus the unabsorbed remainder.
        double adjustedHealth = Math.max(0.0D, state.healthBeforeDamage - remaining);
        setHealth(entity, adjustedHealth);
        syncAbsorptionDisplay(entity, state);
        return adjustedHealth;
    }

    /**
     * Detects absorption changes made outside this class by comparing against the last value it
     * wrote, and credits the difference to the vanilla layer. Example: last synced 6 and current
     * 10 adds 4; current 2 subtracts 4, floored at 0. On the first call all current absorption is
     * adopted as vanilla.
     */
    private static void reconcileExternalAbsorption(Object entity, ResonanceState state) {
        double current = Math.max(0.0D, getAbsorption(entity));
        if (!state.absorptionDisplayInitialized) {
            state.vanillaAbsorption = current;
            state.lastSyncedAbsorption = current;
            state.absorptionDisplayInitialized = true;
            return;
        }
        double delta = current - state.lastSyncedAbsorption;
        // Differences under 0.001 are treated as float rounding from the float setter, not as a
        // real change.
        if (Math.abs(delta) > 0.001D) {
            state.vanillaAbsorption = Math.max(0.0D, state.vanillaAbsorption + delta);
        }
        state.lastSyncedAbsorption = current;
    }

    /**
     * Writes the sum of the three layers to the entity, skipping the write when it already matches
     * within 0.001. lastSyncedAbsorption records the intended sum, not a re-read. If the engine
     * stores a smaller value, the next reconcile sees a negative delta and takes it out of the
     * vanilla layer.
     */
    private static void syncAbsorptionDisplay(Object entity, ResonanceState state) {
        state.guardianShield = Math.max(0.0D, state.guardianShield);
        state.fountainShield = Math.max(0.0D, state.fountainShield);
        state.vanillaAbsorption = Math.max(0.0D, state.vanillaAbsorption);
        double expected = state.guardianShield + state.fountainShield + state.vanillaAbsorption;
        double current = Math.max(0.0D, getAbsorption(entity));
        if (Math.abs(current - expected) > 0.001D) setAbsorption(entity, expected);
        state.lastSyncedAbsorption = expected;
        state.absorptionDisplayInitialized = true;
    }

    /**
     * Runs once per server tick. The player manager is looked up reflectively on every call.
     * Proximity is rescanned only on ticks that are a multiple of the detection interval, and
     * nearTarget carries over between scans. Every player's state then advances through
     * tickPlayer.
     */
    private static void onEndServerTick(Object server) {
        CompanionResonanceConfig config = CompanionResonanceConfig.get();
        if (!config.enabled) return;
        long tickNow;
        // Falls back to wall-clock milliseconds divided by 50, one tick per 50 ms at the standard
        // 20 ticks per second.
        try { tickNow = getServerTickCount(server); } catch (Throwable ignored) { tickNow = System.currentTimeMillis() / 50L; }
        try {
            Method getPlayerManager = findNoArgMethod(server.getClass(), "method_3760", "getPlayerManager", "method_28479");
            Object playerManager = getPlayerManager.invoke(server);
            List<Object> players = (List<Object>) PLAYER_MANAGER_GET_PLAYER_LIST.invoke(playerManager);
            int targetPlayerCount = 0;
            int activePlayerCount = 0;
            // Example: an interval of 20 scans on ticks 40, 60 and so on; tick 41 reuses the
            // nearTarget stored at tick 40.
            boolean detectionDue = tickNow % config.detection_interval_ticks == 0L;
            for (Object player : players) {
                ResonanceState state = STATES.get(player);
                if (state == null) {
                    state = new ResonanceState(tickNow);
                    STATES.put(player, state);
                }
                if (detectionDue) {
                    int widenedRank = widenedBondRank(player);
                    double effectiveRadius = effectiveAuraRadius(widenedRank, config);
                    // Debug mode looks for sheep inside a cube; otherwise another player within a
                    // sphere, compared as squared distance.
                    boolean nearby = config.debug
                            ? hasNearbySheep(player, effectiveRadius)
                            : hasNearbyPlayer(player, players, effectiveRadius * effectiveRadius);
                    // This is only counted on scan ticks, so a log line printed on a tick without
                    // a scan reports zero hits.
                    if (nearby) targetPlayerCount += 1;
                    state.nearTarget = nearby;
                    state.widenedBondRank = widenedRank;
                    state.effectiveAuraRadius = effectiveRadius;
                    state.lastScanTick = tickNow;
                }
                tickPlayer(player, state, tickNow, config);
                // A player counts as active when any skill has a level or rank above zero after
                // this tick.
                if (state.level > 0 || state.adrenalineTankLevel > 0 || state.guardianRank > 0
                        || state.kindledRank > 0 || state.widenedBondRank > 0) activePlayerCount += 1;
            }
            // Logs at most once per distinct tick value, and never on tick 0.
            if (config.debug_log && tickNow > 0L && tickNow % config.log_interval_ticks == 0L && tickNow != lastGlobalLogTick) {
                lastGlobalLogTick = tickNow;
                System.out.println("[" + MOD_NAME + "] scan mode=" + (config.debug ? "sheep" : "players") + ", players=" + players.size()
                        + ", target_hits=" + targetPlayerCount + ", active=" + activePlayerCount
                        + ", skills_api=" + puffishCategoryIdResolved + ", note=active counts only unlocked skills.");
            }
        } catch (Throwable t) {
            // One catch covers the whole loop, so an exception for one player also skips the
            // players after it in that tick.
            System.err.println("[" + MOD_NAME + "] Tick failure: " + t);
        }
    }

    /**
     * Advances one player's skills by the ticks elapsed since the last call. Absorption is
     * reconciled first, then the fountain, adrenaline, guardian and kindled bars update; ready
     * particles are emitted, the layers are pushed to the entity, and the HUD is synced on its own
     * interval.
     */
    private static void tickPlayer(Object player, ResonanceState state, long nowTick, CompanionResonanceConfig config) {
        long elapsed = nowTick - state.lastTick;
        // Elapsed is kept between 1 and 20. Example: a first tick with a gap of 0 counts as 1, and
        // a 100-tick gap is credited as only 20, so a long pause cannot fill a tank in one step.
        if (elapsed <= 0L) elapsed = 1L;
        if (elapsed > 20L) elapsed = 20L;
        state.lastTick = nowTick;
        // Absorption gained or lost outside this class since the last tick goes into the vanilla
        // layer before the fountain changes its own shield.
        reconcileExternalAbsorption(player, state);

        // Ranks are re-read every tick, so unlocking or removing a skill takes effect on the next
        // tick.
        int fountainRank = fountainRank(player);
        boolean fountainUnlocked = fountainRank > 0;
        int adrenalineRank = adrenalineRank(player);
        int guardianRank = guardianRank(player);
        int kindledRank = kindledRank(player);
        int widenedRank = widenedBondRank(player);
        state.guardianRank = guardianRank;
        state.kindledRank = kindledRank;
        state.widenedBondRank = widenedRank;
        state.effectiveAuraRadius = effectiveAuraRadius(widenedRank, config);

        if (fountainUnlocked) {
            int oldLevel = state.level;
            // Example: gain 1 and drain 2 with elapsed 20 moves the tank by +20 near a target or
            // -40 away from one, clamped to 0..max.
            int deltaPerTick = state.nearTarget ? config.fountain_gain_per_tick : -config.fountain_drain_per_tick;
            state.resonanceTicks = clamp(state.resonanceTicks + deltaPerTick * (double) elapsed, 0.0D, config.fountain_tank_max_ticks);
            // The level from the tank is capped by rank: a tank past the level 3 threshold still
            // gives level 1 at rank 1.
            state.level = Math.min(fountainRank, fountainLevelFromWater(state.resonanceTicks, config));
            if (oldLevel != state.level) {
                // A level drop can lower the absorption cap, so the shield and pulse tank are
                // trimmed to the new limits right away.
                trimAbsorptionToLevel(player, state, config);
                if (config.debug_log) {
                    System.out.println("[" + MOD_NAME + "] " + playerName(player) + " Fountain of Life level " + oldLevel + " -> " + state.level
                            + " (rank=" + fountainRank + ", tank=" + Math.round(state.resonanceTicks) + "/" + config.fountain_tank_max_ticks
                            + ", target=" + state.nearTarget + ").");
                }
            }
            int absorptionPulses = updateAbsorption(player, state, elapsed, config);
            if (absorptionPulses > 0) state.absorptionPulseCounter += absorptionPulses;
        } else if (state.level != 0 || state.resonanceTicks > 0.0D || state.absorptionTankTicks > 0.0D || state.fountainShield > 0.0D) {
            state.level = 0;
            state.resonanceTicks = 0.0D;
            state.absorptionTankTicks = 0.0D;
            state.fountainShield = 0.0D;
        }

        if (adrenalineRank > 0) {
            // The same tank pattern as the fountain, with its own rates, maximum and thresholds.
            int deltaPerTick = state.nearTarget ? config.adrenaline_gain_per_tick : -config.adrenaline_drain_per_tick;
            state.adrenalineTicks = clamp(state.adrenalineTicks + deltaPerTick * (double) elapsed, 0.0D, config.adrenaline_tank_max_ticks);
            state.adrenalineTankLevel = Math.min(adrenalineRank, adrenalineLevelFromWater(state.adrenalineTicks, config));
        } else {
            state.adrenalineTicks = 0.0D;
            state.adrenalineTankLevel = 0;
        }
        // Called every tick, but applyAdrenalineSpeed returns early unless the multiplier has
        // changed.
        applyAdrenalineSpeed(player, state, adrenalineMultiplier(state.adrenalineTankLevel, config));

        if (guardianRank > 0) {
            // Near a target the charge grows up to the rank's maximum. Away from one, it holds for
            // the grace period measured from the last near tick, then decays at a rate that
            // empties a full bar over guardian_full_decay_ticks. Example: max 1200 and full decay
            // 600 give 2 per tick, so 40 for 20 elapsed ticks.
            double maxCharge = guardianChargeMax(guardianRank, config);
            if (state.nearTarget) {
                state.guardianLastNearTick = nowTick;
                if (state.guardianChargeTicks < maxCharge) state.guardianChargeTicks = clamp(state.guardianChargeTicks + config.guardian_charge_per_tick * (double) elapsed, 0.0D, maxCharge);
            } else if (nowTick - state.guardianLastNearTick >= config.guardian_out_of_range_grace_ticks && state.guardianChargeTicks > 0.0D) {
                double offlineDecayPerTick = maxCharge / Math.max(1.0D, config.guardian_full_decay_ticks);
                state.guardianChargeTicks = clamp(state.guardianChargeTicks - offlineDecayPerTick * (double) elapsed, 0.0D, maxCharge);
            } else state.guardianChargeTicks = clamp(state.guardianChargeTicks, 0.0D, maxCharge);
        } else {
            // Without the skill everything resets, and the last-near tick is set to now so a
            // regained rank starts a fresh grace period.
            state.guardianChargeTicks = 0.0D;
            state.guardianShield = 0.0D;
            state.guardianShieldExpireTick = 0L;
            state.guardianLastNearTick = nowTick;
        }
        // The shield expiry is checked whatever the rank, so a granted shield lapses on time.
        if (state.guardianShield > 0.0D && nowTick >= state.guardianShieldExpireTick) state.guardianShield = 0.0D;

        // The same charge, grace and decay scheme as the guardian; a finished burst is also
        // cleared here.
        if (kindledRank > 0) {
            double maxCharge = kindledChargeMax(kindledRank, config);
            if (state.nearTarget) {
                state.kindledLastNearTick = nowTick;
                if (state.kindledChargeTicks < maxCharge) state.kindledChargeTicks = clamp(state.kindledChargeTicks + config.kindled_charge_per_tick * (double) elapsed, 0.0D, maxCharge);
            } else if (nowTick - state.kindledLastNearTick >= config.kindled_out_of_range_grace_ticks && state.kindledChargeTicks > 0.0D) {
                double decayPerTick = maxCharge / Math.max(1.0D, config.kindled_full_decay_ticks);
                state.kindledChargeTicks = clamp(state.kindledChargeTicks - decayPerTick * (double) elapsed, 0.0D, maxCharge);
            } else state.kindledChargeTicks = clamp(state.kindledChargeTicks, 0.0D, maxCharge);
            if (state.kindledBurstUntilTick > 0L && nowTick >= state.kindledBurstUntilTick) state.kindledBurstUntilTick = 0L;
        } else {
            state.kindledChargeTicks = 0.0D;
            state.kindledBurstUntilTick = 0L;
            state.kindledLastNearTick = nowTick;
        }

        // Ready means ranked, near a target, no burst running, and charged to within 0.001 of the
        // maximum, matching the trigger test in tryTriggerKindledOutgoingDamage.
        boolean kindledReady = kindledRank > 0 && state.nearTarget
                && state.kindledBurstUntilTick <= nowTick
                && state.kindledChargeTicks + 0.001D >= kindledChargeMax(kindledRank, config);
        // Particles are throttled to one per interval, at least 1 tick. While not ready, the next
        // particle tick follows the clock, so the first particle appears on the tick the skill
        // becomes ready.
        if (config.kindled_ready_particle_enabled && kindledReady && nowTick >= state.nextKindledParticleTick) {
            spawnKindledReadyWeaponParticle(player, config);
            state.nextKindledParticleTick = nowTick + Math.max(1, config.kindled_ready_particle_interval_ticks);
        } else if (!kindledReady) {
            state.nextKindledParticleTick = nowTick;
        }

        // Runs every tick so the entity's absorption always equals the sum of the three layers.
        syncAbsorptionDisplay(player, state);
        if (config.hud_enabled && nowTick >= state.nextHudTick) {
            // Each bar is sent as a fraction with a denominator of at least 1, so a zero config
            // value cannot divide by zero. The ready flags use the same 0.001 tolerance as the
            // triggers, and each color falls back to a fixed ARGB default when its config string
            // does not parse.
            CompanionResonanceNetworking.sendHudSync(player,
                    fountainUnlocked, fountainRank, state.level,
                    state.nearTarget, state.resonanceTicks / Math.max(1.0D, config.fountain_tank_max_ticks),
                    state.absorptionTankTicks / Math.max(1.0D, config.fountain_absorption_tank_max_ticks),
                    state.absorptionPulseCounter,
                    adrenalineRank, state.adrenalineTankLevel, state.nearTarget,
                    state.adrenalineTicks / Math.max(1.0D, config.adrenaline_tank_max_ticks),
                    guardianRank, state.nearTarget, state.guardianChargeTicks / Math.max(1.0D, guardianChargeMax(guardianRank, config)),
                    guardianRank > 0 && state.guardianChargeTicks + 0.001D >= guardianChargeMax(guardianRank, config), state.guardianTriggerCounter,
                    kindledRank, state.nearTarget, state.kindledChargeTicks / Math.max(1.0D, kindledChargeMax(kindledRank, config)),
                    kindledRank > 0 && state.kindledChargeTicks + 0.001D >= kindledChargeMax(kindledRank, config), state.kindledBurstUntilTick > nowTick, state.kindledTriggerCounter,
                    CompanionResonanceConfig.parseColorArgb(config.fountain_of_life_color, 0xFFFFD700),
                    CompanionResonanceConfig.parseColorArgb(config.adrenaline_rush_color, 0xFFA020F0),
                    CompanionResonanceConfig.parseColorArgb(config.guardians_resolve_color, 0xFF60DCFF),
                    CompanionResonanceConfig.parseColorArgb(config.kindled_assault_color, 0xFFFF8020));
            state.nextHudTick = nowTick + Math.max(1, config.hud_update_interval_ticks);
        }
    }

    /**
     * The Puffish rank wins whenever it is above zero; only then are command tags consulted,
     * highest rank first. The four rank methods below follow the same pattern with their own skill
     * ids and tags.
     */
    private static int fountainRank(Object player) {
        int puffishRank = puffishRank(player, "fountain_of_life_1", "fountain_of_life_2", "fountain_of_life_3");
        if (puffishRank > 0) return puffishRank;
        if (hasSkillTag(player, TAG_FOUNTAIN_3)) return 3;
        if (hasSkillTag(player, TAG_FOUNTAIN_2)) return 2;
        // Either the rank 1 tag or the older unsuffixed tag gives rank 1.
        if (hasSkillTag(player, TAG_FOUNTAIN_1) || hasSkillTag(player, TAG_FOUNTAIN_LEGACY)) return 1;
        return 0;
    }

    private static int adrenalineRank(Object player) {
        int puffishRank = puffishRank(player, "adrenaline_rush_1", "adrenaline_rush_2", "adrenaline_rush_3");
        if (puffishRank > 0) return puffishRank;
        if (hasSkillTag(player, TAG_ADRENALINE_3)) return 3;
        if (hasSkillTag(player, TAG_ADRENALINE_2)) return 2;
        if (hasSkillTag(player, TAG_ADRENALINE_1)) return 1;
        return 0;
    }

    private static int guardianRank(Object player) {
        int puffishRank = puffishRank(player, "guardians_resolve_1", "guardians_resolve_2", "guardians_resolve_3");
        if (puffishRank > 0) return puffishRank;
        if (hasSkillTag(player, TAG_GUARDIAN_3)) return 3;
        if (hasSkillTag(player, TAG_GUARDIAN_2)) return 2;
        if (hasSkillTag(player, TAG_GUARDIAN_1)) return 1;
        return 0;
    }

    private static int kindledRank(Object player) {
        int puffishRank = puffishRank(player, "kindled_assault_1", "kindled_assault_2", "kindled_assault_3");
        if (puffishRank > 0) return puffishRank;
        if (hasSkillTag(player, TAG_KINDLED_3)) return 3;
        if (hasSkillTag(player, TAG_KINDLED_2)) return 2;
        if (hasSkillTag(player, TAG_KINDLED_1)) return 1;
        return 0;
    }

    private static int widenedBondRank(Object player) {
        int puffishRank = puffishRank(player, "widened_bond_1", "widened_bond_2", "widened_bond_3");
        if (puffishRank > 0) return puffishRank;
        if (hasSkillTag(player, TAG_WIDENED_3)) return 3;
        if (hasSkillTag(player, TAG_WIDENED_2)) return 2;
        if (hasSkillTag(player, TAG_WIDENED_1)) return 1;
        return 0;
    }

    /**
     * The widened radius replaces the base detection radius rather than adding to it, and a
     * negative config value becomes 0.
     */
    private static double effectiveAuraRadius(int widenedRank, CompanionResonanceConfig config) {
        if (widenedRank >= 3) return Math.max(0.0D, config.widened_bond_level3_radius);
        if (widenedRank == 2) return Math.max(0.0D, config.widened_bond_level2_radius);
        if (widenedRank == 1) return Math.max(0.0D, config.widened_bond_level1_radius);
        return Math.max(0.0D, config.detection_radius);
    }

    /**
     * The highest level is checked first, so an unlocked level 3 gives 3 even if the lower skills
     * are not reported unlocked.
     */
    private static int puffishRank(Object player, String level1, String level2, String level3) {
        if (isPuffishSkillUnlocked(player, level3)) return 3;
        if (isPuffishSkillUnlocked(player, level2)) return 2;
        if (isPuffishSkillUnlocked(player, level1)) return 1;
        return 0;
    }

    /**
     * While the category is unresolved and the API exists, every call retries the category lookup.
     * A skill counts as unlocked only when its state's string form equals UNLOCKED. Any failure
     * returns false after one warning, which sends the rank method to the command tags.
     */
    private static boolean isPuffishSkillUnlocked(Object player, String skillId) {
        if (PUFFISH_CATEGORY_COMPANION == null && PUFFISH_GET_CATEGORY != null) {
            try {
                Class<?> identifierClass = Class.forName("net.minecraft.class_2960");
                PUFFISH_CATEGORY_COMPANION = findPuffishCategory(identifierClass, new String[][]{
                        {MOD_ID, "companion"}, {"minecraft", "companion"}, {"puffish_skills", "companion"}});
            } catch (Throwable ignored) { }
        }
        if (PUFFISH_CATEGORY_COMPANION == null || PUFFISH_CATEGORY_GET_SKILL == null || PUFFISH_SKILL_GET_STATE == null) return false;
        try {
            Object skillOptional = PUFFISH_CATEGORY_GET_SKILL.invoke(PUFFISH_CATEGORY_COMPANION, skillId);
            // getSkill returns an optional-like value, unwrapped by calling isPresent and get on
            // it reflectively.
            Object skill = optionalGet(skillOptional);
            if (skill == null) return false;
            Object state = PUFFISH_SKILL_GET_STATE.invoke(skill, player);
            return state != null && "UNLOCKED".equals(String.valueOf(state));
        } catch (Throwable t) {
            if (!puffishLookupWarningPrinted) {
                puffishLookupWarningPrinted = true;
                System.err.println("[" + MOD_NAME + "] Puffish Skills unlock-state lookup failed once; falling back to command tags: " + t.getClass().getSimpleName());
            }
            return false;
        }
    }

    /**
     * Levels above 3 use the level 3 value, and level 0 gives 0, which removes the speed modifier.
     */
    private static double adrenalineMultiplier(int level, CompanionResonanceConfig config) {
        if (level >= 3) return config.adrenaline_level3_speed_multiplier;
        if (level == 2) return config.adrenaline_level2_speed_multiplier;
        if (level == 1) return config.adrenaline_level1_speed_multiplier;
        return 0.0D;
    }

    /**
     * Rank 0 maps to 1 rather than 0, so comparisons and ratios on an unranked bar never divide by
     * zero. The lookups below map rank to a config value the same way, with 3 covering anything
     * higher.
     */
    private static double guardianChargeMax(int level, CompanionResonanceConfig config) {
        if (level >= 3) return config.guardian_level3_cooldown_ticks;
        if (level == 2) return config.guardian_level2_cooldown_ticks;
        if (level == 1) return config.guardian_level1_cooldown_ticks;
        return 1.0D;
    }

    private static double guardianShieldForRank(int level, CompanionResonanceConfig config) {
        if (level >= 3) return config.guardian_level3_absorption;
        if (level == 2) return config.guardian_level2_absorption;
        if (level == 1) return config.guardian_level1_absorption;
        return 0.0D;
    }

    private static int guardianDurationTicks(int level, CompanionResonanceConfig config) {
        if (level >= 3) return config.guardian_level3_duration_ticks;
        if (level == 2) return config.guardian_level2_duration_ticks;
        if (level == 1) return config.guardian_level1_duration_ticks;
        return 0;
    }

    private static double kindledChargeMax(int level, CompanionResonanceConfig config) {
        if (level >= 3) return config.kindled_level3_charge_ticks;
        if (level == 2) return config.kindled_level2_charge_ticks;
        if (level == 1) return config.kindled_level1_charge_ticks;
        return 1.0D;
    }

    private static double kindledDamageBonus(int level, CompanionResonanceConfig config) {
        if (level >= 3) return config.kindled_level3_damage_bonus;
        if (level == 2) return config.kindled_level2_damage_bonus;
        if (level == 1) return config.kindled_level1_damage_bonus;
        return 0.0D;
    }

    private static int kindledBurstTicks(int level, CompanionResonanceConfig config) {
        if (level >= 3) return config.kindled_level3_burst_ticks;
        if (level == 2) return config.kindled_level2_burst_ticks;
        if (level == 1) return config.kindled_level1_burst_ticks;
        return 0;
    }

    /**
     * Fills a pulse tank at the level's rate; each time it is full and the shield is below the
     * cap, the shield grows by the configured amount. Example: tank max 100, gain 5 per tick, 20
     * elapsed ticks add 100, then one pulse adds 2 to a shield of 4, capped at 6, and the tank
     * drops back to 0. Returns the number of pulses.
     */
    private static int updateAbsorption(Object player, ResonanceState state, long elapsed, CompanionResonanceConfig config) {
        double maxAbsorption = fountainAbsorptionMaxForLevel(state.level, config);
        if (state.level <= 0 || maxAbsorption <= 0.0D) {
            state.absorptionTankTicks = 0.0D;
            state.fountainShield = 0.0D;
            return 0;
        }

        // The shield is clamped to the current cap first, because the cap may have fallen since
        // the last tick.
        state.fountainShield = clamp(state.fountainShield, 0.0D, maxAbsorption);
        double gain = fountainAbsorptionTankGainPerTick(state.level, config) * elapsed;
        state.absorptionTankTicks = clamp(state.absorptionTankTicks + gain, 0.0D, config.fountain_absorption_tank_max_ticks);

        int pulses = 0;
        // With a positive tank maximum the tank is clamped to that maximum just above, so one call
        // yields at most one pulse. When the shield is already at its cap, the tank stays full and
        // waits.
        while (state.absorptionTankTicks >= config.fountain_absorption_tank_max_ticks && state.fountainShield + 0.001D < maxAbsorption) {
            state.fountainShield = Math.min(maxAbsorption, state.fountainShield + config.fountain_absorption_gain_amount);
            state.absorptionTankTicks -= config.fountain_absorption_tank_max_ticks;
            pulses += 1;
        }
        if (state.fountainShield >= maxAbsorption - 0.001D) state.absorptionTankTicks = clamp(state.absorptionTankTicks, 0.0D, config.fountain_absorption_tank_max_ticks);
        return pulses;
    }

    /**
     * Applied when the fountain level changes. At level 0 everything is cleared; otherwise the
     * shield is clamped to the new cap and the pulse tank to its range.
     */
    private static void trimAbsorptionToLevel(Object player, ResonanceState state, CompanionResonanceConfig config) {
        double maxAbsorption = fountainAbsorptionMaxForLevel(state.level, config);
        if (state.level <= 0) {
            state.absorptionTankTicks = 0.0D;
            state.fountainShield = 0.0D;
            return;
        }
        state.fountainShield = clamp(state.fountainShield, 0.0D, maxAbsorption);
        state.absorptionTankTicks = clamp(state.absorptionTankTicks, 0.0D, config.fountain_absorption_tank_max_ticks);
    }

    /**
     * Thresholds are checked from the highest down. Example: thresholds 200, 400 and 600 with a
     * tank of 450 give level 2. The adrenaline version below works the same way.
     */
    private static int fountainLevelFromWater(double ticks, CompanionResonanceConfig config) {
        if (ticks >= config.fountain_level3_threshold_ticks) return 3;
        if (ticks >= config.fountain_level2_threshold_ticks) return 2;
        if (ticks >= config.fountain_level1_threshold_ticks) return 1;
        return 0;
    }

    private static int adrenalineLevelFromWater(double ticks, CompanionResonanceConfig config) {
        if (ticks >= config.adrenaline_level3_threshold_ticks) return 3;
        if (ticks >= config.adrenaline_level2_threshold_ticks) return 2;
        if (ticks >= config.adrenaline_level1_threshold_ticks) return 1;
        return 0;
    }

    private static double fountainAbsorptionMaxForLevel(int level, CompanionResonanceConfig config) {
        if (level >= 3) return config.fountain_level3_absorption_max;
        if (level == 2) return config.fountain_level2_absorption_max;
        if (level == 1) return config.fountain_level1_absorption_max;
        return 0.0D;
    }

    private static double fountainAbsorptionTankGainPerTick(int level, CompanionResonanceConfig config) {
        if (level >= 3) return config.fountain_level3_absorption_gain_per_tick;
        if (level == 2) return config.fountain_level2_absorption_gain_per_tick;
        if (level == 1) return config.fountain_level1_absorption_gain_per_tick;
        return 0.0D;
    }

    /**
     * Takes the allow-damage arguments: victim, source, amount. It resolves the player behind the
     * source, ignores self-inflicted hits, and starts a burst when the attacker is charged, near a
     * target and not already bursting. The attacker's last end tick stands in for the current
     * tick. Returns true when a burst was just started or is still running.
     */
    private static boolean tryTriggerKindledOutgoingDamage(Object[] args) {
        if (args == null || args.length < 3) return false;
        Object victim = args[0];
        Object source = args[1];
        Object amountObject = args[2];
        // Non-numeric amounts and amounts of zero or less never trigger or report a burst.
        if (!(amountObject instanceof Number) || ((Number) amountObject).doubleValue() <= 0.0D) return false;
        Object attacker = resolveDamageOwner(source);
        if (attacker == null || attacker == victim) return false;

        ResonanceState state = STATES.get(attacker);
        // Only players with ticked state can trigger, because their charge lives in STATES.
        if (state == null) return false;
        CompanionResonanceConfig config = CompanionResonanceConfig.get();
        int rank = kindledRank(attacker);
        state.kindledRank = rank;
        if (rank <= 0) return false;
        long now = state.lastTick;
        double maxCharge = kindledChargeMax(rank, config);
        boolean activeBurst = state.kindledBurstUntilTick > now;
        boolean ready = state.kindledChargeTicks + 0.001D >= maxCharge;
        // Starting the burst spends the whole charge, and the counter lets the HUD notice each
        // trigger.
        if (!activeBurst && ready && state.nearTarget) {
            state.kindledChargeTicks = 0.0D;
            state.kindledBurstUntilTick = now + kindledBurstTicks(rank, config);
            state.kindledTriggerCounter += 1;
            if (config.debug_log) {
                System.out.println("[" + MOD_NAME + "] " + playerName(attacker) + " Kindled Assault triggered at rank " + rank + ".");
            }
            return true;
        }
        return activeBurst;
    }

    /**
     * Runs after damage. If the attacker has a burst running, or can start one now, the victim
     * takes extra damage equal to the damage done times the rank's bonus fraction. Example: 8
     * damage with a 0.25 bonus adds 2.
     */
    private static void applyKindledOutgoingDamage(Object[] args) {
        if (args == null || args.length < 2) return;
        Object victim = args[0];
        Object source = args[1];
        Object attacker = resolveDamageOwner(source);
        if (attacker == null || attacker == victim) return;
        ResonanceState state = STATES.get(attacker);
        if (state == null) return;
        CompanionResonanceConfig config = CompanionResonanceConfig.get();
        int rank = kindledRank(attacker);
        state.kindledRank = rank;
        if (rank <= 0) return;

        // Without an active burst, try to consume a ready charge for this hit.
        long now = state.lastTick;
        boolean activeBurst = state.kindledBurstUntilTick > now;
        if (!activeBurst) {
            // A hit that already started the burst in onAllowDamage finds it active here, so the
            // charge is not spent twice.
            if (!tryTriggerKindledOutgoingDamage(args)) return;
        }

        double damageDealt = extractDamageDone(args);
        if (damageDealt <= 0.0D) return;
        double bonus = damageDealt * kindledDamageBonus(rank, config);
        if (bonus <= 0.0D) return;
        applyDirectExtraDamage(victim, bonus);
    }

    /**
     * Returns the largest numeric argument from index 3 on, the damage taken after armour and
     * shield, or 0 if there is none.
     */
    private static double extractDamageDone(Object[] args) {
        // Boolean arguments are not Numbers, so a trailing flag among the callback arguments is
        // skipped.
        double best = 0.0D;
        for (int i = 3; i < args.length; i++) {
            if (args[i] instanceof Number) best = Math.max(best, ((Number) args[i]).doubleValue());
        }
        return best;
    }

    /**
     * Tracked entities get the extra damage through the same layer order, using a fresh snapshot
     * taken from their current values. Others lose absorption first, then health. Example:
     * absorption 3 and amount 5 set absorption to 0 and take 2 health.
     */
    private static void applyDirectExtraDamage(Object entity, double amount) {
        if (amount <= 0.0D) return;
        ResonanceState state = STATES.get(entity);
        if (state != null) {
            reconcileExternalAbsorption(entity, state);
            state.healthBeforeDamage = getHealth(entity);
            state.guardianBeforeDamage = state.guardianShield;
            state.fountainBeforeDamage = state.fountainShield;
            state.vanillaBeforeDamage = state.vanillaAbsorption;
            // This path neither reads nor clears damageSnapshotValid, so a snapshot pending for
            // the engine's own hit is left as it is.
            applyDamagePriorityFromSnapshot(entity, state, amount);
            return;
        }

        double absorption = getAbsorption(entity);
        double absorbed = Math.min(absorption, amount);
        if (absorbed > 0.0D) {
            setAbsorption(entity, absorption - absorbed);
            amount -= absorbed;
        }
        if (amount > 0.0D) setHealth(entity, Math.max(0.0D, getHealth(entity) - amount));
    }

    /**
     * The attacker entity is tried first, then the direct or source entity. Each is mapped to a
     * server player, either itself or its owner, so a projectile can count for the player who owns
     * it.
     */
    private static Object resolveDamageOwner(Object source) {
        if (source == null) return null;
        Object attacker = resolveOwnerFromEntity(invokeNoArgEntityLike(source, "method_5529", "getAttacker"));
        if (attacker != null) return attacker;
        return resolveOwnerFromEntity(invokeNoArgEntityLike(source,
                "method_5526", "method_5530", "getSource", "getDirectEntity"));
    }

    /**
     * Only one level of ownership is followed. An owner equal to the object itself, or an owner
     * that is not a server player, gives null.
     */
    private static Object resolveOwnerFromEntity(Object object) {
        if (object == null) return null;
        try {
            Class<?> serverPlayerClass = Class.forName("net.minecraft.class_3222");
            if (serverPlayerClass.isInstance(object)) return object;
        } catch (Throwable ignored) { }

        Object owner = invokeNoArgEntityLike(object, "method_24921", "method_35049", "getOwner", "getEffectCause");
        if (owner == null || owner == object) return null;
        try {
            Class<?> serverPlayerClass = Class.forName("net.minecraft.class_3222");
            return serverPlayerClass.isInstance(owner) ? owner : null;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * For each name in turn, the whole superclass chain is searched for a no-argument method of
     * any visibility, so earlier names win over deeper classes. Failing calls and null results
     * move on to the next candidate.
     */
    private static Object invokeNoArgEntityLike(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (!method.getName().equals(name) || method.getParameterCount() != 0) continue;
                    try {
                        method.setAccessible(true);
                        Object result = method.invoke(target);
                        if (result != null) return result;
                    } catch (Throwable ignored) { }
                }
            }
        }
        return null;
    }

    /**
     * Counters, ranks and the vanilla layer are kept; the sync lowers the entity's absorption to
     * what the vanilla layer still holds.
     */
    private static void clearBarsOnDeath(Object player, ResonanceState state) {
        state.resonanceTicks = 0.0D;
        state.absorptionTankTicks = 0.0D;
        state.level = 0;
        state.adrenalineTicks = 0.0D;
        state.adrenalineTankLevel = 0;
        state.guardianChargeTicks = 0.0D;
        state.guardianShield = 0.0D;
        state.guardianShieldExpireTick = 0L;
        state.kindledChargeTicks = 0.0D;
        state.kindledBurstUntilTick = 0L;
        state.fountainShield = 0.0D;
        syncAbsorptionDisplay(player, state);
    }

    /**
     * Only other players in the same world object count. Squared distances avoid a square root:
     * with radius 8 the bound is 64, and an offset of (3, 4, 5) gives 50, which is within range.
     * Any reflective failure reads as no target.
     */
    private static boolean hasNearbyPlayer(Object player, List<Object> players, double radiusSquared) {
        try {
            double x = ((Number) ENTITY_GET_X.invoke(player)).doubleValue();
            double y = ((Number) ENTITY_GET_Y.invoke(player)).doubleValue();
            double z = ((Number) ENTITY_GET_Z.invoke(player)).doubleValue();
            Object world = getWorldOrNull(player);
            if (world == null) return false;
            for (Object other : players) {
                if (other == player) continue;
                Object otherWorld = getWorldOrNull(other);
                if (otherWorld == null || otherWorld != world) continue;
                double dx = ((Number) ENTITY_GET_X.invoke(other)).doubleValue() - x;
                double dy = ((Number) ENTITY_GET_Y.invoke(other)).doubleValue() - y;
                double dz = ((Number) ENTITY_GET_Z.invoke(other)).doubleValue() - z;
                if (dx * dx + dy * dy + dz * dz <= radiusSquared) return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Searches an axis-aligned cube of side twice the radius, so corners reach further than the
     * radius. The predicate accepts every entity, and a non-empty result means a target is near.
     */
    private static boolean hasNearbySheep(Object player, double radius) {
        if (BOX_CONSTRUCTOR == null || SHEEP_ENTITY_CLASS == null) return false;
        try {
            Object world = getWorldOrNull(player);
            if (world == null) return false;
            double x = ((Number) ENTITY_GET_X.invoke(player)).doubleValue();
            double y = ((Number) ENTITY_GET_Y.invoke(player)).doubleValue();
            double z = ((Number) ENTITY_GET_Z.invoke(player)).doubleValue();
            Object searchBox = BOX_CONSTRUCTOR.newInstance(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
            Predicate<Object> predicate = entity -> true;
            Object sheep = GET_ENTITIES_BY_CLASS.invoke(world, SHEEP_ENTITY_CLASS, searchBox, predicate);
            if (sheep instanceof Iterable) return ((Iterable<?>) sheep).iterator().hasNext();
            return sheep != null;
        } catch (Throwable t) {
            if (!sheepLookupWarningPrinted) {
                sheepLookupWarningPrinted = true;
                System.err.println("[" + MOD_NAME + "] Debug sheep scan failed once: " + t);
            }
            return false;
        }
    }

    /**
     * Searches the given class, its superclasses and their direct interfaces for a method shaped
     * like an entity-by-class query, then public methods, and returns the first match made
     * accessible.
     */
    private static Method findGetEntitiesByClassMethod(Class<?> worldViewClass, Object world) {
        Class<?> worldClass = world.getClass();
        for (Class<?> type = worldViewClass; type != null; type = type.getSuperclass()) {
            Method direct = findGetEntitiesByClassMethodIn(type, worldClass);
            if (direct != null) return direct;
            for (Class<?> iface : type.getInterfaces()) {
                Method inherited = findGetEntitiesByClassMethodIn(iface, worldClass);
                if (inherited != null) return inherited;
            }
        }
        for (Method method : worldViewClass.getMethods()) {
            if (isGetEntitiesByClassMethod(method, worldClass)) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    private static Method findGetEntitiesByClassMethodIn(Class<?> initialType, Class<?> worldClass) {
        for (Method method : initialType.getDeclaredMethods()) {
            if (isGetEntitiesByClassMethod(method, worldClass)) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Accepts three parameters: a Class, a type related to the world's class in either direction,
     * and a Predicate, with an Iterable or List return type.
     */
    private static boolean isGetEntitiesByClassMethod(Method method, Class<?> worldClass) {
        if (method.getParameterCount() != 3) return false;
        Class<?>[] parameters = method.getParameterTypes();
        if (parameters[0] != Class.class) return false;
        if (!parameters[1].isAssignableFrom(worldClass) && !worldClass.isAssignableFrom(parameters[1])) return false;
        if (!Predicate.class.isAssignableFrom(parameters[2])) return false;
        Class<?> returnType = method.getReturnType();
        return Iterable.class.isAssignableFrom(returnType) || List.class.isAssignableFrom(returnType);
    }

    /**
     * A Set result is checked with contains; any other Iterable is compared by the string form of
     * each element. Exceptions read as no tag.
     */
    private static boolean hasSkillTag(Object player, String tag) {
        if (ENTITY_GET_COMMAND_TAGS == null) return false;
        try {
            Object tags = ENTITY_GET_COMMAND_TAGS.invoke(player);
            if (tags instanceof Set) return ((Set<?>) tags).contains(tag);
            if (tags instanceof Iterable) {
                for (Object item : (Iterable<?>) tags) if (tag.equals(String.valueOf(item))) return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The particle handles are all-or-nothing: any failure nulls every one, so
     * spawnKindledReadyWeaponParticle returns early. The main-arm getter is optional and only
     * changes which side the particle appears on.
     */
    private static void initializeKindledParticleReflection(Class<?> livingClass) {
        try {
            Class<?> itemStackClass = Class.forName("net.minecraft.class_1799");
            Class<?> serverWorldClass = Class.forName("net.minecraft.class_3218");
            Class<?> particleEffectClass = Class.forName("net.minecraft.class_2394");
            Class<?> dustParticleClass = Class.forName("net.minecraft.class_2390");
            Class<?> vector3fClass = Class.forName("org.joml.Vector3f");
            LIVING_GET_MAIN_HAND_STACK = requireNoArgMethod(livingClass, "method_6047");
            LIVING_GET_MAIN_ARM = findOptionalNoArgMethod(livingClass, "method_6068", "getMainArm");
            ITEM_STACK_IS_EMPTY = requireNoArgMethod(itemStackClass, "method_7960");
            ITEM_STACK_GET_ITEM = requireNoArgMethod(itemStackClass, "method_7909");
            // Its parameters are the particle, the x, y, z position, a count, three offsets and a
            // speed, matching the call in spawnKindledReadyWeaponParticle.
            SERVER_WORLD_SPAWN_PARTICLES = serverWorldClass.getMethod("method_14199", particleEffectClass, double.class, double.class, double.class,
                    int.class, double.class, double.class, double.class, double.class);
            SERVER_WORLD_SPAWN_PARTICLES.setAccessible(true);
            VECTOR3F_CONSTRUCTOR = vector3fClass.getDeclaredConstructor(float.class, float.class, float.class);
            VECTOR3F_CONSTRUCTOR.setAccessible(true);
            DUST_PARTICLE_CONSTRUCTOR = dustParticleClass.getDeclaredConstructor(vector3fClass, float.class);
            DUST_PARTICLE_CONSTRUCTOR.setAccessible(true);
        } catch (Throwable t) {
            LIVING_GET_MAIN_HAND_STACK = null;
            LIVING_GET_MAIN_ARM = null;
            ITEM_STACK_IS_EMPTY = null;
            ITEM_STACK_GET_ITEM = null;
            SERVER_WORLD_SPAWN_PARTICLES = null;
            VECTOR3F_CONSTRUCTOR = null;
            DUST_PARTICLE_CONSTRUCTOR = null;
            if (!kindledParticleWarningPrinted) {
                kindledParticleWarningPrinted = true;
                System.err.println("[" + MOD_NAME + "] Kindled Assault ready particles unavailable; skill mechanics still work: " + t.getClass().getSimpleName());
            }
        }
    }

    /**
     * The held item counts as a weapon or tool if the simple name of its class or any superclass
     * contains a configured keyword, or failing that, if a word of its string form matches one.
     */
    private static boolean isWeaponOrToolStack(Object stack, CompanionResonanceConfig config) {
        if (stack == null || ITEM_STACK_GET_ITEM == null) return false;
        try {
            Object item = ITEM_STACK_GET_ITEM.invoke(stack);
            if (item == null) return false;
            for (Class<?> type = item.getClass(); type != null; type = type.getSuperclass()) {
                String lowerClass = type.getSimpleName().toLowerCase(Locale.ROOT);
                if (containsEquipmentKeyword(lowerClass, config.kindled_ready_particle_item_keywords, false)) return true;
            }
            return containsEquipmentKeyword(String.valueOf(item).toLowerCase(Locale.ROOT), config.kindled_ready_particle_item_keywords, true);
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Keywords come from a comma-separated list, trimmed and lower-cased, with empty entries
     * skipped. Without word splitting, a plain substring match is enough. With it, the value is
     * split on non-alphanumeric runs and a token must equal, start with or end with the keyword.
     * Example: golden_sword splits into golden and sword, which matches the keyword sword.
     */
    private static boolean containsEquipmentKeyword(String value, String keywordText, boolean splitWords) {
        if (value == null || value.isBlank() || keywordText == null || keywordText.isBlank()) return false;
        String focus = value.toLowerCase(Locale.ROOT);
        String[] tokens = splitWords ? focus.split("[^a-z0-9]+") : new String[]{focus};
        for (String rawKeyword : keywordText.split(",")) {
            String keyword = rawKeyword.trim().toLowerCase(Locale.ROOT);
            if (keyword.isEmpty()) continue;
            if (!splitWords) {
                if (focus.contains(keyword)) return true;
            } else {
                for (String token : tokens) if (token.equals(keyword) || token.endsWith(keyword) || token.startsWith(keyword)) return true;
            }
        }
        return false;
    }

    /**
     * Places one dust particle near the main hand while Kindled is ready. Every needed handle must
     * be present, and the hand must hold a non-empty stack that passes the keyword test.
     */
    private static void spawnKindledReadyWeaponParticle(Object player, CompanionResonanceConfig config) {
        if (LIVING_GET_MAIN_HAND_STACK == null || ITEM_STACK_IS_EMPTY == null || SERVER_WORLD_SPAWN_PARTICLES == null
                || VECTOR3F_CONSTRUCTOR == null || DUST_PARTICLE_CONSTRUCTOR == null
                || ENTITY_GET_WORLD == null || ENTITY_GET_YAW == null || ENTITY_GET_PITCH == null || ENTITY_GET_EYE_Y == null) return;
        try {
            Object stack = LIVING_GET_MAIN_HAND_STACK.invoke(player);
            if (stack == null || Boolean.TRUE.equals(ITEM_STACK_IS_EMPTY.invoke(stack))) return;
            if (!isWeaponOrToolStack(stack, config)) return;
            Object world = ENTITY_GET_WORLD.invoke(player);
            if (world == null) return;

            // Yaw and pitch are converted to radians to build a unit forward vector. Example: yaw
            // 0 and pitch 0 give (0, 0, 1).
            double yaw = Math.toRadians(((Number) ENTITY_GET_YAW.invoke(player)).doubleValue());
            double pitch = Math.toRadians(((Number) ENTITY_GET_PITCH.invoke(player)).doubleValue());
            double forwardX = -Math.sin(yaw) * Math.cos(pitch);
            double forwardY = -Math.sin(pitch);
            double forwardZ = Math.cos(yaw) * Math.cos(pitch);
            // This horizontal vector is perpendicular to the forward direction; at yaw 0 it is
            // (-1, 0).
            double rightX = -Math.cos(yaw);
            double rightZ = -Math.sin(yaw);
            // A main arm whose string form contains LEFT flips the side offset to the other side.
            double handSide = 1.0D;
            if (LIVING_GET_MAIN_ARM != null) {
                Object arm = LIVING_GET_MAIN_ARM.invoke(player);
                if (arm != null && String.valueOf(arm).toUpperCase(Locale.ROOT).contains("LEFT")) handSide = -1.0D;
            }

            // Horizontal position is the feet x and z plus the forward and side offsets; height
            // starts from the eyes and uses pitch, so the particle rises and falls with the view.
            double x = ((Number) ENTITY_GET_X.invoke(player)).doubleValue()
                    + forwardX * config.kindled_ready_particle_forward_offset
                    + rightX * config.kindled_ready_particle_side_offset * handSide;
            double y = ((Number) ENTITY_GET_EYE_Y.invoke(player)).doubleValue()
                    + forwardY * config.kindled_ready_particle_pitch_offset
                    + config.kindled_ready_particle_vertical_offset;
            double z = ((Number) ENTITY_GET_Z.invoke(player)).doubleValue()
                    + forwardZ * config.kindled_ready_particle_forward_offset
                    + rightZ * config.kindled_ready_particle_side_offset * handSide;
            int argb = CompanionResonanceConfig.parseColorArgb(config.kindled_assault_color, 0xFFFF8020);
            // The ARGB int is split into red, green and blue fractions, ignoring alpha. Example:
            // 0xFF336699 gives 0.2, 0.4 and 0.6.
            Object color = VECTOR3F_CONSTRUCTOR.newInstance(((argb >>> 16) & 0xFF) / 255.0F,
                    ((argb >>> 8) & 0xFF) / 255.0F, (argb & 0xFF) / 255.0F);
            Object dustOptions = DUST_PARTICLE_CONSTRUCTOR.newInstance(color, (float) config.kindled_ready_particle_scale);

            // Each axis gets a uniform random offset in plus or minus spread; a negative spread is
            // treated as 0.
            double spread = Math.max(0.0D, config.kindled_ready_particle_spread);
            if (spread > 0.0D) {
                x += (Math.random() * 2.0D - 1.0D) * spread;
                y += (Math.random() * 2.0D - 1.0D) * spread;
                z += (Math.random() * 2.0D - 1.0D) * spread;
            }
            double velocityX = 0.0D;
            double velocityY = 0.0D;
            double velocityZ = 0.0D;
            // The particle's velocity follows the player's own velocity scaled by the follow
            // factor, and stays zero if any velocity handle is missing.
            if (ENTITY_GET_VELOCITY != null && VEC3_GET_X != null && VEC3_GET_Y != null && VEC3_GET_Z != null) {
                Object velocity = ENTITY_GET_VELOCITY.invoke(player);
                if (velocity != null) {
                    final double follow = config.kindled_ready_particle_velocity_follow;
                    velocityX = ((Number) VEC3_GET_X.invoke(velocity)).doubleValue() * follow;
                    velocityY = ((Number) VEC3_GET_Y.invoke(velocity)).doubleValue() * follow;
                    velocityZ = ((Number) VEC3_GET_Z.invoke(velocity)).doubleValue() * follow;
                }
            }
            // Sends a count of 0, the scaled velocity in the three offset slots and 1.0 as the
            // final argument. A failure prints one warning and leaves the skill working.
            SERVER_WORLD_SPAWN_PARTICLES.invoke(world, dustOptions, x, y, z, 0, velocityX, velocityY, velocityZ, 1.0D);
        } catch (Throwable t) {
            if (!kindledParticleWarningPrinted) {
                kindledParticleWarningPrinted = true;
                System.err.println("[" + MOD_NAME + "] Kindled Assault ready particle failed once; skill mechanics still work: " + t.getClass().getSimpleName());
            }
        }
    }

    /**
     * On any failure all four Puffish handles are nulled, so isPuffishSkillUnlocked returns false
     * and ranks come from command tags. The candidate categories are tried in order and the first
     * that resolves is kept.
     */
    private static void initializePuffishSkillsReflection(Class<?> identifierClass) {
        try {
            Class<?> skillsApiClass = Class.forName("net.puffish.skillsmod.api.SkillsAPI");
            Class<?> categoryClass = Class.forName("net.puffish.skillsmod.api.Category");
            Class<?> skillClass = Class.forName("net.puffish.skillsmod.api.Skill");
            Class<?> serverPlayerClass = Class.forName("net.minecraft.class_3222");
            PUFFISH_GET_CATEGORY = skillsApiClass.getMethod("getCategory", identifierClass);
            PUFFISH_CATEGORY_GET_SKILL = categoryClass.getMethod("getSkill", String.class);
            PUFFISH_SKILL_GET_STATE = skillClass.getMethod("getState", serverPlayerClass);
            PUFFISH_CATEGORY_COMPANION = findPuffishCategory(identifierClass, new String[][]{
                    {MOD_ID, "companion"}, {"minecraft", "companion"}, {"puffish_skills", "companion"}});
            if (PUFFISH_CATEGORY_COMPANION != null) {
                System.out.println("[" + MOD_NAME + "] Puffish Skills category resolved: " + puffishCategoryIdResolved);
            } else {
                System.out.println("[" + MOD_NAME + "] Puffish Skills category not resolved during init; command-tag fallback remains available.");
            }
        } catch (Throwable t) {
            PUFFISH_GET_CATEGORY = null;
            PUFFISH_CATEGORY_GET_SKILL = null;
            PUFFISH_SKILL_GET_STATE = null;
            PUFFISH_CATEGORY_COMPANION = null;
            System.out.println("[" + MOD_NAME + "] Puffish Skills API unavailable; command-tag fallback remains available.");
        }
    }

    /**
     * Each candidate is turned into an identifier with the two-string static factory and queried.
     * Failures are skipped per candidate, and the winning id is stored for logging.
     */
    private static Object findPuffishCategory(Class<?> identifierClass, String[][] namespacePathPairs) {
        if (PUFFISH_GET_CATEGORY == null) return null;
        for (String[] candidate : namespacePathPairs) {
            try {
                Method create = identifierClass.getMethod("method_60655", String.class, String.class);
                Object id = create.invoke(null, candidate[0], candidate[1]);
                Object optional = PUFFISH_GET_CATEGORY.invoke(null, id);
                Object category = optionalGet(optional);
                if (category != null) {
                    puffishCategoryIdResolved = candidate[0] + ":" + candidate[1];
                    return category;
                }
            } catch (Throwable ignored) { }
        }
        return null;
    }

    /**
     * Unwraps any object with isPresent and get methods, returning null when it is empty, not a
     * Boolean-reporting optional, or failing.
     */
    private static Object optionalGet(Object optional) {
        if (optional == null) return null;
        try {
            Object present = optional.getClass().getMethod("isPresent").invoke(optional);
            if (!(present instanceof Boolean) || !((Boolean) present)) return null;
            return optional.getClass().getMethod("get").invoke(optional);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Looks up the speed attribute, the attribute instance getter, the modifier add and remove
     * methods, the modifier constructor, its operation constant and a fixed modifier id. On
     * failure the warning flag is set and applyAdrenalineSpeed finds a null handle and does
     * nothing.
     */
    private static void initializeAdrenalineAttributeReflection(Class<?> livingClass, Class<?> holderClass, Class<?> identifierClass) {
        try {
            Class<?> entityAttributesClass = Class.forName("net.minecraft.class_5134");
            Class<?> attributeInstanceClass = Class.forName("net.minecraft.class_1324");
            Class<?> modifierClass = Class.forName("net.minecraft.class_1322");
            Class<?> operationClass = Class.forName("net.minecraft.class_1322$class_1323");
            GENERIC_MOVEMENT_SPEED_ATTRIBUTE = entityAttributesClass.getField("field_23719").get(null);
            LIVING_GET_ATTRIBUTE_INSTANCE = livingClass.getMethod("method_5996", holderClass);
            LIVING_GET_ATTRIBUTE_INSTANCE.setAccessible(true);
            ATTRIBUTE_REMOVE_MODIFIER_BY_ID = attributeInstanceClass.getMethod("method_6200", identifierClass);
            ATTRIBUTE_REMOVE_MODIFIER_BY_ID.setAccessible(true);
            ATTRIBUTE_ADD_TEMPORARY_MODIFIER = attributeInstanceClass.getMethod("method_26835", modifierClass);
            ATTRIBUTE_ADD_TEMPORARY_MODIFIER.setAccessible(true);
            ATTRIBUTE_MODIFIER_CONSTRUCTOR = modifierClass.getDeclaredConstructor(identifierClass, double.class, operationClass);
            ATTRIBUTE_MODIFIER_CONSTRUCTOR.setAccessible(true);
            ADD_MULTIPLIED_TOTAL_OPERATION = operationClass.getField("field_6331").get(null);
            Method identifierCreate = identifierClass.getMethod("method_60655", String.class, String.class);
            // Removal and addition both use this same id, so each player carries at most one
            // modifier placed by this class.
            ADRENALINE_MODIFIER_ID = identifierCreate.invoke(null, MOD_ID, "adrenaline_rush_speed");
        } catch (Throwable t) {
            adrenalineAttributeWarningPrinted = true;
            System.err.println("[" + MOD_NAME + "] Adrenaline Rush speed attribute unavailable; other skills still work: " + t.getClass().getSimpleName());
        }
    }

    /**
     * Acts only when the wanted multiplier differs from the one applied by at least 0.0001. It
     * removes the modifier by id and, for a positive value, adds a new one using the
     * multiplied-total operation. Example: going from level 2 at 0.2 to level 0 only removes the
     * modifier.
     */
    private static void applyAdrenalineSpeed(Object player, ResonanceState state, double extraMultiplier) {
        double next = Math.max(0.0D, extraMultiplier);
        if (Math.abs(state.appliedAdrenalineMultiplier - next) < 0.0001D) return;
        if (LIVING_GET_ATTRIBUTE_INSTANCE == null || ATTRIBUTE_REMOVE_MODIFIER_BY_ID == null
                || ATTRIBUTE_ADD_TEMPORARY_MODIFIER == null || ATTRIBUTE_MODIFIER_CONSTRUCTOR == null
                || GENERIC_MOVEMENT_SPEED_ATTRIBUTE == null || ADD_MULTIPLIED_TOTAL_OPERATION == null
                || ADRENALINE_MODIFIER_ID == null) {
            state.appliedAdrenalineMultiplier = 0.0D;
            return;
        }
        try {
            Object instance = LIVING_GET_ATTRIBUTE_INSTANCE.invoke(player, GENERIC_MOVEMENT_SPEED_ATTRIBUTE);
            // Without an attribute instance the applied value is left unchanged, so the next tick
            // tries again.
            if (instance == null) return;
            ATTRIBUTE_REMOVE_MODIFIER_BY_ID.invoke(instance, ADRENALINE_MODIFIER_ID);
            if (next > 0.0D) {
                Object modifier = ATTRIBUTE_MODIFIER_CONSTRUCTOR.newInstance(ADRENALINE_MODIFIER_ID, next, ADD_MULTIPLIED_TOTAL_OPERATION);
                ATTRIBUTE_ADD_TEMPORARY_MODIFIER.invoke(instance, modifier);
            }
            state.appliedAdrenalineMultiplier = next;
        } catch (Throwable t) {
            if (!adrenalineAttributeWarningPrinted) {
                adrenalineAttributeWarningPrinted = true;
                System.err.println("[" + MOD_NAME + "] Failed to apply Adrenaline Rush speed once: " + t.getClass().getSimpleName());
            }
            // Resetting the applied value to 0 means the next tick that wants a positive
            // multiplier tries once more.
            state.appliedAdrenalineMultiplier = 0.0D;
        }
    }

    /**
     * Reflective failures read as 0 health or 0 absorption. Setters swallow errors; health is
     * floored at 0 and both values are narrowed to float.
     */
    private static double getHealth(Object player) {
        try { return ((Number) LIVING_GET_HEALTH.invoke(player)).doubleValue(); } catch (Throwable t) { return 0.0D; }
    }

    private static void setHealth(Object player, double health) {
        try { LIVING_SET_HEALTH.invoke(player, (float) Math.max(0.0D, health)); } catch (Throwable ignored) { }
    }

    private static double getAbsorption(Object player) {
        try { return ((Number) LIVING_GET_ABSORPTION.invoke(player)).doubleValue(); } catch (Throwable t) { return 0.0D; }
    }

    private static void setAbsorption(Object player, double value) {
        try { LIVING_SET_ABSORPTION.invoke(player, (float) value); } catch (Throwable ignored) { }
    }

    /**
     * Builds a plain-text status line, colors it by fountain level and sends it as an action-bar
     * message with the boolean set to true; any failure is ignored.
     */
    private static void sendHud(Object player, ResonanceState state, CompanionResonanceConfig config) {
        if (SEND_ACTION_BAR == null || TEXT_LITERAL == null) return;
        try {
            String message = buildHudMessage(state, config);
            Object text = TEXT_LITERAL.invoke(null, message);
            text = applyHudColor(text, state.level);
            SEND_ACTION_BAR.invoke(player, text, true);
        } catch (Throwable ignored) { }
    }

    private static String buildHudMessage(ResonanceState state, CompanionResonanceConfig config) {
        // Example output: level 2, a target near, a half-full tank and an empty pulse tank give
        // Resonance Lv.2 with A[■], R[■■■□□□] and G[□□□□□□].
        final int length = 6;
        String linkMarker = state.nearTarget ? "[■]" : "[□]";
        String resonance = progressBar(state.resonanceTicks / Math.max(1.0D, config.fountain_tank_max_ticks), length);
        String guardian = progressBar(state.level > 0 ? (state.absorptionTankTicks / Math.max(1.0D, config.fountain_absorption_tank_max_ticks)) : 0.0D, length);
        return "Resonance Lv." + state.level + "   A" + linkMarker + "  R" + resonance + "  G" + guardian;
    }

    /**
     * The ratio is clamped to 0..1 and floored into filled cells. The tiny nudge keeps a value
     * like 0.4999999 from losing a cell to rounding, and a ratio of 1 always fills the bar.
     * Example: 0.5 with length 6 fills 3 cells.
     */
    private static String progressBar(double ratio, int length) {
        double clamped = clamp(ratio, 0.0D, 1.0D);
        int filled = (int) Math.floor(clamped * length + 0.000001D);
        if (clamped >= 1.0D) filled = length;
        StringBuilder builder = new StringBuilder(length + 2);
        builder.append('[');
        for (int i = 0; i < length; i++) builder.append(i < filled ? '■' : '□');
        builder.append(']');
        return builder.toString();
    }

    /**
     * First tries an RGB style built from hudColor. If that path is unavailable or fails, it
     * applies a single formatting constant through a reflectively built one-element array;
     * otherwise the text comes back unchanged.
     */
    private static Object applyHudColor(Object text, int level) {
        int color = hudColor(level);
        try {
            if (MUTABLE_TEXT_SET_STYLE != null && STYLE_EMPTY != null && STYLE_WITH_COLOR != null && TEXT_COLOR_FROM_RGB != null) {
                Object textColor = TEXT_COLOR_FROM_RGB.invoke(null, color);
                Object style = STYLE_WITH_COLOR.invoke(STYLE_EMPTY, textColor);
                return MUTABLE_TEXT_SET_STYLE.invoke(text, style);
            }
        } catch (Throwable ignored) { }
        Object format = hudFormatForLevel(level);
        try {
            if (TEXT_FORMATTED == null || format == null) return text;
            Object formatArray = Array.newInstance(format.getClass(), 1);
            Array.set(formatArray, 0, format);
            return TEXT_FORMATTED.invoke(text, formatArray);
        } catch (Throwable t) {
            return text;
        }
    }

    /**
     * Red stays 255 while green and blue fall with the level. Example: level 0 gives 0xFFFFFF and
     * level 3 gives green 215 and blue 0, 0xFFD700.
     */
    private static int hudColor(int level) {
        int clamped = stateLevelClamp(level);
        int r = 255;
        int g = (int) Math.round(255.0D - (40.0D * clamped / 3.0D));
        int b = (int) Math.round(255.0D - (255.0D * clamped / 3.0D));
        return (r << 16) | (g << 8) | b;
    }

    private static int stateLevelClamp(int level) { return level < 0 ? 0 : (Math.min(level, 3)); }

    /**
     * Level 2 and above prefer gold, level 1 yellow; anything else, or a missing preferred
     * constant, falls back to white, which may itself be null.
     */
    private static Object hudFormatForLevel(int level) {
        if (level >= 2 && FORMAT_GOLD != null) return FORMAT_GOLD;
        if (level == 1 && FORMAT_YELLOW != null) return FORMAT_YELLOW;
        return FORMAT_WHITE;
    }

    private static Object getWorldOrNull(Object entity) {
        if (ENTITY_GET_WORLD == null) return null;
        try { return ENTITY_GET_WORLD.invoke(entity); } catch (Throwable t) { return null; }
    }

    /**
     * Any of three tick getters on the server's class is used; a missing getter or a non-numeric
     * result falls back to the millisecond-based count.
     */
    private static long getServerTickCount(Object server) throws Exception {
        Method getTicks = findOptionalNoArgMethod(server.getClass(), "method_3780", "getTicks", "getTickCount");
        if (getTicks == null) return System.currentTimeMillis() / 50L;
        Object value = getTicks.invoke(server);
        return value instanceof Number ? ((Number) value).longValue() : System.currentTimeMillis() / 50L;
    }

    /**
     * Uses the string of the player's name text when both getters resolve; otherwise the player
     * object's own string form.
     */
    private static String playerName(Object player) {
        try {
            Method getName = findOptionalNoArgMethod(player.getClass(), "method_5477", "getName");
            if (getName != null) {
                Object name = getName.invoke(player);
                Method getString = findOptionalNoArgMethod(name.getClass(), "method_10851", "getString");
                if (getString != null) return String.valueOf(getString.invoke(name));
            }
        } catch (Throwable ignored) { }
        return String.valueOf(player);
    }

    /**
     * Named candidates come first; otherwise any static method taking one String and returning a
     * text type is used, whichever comes first in declaration order.
     */
    private static Method findStaticTextLiteral(Class<?> textClass) throws NoSuchMethodException {
        for (String named : new String[]{"method_43470", "literal"}) {
            for (Method method : textClass.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) || !method.getName().equals(named)) continue;
                if (method.getParameterCount() != 1 || method.getParameterTypes()[0] != String.class) continue;
                if (!textClass.isAssignableFrom(method.getReturnType())) continue;
                method.setAccessible(true);
                return method;
            }
        }
        for (Method method : textClass.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) continue;
            if (method.getParameterTypes()[0] != String.class) continue;
            if (!textClass.isAssignableFrom(method.getReturnType())) continue;
            method.setAccessible(true);
            return method;
        }
        throw new NoSuchMethodException("Text.literal(String)");
    }

    /**
     * Finds the gold, yellow and white constants, then searches the class hierarchy of a sample
     * text for a one-argument method that takes an array of the formatting type and returns a
     * text. Failure leaves TEXT_FORMATTED null.
     */
    private static void initializeFormatting(Class<?> textClass) {
        try {
            Class<?> formattingClass = Class.forName("net.minecraft.class_124");
            FORMAT_GOLD = findFormattingByCode(formattingClass, "§6");
            FORMAT_YELLOW = findFormattingByCode(formattingClass, "§e");
            FORMAT_WHITE = findFormattingByCode(formattingClass, "§f");
            Object template = TEXT_LITERAL.invoke(null, "probe");
            for (Class<?> type = template.getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getParameterCount() != 1) continue;
                    Class<?> parameter = method.getParameterTypes()[0];
                    if (!parameter.isArray()) continue;
                    if ((parameter.getComponentType().isAssignableFrom(formattingClass) || formattingClass.isAssignableFrom(parameter.getComponentType()))
                            && textClass.isAssignableFrom(method.getReturnType())) {
                        method.setAccessible(true);
                        TEXT_FORMATTED = method;
                        return;
                    }
                }
            }
        } catch (Throwable ignored) { TEXT_FORMATTED = null; }
    }

    /**
     * Resolves a static int-to-color factory, a static style constant, a style-with-color method
     * and the text's set-style method. An exception nulls all four, and lookups that just find
     * nothing return null, so applyHudColor checks all four before using the RGB path.
     */
    private static void initializeRgbTextColor(Class<?> textClass) {
        try {
            Class<?> styleClass = Class.forName("net.minecraft.class_2583");
            Class<?> textColorClass = Class.forName("net.minecraft.class_5251");
            TEXT_COLOR_FROM_RGB = findStaticOneIntReturning(textColorClass, textColorClass);
            STYLE_EMPTY = findStaticFieldOfType(styleClass, styleClass);
            STYLE_WITH_COLOR = findOneArgReturning(styleClass, textColorClass, styleClass);
            Object template = TEXT_LITERAL.invoke(null, "probe");
            MUTABLE_TEXT_SET_STYLE = findOneArgReturning(template.getClass(), styleClass, textClass);
        } catch (Throwable ignored) {
            MUTABLE_TEXT_SET_STYLE = null;
            STYLE_WITH_COLOR = null;
            TEXT_COLOR_FROM_RGB = null;
            STYLE_EMPTY = null;
        }
    }

    /**
     * Takes the first static method with one int parameter whose return type fits the base class.
     */
    private static Method findStaticOneIntReturning(Class<?> owner, Class<?> returnBase) {
        for (Method method : owner.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == int.class && returnBase.isAssignableFrom(method.getReturnType())) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Takes the first static field of a compatible type that holds a non-null value.
     */
    private static Object findStaticFieldOfType(Class<?> owner, Class<?> fieldBase) throws Exception {
        for (Field field : owner.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !fieldBase.isAssignableFrom(field.getType())) continue;
            field.setAccessible(true);
            Object value = field.get(null);
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Parameter and return types may match in either direction of assignability, and the first hit
     * wins. getDeclaredMethods guarantees no order, so with several candidates the choice is not
     * fixed.
     */
    private static Method findOneArgReturning(Class<?> owner, Class<?> argumentBase, Class<?> returnBase) {
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getParameterCount() != 1) continue;
                Class<?> parameter = method.getParameterTypes()[0];
                if ((parameter.isAssignableFrom(argumentBase) || argumentBase.isAssignableFrom(parameter))
                        && (returnBase.isAssignableFrom(method.getReturnType()) || method.getReturnType().isAssignableFrom(returnBase))) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Enum constants are checked first, then static fields of the same type, each compared by
     * string form with the needle.
     */
    private static Object findFormattingByCode(Class<?> formattingClass, String needle) throws Exception {
        if (formattingClass.isEnum()) {
            Object[] values = formattingClass.getEnumConstants();
            if (values != null) {
                for (Object value : values) if (needle.equals(String.valueOf(value))) return value;
            }
        }
        for (Field field : formattingClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !formattingClass.isAssignableFrom(field.getType())) continue;
            field.setAccessible(true);
            Object value = field.get(null);
            if (needle.equals(String.valueOf(value))) return value;
        }
        return null;
    }

    @SuppressWarnings("unused")
    private static Method findSendActionBarMethod(Class<?> playerClass, Class<?> textClass) {
        for (Class<?> type = playerClass; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getParameterCount() != 2) continue;
                Class<?>[] parameters = method.getParameterTypes();
                if ((parameters[0].isAssignableFrom(textClass) || textClass.isAssignableFrom(parameters[0]))
                        && (parameters[1] == boolean.class || parameters[1] == Boolean.class)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Throws NoSuchMethodException naming the class and every candidate when no name resolves.
     */
    private static Method findNoArgMethod(Class<?> type, String... names) throws NoSuchMethodException {
        Method method = findOptionalNoArgMethod(type, names);
        if (method != null) return method;
        throw new NoSuchMethodException(type.getName() + " " + String.join("/", names));
    }

    /**
     * Walks declared methods up the superclass chain, then falls back to public lookup, which also
     * finds interface methods and throws when the name is absent.
     */
    private static Method requireNoArgMethod(Class<?> type, String name) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try { Method method = current.getDeclaredMethod(name); method.setAccessible(true); return method; }
            catch (NoSuchMethodException ignored) { current = current.getSuperclass(); }
        }
        Method method = type.getMethod(name); method.setAccessible(true); return method;
    }

    /**
     * The first parameter may match in either direction of assignability; the second must match
     * after boxing, so boolean and Boolean are equal. Falls back to an exact public lookup, which
     * throws if absent.
     */
    private static Method requireTwoArgMethod(Class<?> type, String name, Class<?> firstType, Class<?> secondType) throws NoSuchMethodException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 2) continue;
                Class<?>[] parameters = method.getParameterTypes();
                if ((parameters[0].isAssignableFrom(firstType) || firstType.isAssignableFrom(parameters[0]))
                        && wrap(parameters[1]) == wrap(secondType)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        Method method = type.getMethod(name, firstType, secondType);
        method.setAccessible(true);
        return method;
    }

    /**
     * For each name in turn, searches the superclass chain and then public methods; returns null
     * when nothing matches.
     */
    private static Method findOptionalNoArgMethod(Class<?> type, String... names) {
        for (String name : names) {
            Class<?> current = type;
            while (current != null) {
                try { Method method = current.getDeclaredMethod(name); method.setAccessible(true); return method; }
                catch (NoSuchMethodException ignored) { current = current.getSuperclass(); }
            }
            try { Method method = type.getMethod(name); method.setAccessible(true); return method; }
            catch (Throwable ignored) { }
        }
        return null;
    }

    /**
     * Parameters are compared after boxing in both directions, so a float setter matches a Float
     * request. Declared methods up the superclass chain are searched, and interfaces are not.
     */
    private static Method findOptionalOneArgMethod(Class<?> type, Class<?> parameterType, String... names) {
        for (String name : names) {
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                for (Method method : current.getDeclaredMethods()) {
                    if (!method.getName().equals(name) || method.getParameterCount() != 1) continue;
                    Class<?> actual = method.getParameterTypes()[0];
                    if ((wrap(actual).isAssignableFrom(wrap(parameterType)) || wrap(parameterType).isAssignableFrom(wrap(actual)))) {
                        method.setAccessible(true);
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Maps each primitive type to its wrapper; reference types, and void, come back unchanged.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        return type;
    }

    /**
     * A NaN value makes both comparisons false and is returned unchanged.
     */
    private static double clamp(double value, double min, double max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * Locale.ROOT keeps the decimal point a dot whatever the server's locale.
     */
    private static String oneDecimal(double value) { return String.format(Locale.ROOT, "%.1f", value); }

    /**
     * Mutable per-player record shared by the tick and damage handlers. The constructor starts
     * every tick marker at the first tick seen, so elapsed time, grace periods and throttles count
     * from creation.
     */
    private static final class ResonanceState {
        boolean nearTarget;
        long lastTick;
        long lastScanTick;
        long nextHudTick;
        /**
         * Fountain tank fill, in ticks; level is the fountain level derived from it and capped by
         * rank.
         */
        double resonanceTicks;
        /**
         * Progress toward the next fountain absorption pulse.
         */
        double absorptionTankTicks;
        int absorptionPulseCounter;
        int level;
        double adrenalineTicks;
        int adrenalineTankLevel;
        double appliedAdrenalineMultiplier;
        int guardianRank;
        double guardianChargeTicks;
        /**
         * The three absorption layers. Their sum is what syncAbsorptionDisplay writes to the
         * entity, and damage drains them in this order: guardian, fountain, vanilla.
         */
        double guardianShield;
        double fountainShield;
        double vanillaAbsorption;
        /**
         * The last absorption value written or adopted, which reconcileExternalAbsorption compares
         * against.
         */
        double lastSyncedAbsorption;
        boolean absorptionDisplayInitialized;
        long guardianShieldExpireTick;
        int guardianTriggerCounter;
        long guardianLastNearTick;
        int kindledRank;
        double kindledChargeTicks;
        long kindledBurstUntilTick;
        int kindledTriggerCounter;
        long kindledLastNearTick;
        long nextKindledParticleTick;
        int widenedBondRank;
        double effectiveAuraRadius;
        /**
         * Pre-hit snapshot. It is valid only while damageSnapshotValid is true, and the first
         * handler that consumes it clears the flag.
         */
        double healthBeforeDamage;
        double absorptionBeforeDamage;
        double guardianBeforeDamage;
        double fountainBeforeDamage;
        double vanillaBeforeDamage;
        boolean damageSnapshotValid;
        ResonanceState(long initialTick) {
            this.lastTick = initialTick;
            this.lastScanTick = initialTick;
            this.nextHudTick = initialTick;
            this.guardianLastNearTick = initialTick;
            this.kindledLastNearTick = initialTick;
            this.nextKindledParticleTick = initialTick;
        }
    }
}
