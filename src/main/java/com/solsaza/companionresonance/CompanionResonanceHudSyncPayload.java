/*
 * Carries a snapshot of HUD state for the fountain, adrenaline, guardian and kindled features from
 * server to client as one network payload. Instances come from two constructors: the public one
 * takes values and the private one reads a buffer. Both pass every rank and level through
 * clampLevel, every progress value through clamp01 and every color through opaque, so any instance
 * holds normalized values whatever its source. write emits fields in exactly the order the buffer
 * constructor reads them, and CODEC ties the two together, so adding, removing or reordering a
 * field means changing both in step.
 */
package com.solsaza.companionresonance;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class CompanionResonanceHudSyncPayload implements class_8710 {
    /**
     * Payload type key built from the namespace and path strings; the networking class registers
     * CODEC under this key and the client receiver listens on it, so both sides depend on it
     * staying the same.
     */
    public static final class_8710.class_9154<CompanionResonanceHudSyncPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("companion_resonance", "hud_sync"));
    /**
     * Serializes through the private write method and deserializes through the private buffer
     * constructor, so this codec is the only way outside code turns bytes into an instance.
     */
    public static final class_9139<class_2540, CompanionResonanceHudSyncPayload> CODEC = class_8710.method_56484((payload, buf) -> payload.write(buf), buf -> new CompanionResonanceHudSyncPayload(buf));

    public final boolean fountainUnlocked;
    public final int fountainRank;
    public final int fountainLevel;
    public final boolean fountainActive;
    /**
     * Progress values are clamped as doubles and then narrowed, so they are held and sent as
     * floats in the range 0.0 to 1.0.
     */
    public final float fountainProgress;
    public final float goldProgress;
    /**
     * Unlike ranks, levels and progress values, absorptionPulse and both trigger counters are
     * stored and sent without any range check.
     */
    public final int absorptionPulse;
    public final int adrenalineRank;
    public final int adrenalineTankLevel;
    public final boolean adrenalineActive;
    public final float adrenalineProgress;
    public final int guardianRank;
    public final boolean guardianActive;
    public final float guardianProgress;
    public final boolean guardianReady;
    public final int guardianTriggerCounter;
    public final int kindledRank;
    public final boolean kindledActive;
    public final float kindledProgress;
    public final boolean kindledReady;
    public final boolean kindledBurstActive;
    public final int kindledTriggerCounter;
    public final int fountainColorArgb;
    public final int adrenalineColorArgb;
    public final int guardianColorArgb;
    public final int kindledColorArgb;

    /**
     * Accepts progress values as doubles and narrows them to float only after clamping; for
     * example fountainRank 7 is stored as 3, guardianProgress 1.4 as 1.0f, and a color of
     * 0x00112233 as 0xFF112233.
     */
    public CompanionResonanceHudSyncPayload(boolean fountainUnlocked, int fountainRank, int fountainLevel, boolean fountainActive, double fountainProgress, double goldProgress, int absorptionPulse, int adrenalineRank, int adrenalineTankLevel, boolean adrenalineActive, double adrenalineProgress, int guardianRank, boolean guardianActive, double guardianProgress, boolean guardianReady, int guardianTriggerCounter, int kindledRank, boolean kindledActive, double kindledProgress, boolean kindledReady, boolean kindledBurstActive, int kindledTriggerCounter, int fountainColorArgb, int adrenalineColorArgb, int guardianColorArgb, int kindledColorArgb) {
        this.fountainUnlocked = fountainUnlocked;
        this.fountainRank = clampLevel(fountainRank);
        this.fountainLevel = clampLevel(fountainLevel);
        this.fountainActive = fountainActive;
        this.fountainProgress = (float) clamp01(fountainProgress);
        this.goldProgress = (float) clamp01(goldProgress);
        this.absorptionPulse = absorptionPulse;
        this.adrenalineRank = clampLevel(adrenalineRank);
        this.adrenalineTankLevel = clampLevel(adrenalineTankLevel);
        this.adrenalineActive = adrenalineActive;
        this.adrenalineProgress = (float) clamp01(adrenalineProgress);
        this.guardianRank = clampLevel(guardianRank);
        this.guardianActive = guardianActive;
        this.guardianProgress = (float) clamp01(guardianProgress);
        this.guardianReady = guardianReady;
        this.guardianTriggerCounter = guardianTriggerCounter;
        this.kindledRank = clampLevel(kindledRank);
        this.kindledActive = kindledActive;
        this.kindledProgress = (float) clamp01(kindledProgress);
        this.kindledReady = kindledReady;
        this.kindledBurstActive = kindledBurstActive;
        this.kindledTriggerCounter = kindledTriggerCounter;
        this.fountainColorArgb = opaque(fountainColorArgb);
        this.adrenalineColorArgb = opaque(adrenalineColorArgb);
        this.guardianColorArgb = opaque(guardianColorArgb);
        this.kindledColorArgb = opaque(kindledColorArgb);
    }

    /**
     * Reads fields in the same order write emits them. Ranks and levels come back through
     * readByte, which holds them because clampLevel already kept them within 0 to 3 before
     * writing. Values are clamped again here, so a malformed buffer still yields in-range ranks,
     * progress and opaque colors.
     */
    private CompanionResonanceHudSyncPayload(class_2540 buf) {
        this.fountainUnlocked = buf.readBoolean();
        this.fountainRank = clampLevel(buf.readByte());
        this.fountainLevel = clampLevel(buf.readByte());
        this.fountainActive = buf.readBoolean();
        this.fountainProgress = (float) clamp01(buf.readFloat());
        this.goldProgress = (float) clamp01(buf.readFloat());
        this.absorptionPulse = buf.readInt();
        this.adrenalineRank = clampLevel(buf.readByte());
        this.adrenalineTankLevel = clampLevel(buf.readByte());
        this.adrenalineActive = buf.readBoolean();
        this.adrenalineProgress = (float) clamp01(buf.readFloat());
        this.guardianRank = clampLevel(buf.readByte());
        this.guardianActive = buf.readBoolean();
        this.guardianProgress = (float) clamp01(buf.readFloat());
        this.guardianReady = buf.readBoolean();
        this.guardianTriggerCounter = buf.readInt();
        this.kindledRank = clampLevel(buf.readByte());
        this.kindledActive = buf.readBoolean();
        this.kindledProgress = (float) clamp01(buf.readFloat());
        this.kindledReady = buf.readBoolean();
        this.kindledBurstActive = buf.readBoolean();
        this.kindledTriggerCounter = buf.readInt();
        this.fountainColorArgb = opaque(buf.readInt());
        this.adrenalineColorArgb = opaque(buf.readInt());
        this.guardianColorArgb = opaque(buf.readInt());
        this.kindledColorArgb = opaque(buf.readInt());
    }

    /**
     * The sequence of calls here is the wire format: each must stay paired with the read at the
     * same position in the buffer constructor, or every later field is decoded from the wrong
     * bytes.
     */
    private void write(class_2540 buf) {
        buf.method_52964(this.fountainUnlocked);
        buf.method_52997(this.fountainRank);
        buf.method_52997(this.fountainLevel);
        buf.method_52964(this.fountainActive);
        buf.method_52941(this.fountainProgress);
        buf.method_52941(this.goldProgress);
        buf.method_53002(this.absorptionPulse);
        buf.method_52997(this.adrenalineRank);
        buf.method_52997(this.adrenalineTankLevel);
        buf.method_52964(this.adrenalineActive);
        buf.method_52941(this.adrenalineProgress);
        buf.method_52997(this.guardianRank);
        buf.method_52964(this.guardianActive);
        buf.method_52941(this.guardianProgress);
        buf.method_52964(this.guardianReady);
        buf.method_53002(this.guardianTriggerCounter);
        buf.method_52997(this.kindledRank);
        buf.method_52964(this.kindledActive);
        buf.method_52941(this.kindledProgress);
        buf.method_52964(this.kindledReady);
        buf.method_52964(this.kindledBurstActive);
        buf.method_53002(this.kindledTriggerCounter);
        buf.method_53002(this.fountainColorArgb);
        buf.method_53002(this.adrenalineColorArgb);
        buf.method_53002(this.guardianColorArgb);
        buf.method_53002(this.kindledColorArgb);
    }

    /**
     * Returns ID so the networking layer can match an outgoing payload to the codec registered
     * under that key.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    // Forces the alpha channel to fully opaque.
    private static int opaque(int argb) {
        // OR-ing sets the top byte to 0xFF and leaves the RGB bytes alone, so 0x0033AA55 becomes
        // 0xFF33AA55 and an already opaque color is returned unchanged.
        return argb | 0xFF000000;
    }

    /**
     * Limits ranks and levels to 0 through 3: -1 becomes 0, 5 becomes 3, and 2 stays 2.
     */
    private static int clampLevel(int level) {
        if (level < 0) {
            return 0;
        }
        if (level > 3) {
            return 3;
        }
        return level;
    }

    /**
     * Limits progress values to 0.0 through 1.0, so -0.2 becomes 0.0 and 1.5 becomes 1.0; NaN
     * fails both comparisons and is returned unchanged.
     */
    private static double clamp01(double value) {
        if (value < 0.0) {
            return 0.0;
        }
        if (value > 1.0) {
            return 1.0;
        }
        return value;
    }
}
