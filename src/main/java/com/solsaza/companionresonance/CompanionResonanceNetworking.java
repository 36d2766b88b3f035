/*
 * Wires the HUD sync payload into Fabric networking on both sides and sends it from the server.
 * registerCommon registers the payload type for server-to-client play traffic.
 * registerClientReceiver builds on that to hand each received payload to the client HUD, and
 * sendHudSync builds and sends a payload to one player. Static flags record what succeeded, so
 * repeated calls do nothing, and separate flags make each kind of failure print only once; every
 * failure is caught and logged rather than thrown, so HUD sync is skipped without stopping
 * gameplay.
 */
package com.solsaza.companionresonance;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;

public final class CompanionResonanceNetworking {
    /**
     * Set only after registration succeeds; a failed attempt leaves it false, so the next call to
     * registerCommon tries again.
     */
    private static boolean commonRegistered = false;
    private static boolean clientRegistered = false;
    /**
     * The three failure-logged flags stay true once set, so a retry that fails again prints
     * nothing more.
     */
    private static boolean commonFailedLogged = false;
    private static boolean clientFailedLogged = false;
    private static boolean sendFailedLogged = false;

    private CompanionResonanceNetworking() {
    }

    public static void registerCommon() {
        // This guard lets both common and client setup call the method; after one success, later
        // calls return at once.
        if (commonRegistered) {
            return;
        }
        try {
            PayloadTypeRegistry.playS2C().register(CompanionResonanceHudSyncPayload.ID, CompanionResonanceHudSyncPayload.CODEC);
            commonRegistered = true;
        } catch (Throwable error) {
            if (!commonFailedLogged) {
                commonFailedLogged = true;
                System.out.println("[Marlow's Companion Resonance] HUD S2C sync unavailable; gameplay still runs: " + error.getClass().getSimpleName());
            }
        }
    }

    public static void registerClientReceiver() {
        // The payload type has to be registered before a receiver can listen for it; if that
        // registration failed, commonRegistered stays false and the method returns without adding
        // a receiver.
        registerCommon();
        if (clientRegistered || !commonRegistered) {
            return;
        }
        try {
            // Copies all 26 payload fields into publishServerState in declaration order and
            // ignores the context argument.
            ClientPlayNetworking.registerGlobalReceiver(CompanionResonanceHudSyncPayload.ID, (payload, context) -> CompanionResonanceClientHud.publishServerState(
                payload.fountainUnlocked,
                payload.fountainRank,
                payload.fountainLevel,
                payload.fountainActive,
                payload.fountainProgress,
                payload.goldProgress,
                payload.absorptionPulse,
                payload.adrenalineRank,
                payload.adrenalineTankLevel,
                payload.adrenalineActive,
                payload.adrenalineProgress,
                payload.guardianRank,
                payload.guardianActive,
                payload.guardianProgress,
                payload.guardianReady,
                payload.guardianTriggerCounter,
                payload.kindledRank,
                payload.kindledActive,
                payload.kindledProgress,
                payload.kindledReady,
                payload.kindledBurstActive,
                payload.kindledTriggerCounter,
                payload.fountainColorArgb,
                payload.adrenalineColorArgb,
                payload.guardianColorArgb,
                payload.kindledColorArgb
            ));
            clientRegistered = true;
            System.out.println("[Marlow's Companion Resonance] Client HUD S2C receiver registered.");
        } catch (Throwable error) {
            if (!clientFailedLogged) {
                clientFailedLogged = true;
                System.out.println("[Marlow's Companion Resonance] Client HUD S2C receiver unavailable: " + error.getClass().getSimpleName());
            }
        }
    }

    /**
     * Takes the player as Object and casts it inside the try, so a non-player argument raises a
     * ClassCastException that is caught and logged once instead of reaching the caller.
     */
    public static void sendHudSync(Object player,
                                   boolean fountainUnlocked,
                                   int fountainRank,
                                   int fountainLevel,
                                   boolean fountainActive,
                                   double fountainProgress,
                                   double goldProgress,
                                   int absorptionPulse,
                                   int adrenalineRank,
                                   int adrenalineTankLevel,
                                   boolean adrenalineActive,
                                   double adrenalineProgress,
                                   int guardianRank,
                                   boolean guardianActive,
                                   double guardianProgress,
                                   boolean guardianReady,
                                   int guardianTriggerCounter,
                                   int kindledRank,
                                   boolean kindledActive,
                                   double kindledProgress,
                                   boolean kindledReady,
                                   boolean kindledBurstActive,
                                   int kindledTriggerCounter,
                                   int fountainColorArgb,
                                   int adrenalineColorArgb,
                                   int guardianColorArgb,
                                   int kindledColorArgb) {
        // Without a registered payload type there is no codec to encode with, so the call returns
        // silently.
        if (!commonRegistered) {
            return;
        }
        try {
            class_3222 serverPlayer = (class_3222) player;
            // Skips clients that have not declared they can receive this payload type, such as
            // ones without the client receiver, instead of sending to them.
            if (!ServerPlayNetworking.canSend(serverPlayer, CompanionResonanceHudSyncPayload.ID)) {
                return;
            }
            // Values pass through the payload constructor, so ranks are clamped to 0 through 3,
            // progress to 0.0 through 1.0 and colors made opaque before serialization.
            ServerPlayNetworking.send(serverPlayer, new CompanionResonanceHudSyncPayload(
                fountainUnlocked,
                fountainRank,
                fountainLevel,
                fountainActive,
                fountainProgress,
                goldProgress,
                absorptionPulse,
                adrenalineRank,
                adrenalineTankLevel,
                adrenalineActive,
                adrenalineProgress,
                guardianRank,
                guardianActive,
                guardianProgress,
                guardianReady,
                guardianTriggerCounter,
                kindledRank,
                kindledActive,
                kindledProgress,
                kindledReady,
                kindledBurstActive,
                kindledTriggerCounter,
                fountainColorArgb,
                adrenalineColorArgb,
                guardianColorArgb,
                kindledColorArgb
            ));
        } catch (Throwable error) {
            // Only the first send failure is printed; later ones are swallowed, and every call
            // still makes its own send attempt.
            if (!sendFailedLogged) {
                sendFailedLogged = true;
                System.out.println("[Marlow's Companion Resonance] HUD sync send failed once: " + error.getClass().getSimpleName());
            }
        }
    }
}
