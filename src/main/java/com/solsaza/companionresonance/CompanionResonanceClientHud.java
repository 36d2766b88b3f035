/*
 * Draws up to four horizontal charge bars on the client HUD from state the server pushes in, and
 * reaches the game client only through reflection. tryRegister resolves the client, window and
 * options members, calls CompanionResonanceNetworking.registerClientReceiver, then hooks a proxy
 * listener into the HUD render callback; if any step throws, one message is printed and the HUD
 * stays off. publishServerState writes the volatile state fields and sets short pulse deadlines
 * when trigger counters change. Each frame, render reads that state, lays the visible bars out
 * left to right, and draws every pixel, labels included, through one reflected five-int fill
 * method. Reflection handles are cached in static fields and reused.
 */
package com.solsaza.companionresonance;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

/**
 * Optional client HUD for Companion Resonance.
 *
 * <p>This avoids a Loom/mappings dependency by using reflection. The Fabric API HUD
 * callback is registered only if it is present.</p>
 *
 * <p>The bars are drawn in this fixed order: FoL, AR, GR, KA, from the state
 * published by the server.</p>
 */
public final class CompanionResonanceClientHud {
    /**
     * State written by publishServerState and read by render on each frame. Each field is
     * volatile, so a read sees that field's latest write, but the fields are not updated as a
     * group, so one frame may mix values from two publishes.
     */
    private static volatile boolean fountainUnlocked = false;
    private static volatile int fountainRank = 0;
    private static volatile int fountainLevel = 0;
    private static volatile boolean fountainActive = false;
    private static volatile double fountainProgress = 0.0D;
    private static volatile double goldProgress = 0.0D;
    private static volatile int absorptionPulse = 0;

    private static volatile int adrenalineRank = 0;
    private static volatile int adrenalineTankLevel = 0;
    private static volatile boolean adrenalineActive = false;
    private static volatile double adrenalineProgress = 0.0D;

    private static volatile int guardianRank = 0;
    private static volatile boolean guardianActive = false;
    private static volatile double guardianProgress = 0.0D;
    private static volatile boolean guardianReady = false;
    private static volatile int guardianTriggerCounter = 0;

    private static volatile int kindledRank = 0;
    private static volatile boolean kindledActive = false;
    private static volatile double kindledProgress = 0.0D;
    private static volatile boolean kindledReady = false;
    private static volatile boolean kindledBurstActive = false;
    private static volatile int kindledTriggerCounter = 0;

    /**
     * Defaults with a full alpha byte. Each publish overwrites them before it sets
     * lastPublishMillis, and render draws nothing until lastPublishMillis is set, so these values
     * are never drawn.
     */
    private static volatile int fountainColorArgb = 0xFFFFD700;
    private static volatile int adrenalineColorArgb = 0xFFA020F0;
    private static volatile int guardianColorArgb = 0xFF60DCFF;
    private static volatile int kindledColorArgb = 0xFFFF8020;
    /**
     * Wall-clock deadlines: a bar flashes its frame while System.currentTimeMillis() is below its
     * deadline.
     */
    private static volatile long pulseUntilMillis = 0L;
    private static volatile long guardianTriggerPulseUntilMillis = 0L;
    private static volatile long kindledTriggerPulseUntilMillis = 0L;
    /**
     * Zero means nothing has been published yet. It blocks rendering, and it stops the first
     * publish from treating its counters as a change and flashing.
     */
    private static volatile long lastPublishMillis = 0L;

    /**
     * Plain, non-volatile flags touched only by tryRegister. registered turns true only after a
     * successful registration, so a failed attempt can be retried, while unavailableLogged limits
     * the failure message to one print.
     */
    private static boolean registered = false;
    private static boolean unavailableLogged = false;

    /**
     * Reflection handles. initializeClientReflection fills the client, window and options handles
     * once; fillMethod, drawTextMethod and textWidth fill the drawing handles lazily on first use.
     */
    private static Method DRAW_CONTEXT_FILL = null;
    private static Method DRAW_TEXT_WITH_SHADOW = null;
    private static Object TEXT_RENDERER = null;
    private static Method TEXT_RENDERER_GET_WIDTH = null;
    private static Method MC_GET_INSTANCE = null;
    private static Method MC_GET_WINDOW = null;
    private static Field MC_OPTIONS_FIELD = null;
    private static Field OPTIONS_HUD_HIDDEN_FIELD = null;
    private static Method WINDOW_GET_SCALED_WIDTH = null;
    private static Method WINDOW_GET_SCALED_HEIGHT = null;


    private CompanionResonanceClientHud() {}

    /**
     * Returns at once after a success. Because initializeClientReflection runs first, a missing
     * client class throws before the network receiver or the callback is registered.
     */
    public static void tryRegister() {
        if (registered) {
            return;
        }

        try {
            initializeClientReflection();
            CompanionResonanceNetworking.registerClientReceiver();
            Class<?> callbackClass = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback");
            Class<?> eventClass = Class.forName("net.fabricmc.fabric.api.event.Event");
            Object event = callbackClass.getField("EVENT").get(null);

            // The dynamic proxy implements the callback interface. Any call on it that has at
            // least one argument hands args[0] to render as the draw context, and returning null
            // suits a void callback.
            Object listener = Proxy.newProxyInstance(
                CompanionResonanceClientHud.class.getClassLoader(),
                new Class<?>[] { callbackClass },
                (proxy, method, args) -> {
                    if (args != null && args.length >= 1) {
                        render(args[0]);
                    }
                    return null;
                }
            );

            // Event.register takes a generic parameter that erases to Object, so the method has to
            // be looked up with Object.class.
            eventClass.getMethod("register", Object.class).invoke(event, listener);
            registered = true;
            System.out.println("[Halvard's Companion Resonance] Client multi-bar HUD registered.");
        } catch (Throwable error) {
            if (!unavailableLogged) {
                unavailableLogged = true;
                System.out.println("[Halvard's Companion Resonance] Client multi-bar HUD unavailable; gameplay still runs: " + error.getClass().getSimpleName());
            }
        }
    }

    /**
     * Takes one full snapshot per call. Ranks and levels are clamped to 0..3, progress values to
     * 0..1, and colors are forced opaque. Each trigger counter is compared with its stored value
     * before being overwritten, so any change to a counter, up or down, starts a flash.
     */
    public static void publishServerState(
        boolean fol_unlocked,
        int fol_path_rank,
        int fol_level,
        boolean fol_active,
        double fol_charge_progress,
        double fol_gold_progress,
        int absorption_pulse_counter,
        int ar_path_rank,
        int ar_tank_level,
        boolean ar_active,
        double ar_fuel_progress,
        int gr_path_rank,
        boolean gr_active,
        double gr_charge_progress,
        boolean gr_ready,
        int gr_trigger_counter,
        int ka_path_rank,
        boolean ka_active,
        double ka_charge_progress,
        boolean ka_ready,
        boolean ka_burst_active,
        int ka_trigger_counter,
        int fol_color_argb,
        int ar_color_argb,
        int gr_color_argb,
        int ka_color_argb
    ) {
        long now = System.currentTimeMillis();
        // A changed absorption counter gives the FoL bar a 220 ms flash. The lastPublishMillis
        // check skips the first publish, whose counter has nothing real to compare against.
        if (lastPublishMillis > 0L && absorption_pulse_counter != absorptionPulse) {
            pulseUntilMillis = now + 220L;
        }

        fountainUnlocked = fol_unlocked;
        fountainRank = clampLevel(fol_path_rank);
        fountainLevel = clampLevel(fol_level);
        fountainActive = fol_active;
        fountainProgress = clamp01(fol_charge_progress);
        goldProgress = clamp01(fol_gold_progress);
        absorptionPulse = absorption_pulse_counter;

        adrenalineRank = clampLevel(ar_path_rank);
        adrenalineTankLevel = clampLevel(ar_tank_level);
        adrenalineActive = ar_active;
        adrenalineProgress = clamp01(ar_fuel_progress);

        // Same pattern as the absorption pulse: the counter must be compared before
        // guardianTriggerCounter is overwritten below, and any change, up or down, starts a 350 ms
        // flash.
        if (lastPublishMillis > 0L && gr_trigger_counter != guardianTriggerCounter) {
            guardianTriggerPulseUntilMillis = now + 350L;
        }
        guardianRank = clampLevel(gr_path_rank);
        guardianActive = gr_active;
        guardianProgress = clamp01(gr_charge_progress);
        guardianReady = gr_ready;
        guardianTriggerCounter = gr_trigger_counter;

        // Same rule for the KA trigger counter, also a 350 ms flash.
        if (lastPublishMillis > 0L && ka_trigger_counter != kindledTriggerCounter) {
            kindledTriggerPulseUntilMillis = now + 350L;
        }
        kindledRank = clampLevel(ka_path_rank);
        kindledActive = ka_active;
        kindledProgress = clamp01(ka_charge_progress);
        kindledReady = ka_ready;
        kindledBurstActive = ka_burst_active;
        kindledTriggerCounter = ka_trigger_counter;

        // OR-ing in 0xFF000000 forces alpha to 255, so a plain 24-bit RGB value from the server
        // still draws opaque. For example, 0x00FF8800 becomes 0xFFFF8800, and any alpha the server
        // sent is discarded.
        fountainColorArgb = fol_color_argb | 0xFF000000;
        adrenalineColorArgb = ar_color_argb | 0xFF000000;
        guardianColorArgb = gr_color_argb | 0xFF000000;
        kindledColorArgb = ka_color_argb | 0xFF000000;
        // Written last so that the pulse checks above still saw the previous publish time.
        lastPublishMillis = now;
    }

    /**
     * The three finders throw NoSuchMethodException when nothing matches, which makes tryRegister
     * fail. The HUD-hidden lookup and the text-renderer lookup catch their own errors, so if they
     * fail only that feature is lost.
     */
    private static void initializeClientReflection() throws Exception {
        Class<?> mcClass = Class.forName("net.minecraft.class_310");
        Class<?> windowClass = Class.forName("net.minecraft.class_1041");
        MC_GET_INSTANCE = findStaticNoArgReturning(mcClass, mcClass, "method_1551", "getInstance");
        MC_GET_WINDOW = findNoArgReturning(mcClass, windowClass, "method_22683", "getWindow");
        initializeHudHiddenReflection(mcClass);
        WINDOW_GET_SCALED_WIDTH = findNoArgInt(windowClass, "method_4486", "getScaledWidth");
        WINDOW_GET_SCALED_HEIGHT = findNoArgInt(windowClass, "method_4502", "getScaledHeight");
        try {
            // If the instance getter returns null at this point, findTextRenderer throws, and the
            // catch leaves TEXT_RENDERER null.
            Object mc = MC_GET_INSTANCE.invoke(null);
            TEXT_RENDERER = findTextRenderer(mc);
        } catch (Throwable ignored) {
            TEXT_RENDERER = null;
        }
    }

    /**
     * Checks run from cheapest to costliest: config switches, the HUD-hidden option, then whether
     * any state has arrived. Every Throwable is caught, so a reflection failure skips the frame
     * and does not propagate into the render loop.
     */
    private static void render(Object drawContext) {
        try {
            CompanionResonanceConfig config = CompanionResonanceConfig.get();
            if (!config.enabled || !config.hud_enabled) {
                return;
            }
            if (isHudHidden()) {
                return;
            }
            if (lastPublishMillis <= 0L) {
                return;
            }

            // A bar needs a rank above 0, and FoL also needs unlocked. After that, each bar is
            // shown when hud_show_when_inactive is set or when it has nonzero state (level, tank,
            // progress, ready or burst).
            boolean showFountain = fountainRank > 0 && fountainUnlocked && (config.hud_show_when_inactive || fountainLevel > 0 || fountainProgress > 0.0D);
            boolean showAr = adrenalineRank > 0 && (config.hud_show_when_inactive || adrenalineTankLevel > 0 || adrenalineProgress > 0.0D);
            boolean showGr = guardianRank > 0 && (config.hud_show_when_inactive || guardianProgress > 0.0D || guardianReady);
            boolean showKa = kindledRank > 0 && (config.hud_show_when_inactive || kindledProgress > 0.0D || kindledReady || kindledBurstActive);
            if (!showFountain && !showAr && !showGr && !showKa) {
                return;
            }

            // Resolved from the draw context's runtime class on the first frame, then cached for
            // all later frames.
            Method fill = fillMethod(drawContext.getClass());
            if (fill == null) {
                return;
            }

            int screenWidth = scaledWidth();
            int screenHeight = scaledHeight();
            // Config sizes are clamped: width to 8..128, height to 2..24, gap to 1..32.
            int width = Math.max(8, Math.min(128, config.bar_hud_width_px));
            int height = Math.max(2, Math.min(24, config.bar_hud_height_px));
            int gap = Math.max(1, Math.min(32, config.bar_hud_gap_px));
            // x starts at the horizontal center and y at the bottom edge, then the offsets apply,
            // so a negative y offset moves the row up. The floor of 9 keeps the label row, drawn
            // at y - 7, at 2 or below it.
            int x = screenWidth / 2 + config.bar_hud_x_offset;
            int y = screenHeight + config.bar_hud_y_offset;
            if (x < 0) {
                x = 0;
            }
            if (y < 9) {
                y = 9;
            }

            int barCount = (showFountain ? 1 : 0) + (showAr ? 1 : 0) + (showGr ? 1 : 0) + (showKa ? 1 : 0);
            // Total row width is the bars plus the gaps between them. For example, 3 bars of 40
            // with gap 4 give 128; on a 320-wide screen with x = 360, x is pulled back to 192 so
            // the row fits.
            int totalWidth = width * barCount + gap * Math.max(0, barCount - 1);
            if (x + totalWidth > screenWidth) {
                x = Math.max(0, screenWidth - totalWidth);
            }
            // Same fit rule vertically, but never above 9, which keeps room for the labels.
            if (y + height > screenHeight) {
                y = Math.max(9, screenHeight - height);
            }

            long now = System.currentTimeMillis();
            // Colors are read once per frame so that a label and its bar use the same color even
            // if a publish lands mid-frame.
            int currentFolColor = fountainColorArgb;
            int currentArColor = adrenalineColorArgb;
            int currentGrColor = guardianColorArgb;
            int currentKaColor = kindledColorArgb;

            // drawX advances only past drawn bars, so hidden bars leave no gap, and the order
            // stays FoL, AR, GR, KA.
            int drawX = x;
            if (showFountain) {
                drawLabel(drawContext, fill, "FoL", drawX, y, width, currentFolColor);
                drawHorizontalProgressBar(drawContext, fill, drawX, y, width, height, fountainProgress, currentFolColor, fountainActive);
                // Each marker position is a threshold in ticks divided by the tank maximum, with
                // the divisor floored at 1 to avoid dividing by zero. For example, 600 / 1200 =
                // 0.5 puts the marker in the middle.
                drawThresholdMarkers(drawContext, fill, drawX, y, width, height, fountainRank, config.fountain_level2_threshold_ticks / Math.max(1.0D, config.fountain_tank_max_ticks), config.fountain_level3_threshold_ticks / Math.max(1.0D, config.fountain_tank_max_ticks));
                if (now < pulseUntilMillis) {
                    drawPulseFrame(drawContext, fill, drawX, y, width, height, withAlpha(currentFolColor, 0xCC));
                }
                drawX += width + gap;
            }

            if (showAr) {
                drawLabel(drawContext, fill, "AR", drawX, y, width, currentArColor);
                drawHorizontalProgressBar(drawContext, fill, drawX, y, width, height, adrenalineProgress, currentArColor, adrenalineActive);
                drawThresholdMarkers(drawContext, fill, drawX, y, width, height, adrenalineRank, config.adrenaline_level2_threshold_ticks / Math.max(1.0D, config.adrenaline_tank_max_ticks), config.adrenaline_level3_threshold_ticks / Math.max(1.0D, config.adrenaline_tank_max_ticks));
                drawX += width + gap;
            }

            if (showGr) {
                drawLabel(drawContext, fill, "GR", drawX, y, width, currentGrColor);
                drawHorizontalProgressBar(drawContext, fill, drawX, y, width, height, guardianProgress, currentGrColor, guardianActive);
                if (guardianReady && guardianActive) {
                    // The glow alpha cycles from 90 to 240 following sin(now / 135), a period of
                    // about 848 ms; at wave = 0 the alpha is 165. The trigger flash below is drawn
                    // afterwards with alpha 0xEE and covers the glow.
                    double wave = Math.sin(now / 135.0D);
                    int alpha = 90 + (int)Math.round(150.0D * ((wave + 1.0D) * 0.5D));
                    drawPulseFrame(drawContext, fill, drawX, y, width, height, withAlpha(currentGrColor, alpha));
                }
                if (now < guardianTriggerPulseUntilMillis) {
                    drawPulseFrame(drawContext, fill, drawX, y, width, height, withAlpha(currentGrColor, 0xEE));
                }
                drawX += width + gap;
            }

            if (showKa) {
                drawLabel(drawContext, fill, "KA", drawX, y, width, currentKaColor);
                // A burst counts as active for the fill, so the KA bar is not dimmed during a
                // burst even when kindledActive is false.
                drawHorizontalProgressBar(drawContext, fill, drawX, y, width, height, kindledProgress, currentKaColor, kindledActive || kindledBurstActive);
                if (kindledReady && kindledActive) {
                    // Same glow as GR with a faster divisor of 120, a period of about 754 ms.
                    double wave = Math.sin(now / 120.0D);
                    int alpha = 90 + (int)Math.round(150.0D * ((wave + 1.0D) * 0.5D));
                    drawPulseFrame(drawContext, fill, drawX, y, width, height, withAlpha(currentKaColor, alpha));
                }
                // A steady bright frame stays on for the whole burst, plus 350 ms after any
                // trigger-counter change.
                if (kindledBurstActive || now < kindledTriggerPulseUntilMillis) {
                    drawPulseFrame(drawContext, fill, drawX, y, width, height, withAlpha(currentKaColor, 0xEE));
                }
            }
        } catch (Throwable ignored) {
            // HUD rendering never blocks gameplay.
        }
    }

    /**
     * Centers the label over the bar with a 1-pixel offset shadow drawn first, so the colored text
     * lands on top. For "FoL" the width is 3+1+3+1+3 = 11, so on a 40-wide bar labelX = x + 14.
     */
    private static void drawLabel(Object drawContext, Method fill, String label, int x, int y, int width, int color) throws Exception {
        int labelWidth = pixelTextWidth(label);
        int labelX = x + (width - labelWidth) / 2;
        // Clamped so that a bar at the top edge does not push the label above y = 0.
        int labelY = Math.max(0, y - 7);
        drawPixelText(drawContext, fill, label, labelX + 1, labelY + 1, 0xAA000000);
        drawPixelText(drawContext, fill, label, labelX, labelY, color);
    }

    /**
     * Glyph widths plus one blank column between characters, matching how drawPixelText advances.
     * "AR" is 3+1+3 = 7, and an empty string is 0.
     */
    private static int pixelTextWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (i > 0) {
                width++;
            }
            width += glyphWidth(text.charAt(i));
        }
        return Math.max(0, width);
    }

    private static void drawPixelText(Object drawContext, Method fill, String text, int x, int y, int color) throws Exception {
        int cursor = x;
        for (int i = 0; i < text.length(); i++) {
            if (i > 0) {
                cursor += 1;
            }
            cursor += drawGlyph(drawContext, fill, text.charAt(i), cursor, y, color);
        }
    }

    /**
     * The column count drawGlyph advances by: 1 for 'I' or 'i', 3 for every other character.
     */
    private static int glyphWidth(char ch) {
        switch (Character.toUpperCase(ch)) {
            case 'I': return 1;
            default: return 3;
        }
    }

    /** Tiny built-in 3x5 glyph renderer so HUD labels never depend on Minecraft text APIs. */
    private static int drawGlyph(Object drawContext, Method fill, char ch, int x, int y, int color) throws Exception {
        // Each row string is one pixel row, and each '1' fills a 1x1 cell. The return value is
        // glyphWidth, not the length of the row string.
        String[] rows = glyphRows(ch);
        int width = glyphWidth(ch);
        for (int row = 0; row < rows.length; row++) {
            String bits = rows[row];
            for (int col = 0; col < bits.length(); col++) {
                if (bits.charAt(col) == '1') {
                    callFill(drawContext, fill, x + col, y + row, x + col + 1, y + row + 1, color);
                }
            }
        }
        return width;
    }

    /**
     * Five rows of three cells each. Lowercase letters map to the uppercase cases, and any other
     * character gets the default pattern.
     */
    private static String[] glyphRows(char ch) {
        switch (Character.toUpperCase(ch)) {
            case 'A': return new String[] {"111", "101", "111", "101", "101"};
            case 'F': return new String[] {"111", "100", "110", "100", "100"};
            case 'G': return new String[] {"111", "100", "101", "101", "111"};
            case 'K': return new String[] {"101", "101", "110", "101", "101"};
            case 'L': return new String[] {"100", "100", "100", "100", "111"};
            case 'O': return new String[] {"111", "101", "101", "101", "111"};
            case 'R': return new String[] {"110", "101", "110", "101", "101"};
            default:  return new String[] {"111", "001", "010", "000", "010"};
        }
    }

    /**
     * Later fills paint over earlier ones, so the order must stay: background, edges, inner well,
     * then progress. For example, width 40 leaves an inner width of 38, and progress 0.5 fills
     * round(19.0) = 19 pixels.
     */
    private static void drawHorizontalProgressBar(Object drawContext, Method fill, int x, int y, int width, int height, double progress, int color, boolean active) throws Exception {
        // Frame: background, light top/left edges, dark bottom/right edges.
        callFill(drawContext, fill, x, y, x + width, y + height, 0xCC565656);
        callFill(drawContext, fill, x, y, x + width, y + 1, 0xDDA8A8A8);
        callFill(drawContext, fill, x, y, x + 1, y + height, 0xDDA8A8A8);
        callFill(drawContext, fill, x, y + height - 1, x + width, y + height, 0xDD2A2A2A);
        callFill(drawContext, fill, x + width - 1, y, x + width, y + height, 0xDD2A2A2A);

        int innerX = x + 1;
        int innerY = y + 1;
        // Math.max(1, ...) keeps the inner right edge at least at x + 1. A degenerate width then
        // gives an empty well, which callFill skips.
        int innerRight = x + Math.max(1, width - 1);
        int innerBottom = y + Math.max(1, height - 1);
        callFill(drawContext, fill, innerX, innerY, innerRight, innerBottom, 0xCC1B1B1B);

        int innerWidth = Math.max(0, innerRight - innerX);
        int fillWidth = (int)Math.round(innerWidth * clamp01(progress));
        if (fillWidth > 0) {
            // Inactive bars use dimColor, the same hue lightened toward white, instead of the full
            // color.
            callFill(drawContext, fill, innerX, innerY, innerX + fillWidth, innerBottom, active ? color : dimColor(color));
        }
    }

    /**
     * The level-2 marker appears from rank 2 and the level-3 marker from rank 3. The level-3
     * marker is skipped when it lies within 0.001 of level 2, so a single line is not drawn twice.
     */
    private static void drawThresholdMarkers(Object drawContext, Method fill, int x, int y, int width, int height, int rank, double level2Threshold, double level3Threshold) throws Exception {
        if (rank >= 2) {
            drawThresholdMarker(drawContext, fill, x, y, width, height, level2Threshold);
        }
        if (rank >= 3 && Math.abs(level3Threshold - level2Threshold) > 0.001D) {
            drawThresholdMarker(drawContext, fill, x, y, width, height, level3Threshold);
        }
    }

    private static void drawThresholdMarker(Object drawContext, Method fill, int x, int y, int width, int height, double threshold) throws Exception {
        double clamped = clamp01(threshold);
        // Thresholds at or beyond either end clamp to 0 or 1 and are skipped, since they would sit
        // on the frame edge.
        if (clamped <= 0.0D || clamped >= 1.0D) {
            return;
        }

        int innerX = x + 1;
        int innerRight = x + Math.max(1, width - 1);
        int innerWidth = Math.max(0, innerRight - innerX);
        if (innerWidth <= 2 || height <= 2) {
            return;
        }

        // The marker sits at innerX + round(fraction * innerWidth), kept one pixel inside the
        // well. For example, x = 100, width 40 and fraction 0.5 give 101 + 19 = 120. It is a dark
        // column on the left and a light column, with a brighter top pixel when height is 6 or
        // more.
        int markerX = Math.max(innerX + 1, Math.min(innerRight - 1, innerX + (int)Math.round(clamped * innerWidth)));
        int top = y + 1;
        int bottom = y + Math.max(2, height - 1);
        callFill(drawContext, fill, markerX - 1, top, markerX, bottom, 0xAA141414);
        callFill(drawContext, fill, markerX, top, markerX + 1, bottom, 0xCCF7F7F7);
        if (height >= 6) {
            callFill(drawContext, fill, markerX, top, markerX + 1, top + 1, 0xEFFFFFFF);
        }
    }

    /**
     * A 1-pixel ring just outside the bar. The top and bottom strips are 2 pixels wider than the
     * bar so they also cover the corners.
     */
    private static void drawPulseFrame(Object drawContext, Method fill, int x, int y, int width, int height, int color) throws Exception {
        callFill(drawContext, fill, x - 1, y - 1, x + width + 1, y, color);
        callFill(drawContext, fill, x - 1, y + height, x + width + 1, y + height + 1, color);
        callFill(drawContext, fill, x - 1, y, x, y + height, color);
        callFill(drawContext, fill, x + width, y, x + width + 1, y + height, color);
    }

    /**
     * Walks the class and its superclasses, trying each candidate name in turn for a void method
     * taking five ints. If no name matches, it takes the first void five-int method of any name.
     * The result is cached globally, so the contextClass of later calls is ignored.
     */
    private static Method fillMethod(Class<?> contextClass) {
        if (DRAW_CONTEXT_FILL != null) {
            return DRAW_CONTEXT_FILL;
        }
        String[] candidateNames = new String[] { "method_25294", "fill" };
        for (String name : candidateNames) {
            for (Class<?> clazz = contextClass; clazz != null; clazz = clazz.getSuperclass()) {
                for (Method method : clazz.getDeclaredMethods()) {
                    if (!method.getName().equals(name)) {
                        continue;
                    }
                    if (isFiveIntVoidMethod(method)) {
                        method.setAccessible(true);
                        DRAW_CONTEXT_FILL = method;
                        return DRAW_CONTEXT_FILL;
                    }
                }
            }
        }
        // In the fallback, which method wins depends on getDeclaredMethods order, and the JDK does
        // not specify that order.
        for (Class<?> clazz = contextClass; clazz != null; clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                if (!isFiveIntVoidMethod(method)) {
                    continue;
                }
                method.setAccessible(true);
                DRAW_CONTEXT_FILL = method;
                return DRAW_CONTEXT_FILL;
            }
        }
        return null;
    }

    /**
     * Requires TEXT_RENDERER and matches a method taking (renderer, String, int, int, int), first
     * by candidate name and then by signature alone. A match is cached.
     */
    private static Method drawTextMethod(Class<?> contextClass) {
        if (DRAW_TEXT_WITH_SHADOW != null) {
            return DRAW_TEXT_WITH_SHADOW;
        }
        if (TEXT_RENDERER == null) {
            return null;
        }
        Class<?> rendererClass = TEXT_RENDERER.getClass();
        String[] candidateNames = new String[] { "method_51433", "drawTextWithShadow" };
        for (String name : candidateNames) {
            for (Class<?> clazz = contextClass; clazz != null; clazz = clazz.getSuperclass()) {
                for (Method method : clazz.getDeclaredMethods()) {
                    if (!method.getName().equals(name)) {
                        continue;
                    }
                    if (isDrawTextMethod(method, rendererClass)) {
                        method.setAccessible(true);
                        DRAW_TEXT_WITH_SHADOW = method;
                        return DRAW_TEXT_WITH_SHADOW;
                    }
                }
            }
        }
        for (Class<?> clazz = contextClass; clazz != null; clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                if (!isDrawTextMethod(method, rendererClass)) {
                    continue;
                }
                method.setAccessible(true);
                DRAW_TEXT_WITH_SHADOW = method;
                return DRAW_TEXT_WITH_SHADOW;
            }
        }
        return null;
    }

    private static boolean isDrawTextMethod(Method method, Class<?> rendererClass) {
        if (method.getParameterCount() != 5) {
            return false;
        }
        Class<?>[] params = method.getParameterTypes();
        // Accepts a first parameter that is either a supertype or a subtype of the renderer's
        // runtime class.
        if (!(params[0].isAssignableFrom(rendererClass) || rendererClass.isAssignableFrom(params[0]))) {
            return false;
        }
        return params[1] == String.class
            && params[2] == int.class
            && params[3] == int.class
            && params[4] == int.class;
    }

    /**
     * Tries fields first, then no-arg methods, returning the first non-null value whose type is
     * assignable to the class loaded by name here. Only members declared on the runtime class
     * itself are searched, not its superclasses, and it returns null when nothing matches.
     */
    private static Object findTextRenderer(Object minecraft) throws Exception {
        Class<?> textRendererClass = Class.forName("net.minecraft.class_327");
        for (Field field : minecraft.getClass().getDeclaredFields()) {
            if (textRendererClass.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                Object value = field.get(minecraft);
                if (value != null) {
                    return value;
                }
            }
        }
        for (Method method : minecraft.getClass().getDeclaredMethods()) {
            if (method.getParameterCount() == 0 && textRendererClass.isAssignableFrom(method.getReturnType())) {
                method.setAccessible(true);
                Object value = method.invoke(minecraft);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Falls back to 6 pixels per character, so "FoL" gives 18, when there is no renderer or when
     * the lookup or the call fails. A getter that is found is cached; when none is found, the
     * search repeats on every call.
     */
    private static int textWidth(String text) {
        if (TEXT_RENDERER == null) {
            return text.length() * 6;
        }
        if (TEXT_RENDERER_GET_WIDTH == null) {
            String[] names = new String[] { "method_1727", "getWidth" };
            for (String name : names) {
                for (Method method : TEXT_RENDERER.getClass().getDeclaredMethods()) {
                    if (!method.getName().equals(name)) {
                        continue;
                    }
                    if (method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == String.class
                        && (method.getReturnType() == int.class || method.getReturnType() == Integer.class)) {
                        method.setAccessible(true);
                        TEXT_RENDERER_GET_WIDTH = method;
                        break;
                    }
                }
                if (TEXT_RENDERER_GET_WIDTH != null) {
                    break;
                }
            }
        }
        try {
            if (TEXT_RENDERER_GET_WIDTH != null) {
                return ((Number)TEXT_RENDERER_GET_WIDTH.invoke(TEXT_RENDERER, text)).intValue();
            }
        } catch (Throwable ignored) {
            // fall back below
        }
        return text.length() * 6;
    }

    /**
     * Accepts only a void method whose five parameters are all primitive int; Integer does not
     * match.
     */
    private static boolean isFiveIntVoidMethod(Method method) {
        if (method.getParameterCount() != 5) {
            return false;
        }
        if (method.getReturnType() != void.class) {
            return false;
        }
        Class<?>[] params = method.getParameterTypes();
        for (Class<?> param : params) {
            if (param != int.class) {
                return false;
            }
        }
        return true;
    }

    /**
     * Skips empty or inverted rectangles, which lets callers pass zero or negative sizes without
     * checking first.
     */
    private static void callFill(Object drawContext, Method fill, int x1, int y1, int x2, int y2, int color) throws Exception {
        if (x2 <= x1 || y2 <= y1) {
            return;
        }
        fill.invoke(drawContext, x1, y1, x2, y2, color);
    }


    /**
     * Any failure here leaves both fields null, and isHudHidden then reports false, so the bars
     * still draw.
     */
    private static void initializeHudHiddenReflection(Class<?> mcClass) {
        try {
            Class<?> optionsClass = Class.forName("net.minecraft.class_315");
            MC_OPTIONS_FIELD = findFieldByTypeOrName(mcClass, optionsClass, "field_1690", "options");
            if (MC_OPTIONS_FIELD != null) {
                OPTIONS_HUD_HIDDEN_FIELD = findBooleanField(optionsClass, "field_1842", "hudHidden");
            }
        } catch (Throwable ignored) {
            MC_OPTIONS_FIELD = null;
            OPTIONS_HUD_HIDDEN_FIELD = null;
        }
    }

    /**
     * Reads the option fresh each frame, so toggling it takes effect at once. Missing handles or
     * any error count as not hidden.
     */
    private static boolean isHudHidden() {
        try {
            if (MC_OPTIONS_FIELD == null || OPTIONS_HUD_HIDDEN_FIELD == null) {
                return false;
            }
            Object client = MC_GET_INSTANCE.invoke(null);
            Object options = MC_OPTIONS_FIELD.get(client);
            return options != null && OPTIONS_HUD_HIDDEN_FIELD.getBoolean(options);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries each name up the hierarchy and accepts a field only if its type is assignable to type.
     * If no name matches, it returns the first field of a suitable type anywhere in the hierarchy,
     * or null.
     */
    private static Field findFieldByTypeOrName(Class<?> owner, Class<?> type, String... names) {
        for (String name : names) {
            for (Class<?> clazz = owner; clazz != null; clazz = clazz.getSuperclass()) {
                try {
                    Field field = clazz.getDeclaredField(name);
                    if (type.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        return field;
                    }
                } catch (Throwable ignored) {
                    // try next
                }
            }
        }
        for (Class<?> clazz = owner; clazz != null; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (type.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Matches by name only, with no fallback by type, and accepts boolean or Boolean; returns null
     * when nothing matches.
     */
    private static Field findBooleanField(Class<?> owner, String... names) {
        for (String name : names) {
            for (Class<?> clazz = owner; clazz != null; clazz = clazz.getSuperclass()) {
                try {
                    Field field = clazz.getDeclaredField(name);
                    if (field.getType() == boolean.class || field.getType() == Boolean.class) {
                        field.setAccessible(true);
                        return field;
                    }
                } catch (Throwable ignored) {
                    // try next
                }
            }
        }
        return null;
    }

    /**
     * Looked up on every frame, so window resizes and GUI-scale changes apply immediately. Errors
     * propagate to render's catch and skip the frame.
     */
    private static int scaledWidth() throws Exception {
        Object mc = MC_GET_INSTANCE.invoke(null);
        Object window = MC_GET_WINDOW.invoke(mc);
        return ((Number)WINDOW_GET_SCALED_WIDTH.invoke(window)).intValue();
    }

    private static int scaledHeight() throws Exception {
        Object mc = MC_GET_INSTANCE.invoke(null);
        Object window = MC_GET_WINDOW.invoke(mc);
        return ((Number)WINDOW_GET_SCALED_HEIGHT.invoke(window)).intValue();
    }

    /**
     * Searches only the owner's own declared methods, not its superclasses. It requires static, no
     * parameters and an assignable return type, and throws when nothing matches.
     */
    private static Method findStaticNoArgReturning(Class<?> owner, Class<?> returnType, String... names) throws NoSuchMethodException {
        for (String name : names) {
            for (Method method : owner.getDeclaredMethods()) {
                if (!method.getName().equals(name)) {
                    continue;
                }
                if (!Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                if (method.getParameterCount() != 0) {
                    continue;
                }
                if (!returnType.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(owner.getName() + " static no-arg returning " + returnType.getName());
    }

    /**
     * Like the static finder, but walks up the superclasses and does not check the static
     * modifier.
     */
    private static Method findNoArgReturning(Class<?> owner, Class<?> returnType, String... names) throws NoSuchMethodException {
        for (String name : names) {
            for (Class<?> clazz = owner; clazz != null; clazz = clazz.getSuperclass()) {
                for (Method method : clazz.getDeclaredMethods()) {
                    if (!method.getName().equals(name)) {
                        continue;
                    }
                    if (method.getParameterCount() != 0) {
                        continue;
                    }
                    if (!returnType.isAssignableFrom(method.getReturnType())) {
                        continue;
                    }
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(owner.getName() + " no-arg returning " + returnType.getName());
    }

    /**
     * Accepts int or Integer returns; scaledWidth and scaledHeight unwrap either kind through
     * Number.
     */
    private static Method findNoArgInt(Class<?> owner, String... names) throws NoSuchMethodException {
        for (String name : names) {
            for (Class<?> clazz = owner; clazz != null; clazz = clazz.getSuperclass()) {
                for (Method method : clazz.getDeclaredMethods()) {
                    if (!method.getName().equals(name)) {
                        continue;
                    }
                    if (method.getParameterCount() != 0) {
                        continue;
                    }
                    if (method.getReturnType() == int.class || method.getReturnType() == Integer.class) {
                        method.setAccessible(true);
                        return method;
                    }
                }
            }
        }
        throw new NoSuchMethodException(owner.getName() + " no-arg int method");
    }

    /**
     * Replaces the top byte with the alpha clamped to 0..255. For example, 0xFF60DCFF with 0xCC
     * becomes 0xCC60DCFF.
     */
    private static int withAlpha(int color, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Moves each RGB channel halfway toward 255 using integer division and keeps alpha. For
     * example, 0x80 becomes (128 + 255) / 2 = 191 (0xBF), and 0 becomes 127.
     */
    private static int dimColor(int color) {
        int alpha = (color >>> 24) & 0xFF;
        int red = ((color >>> 16) & 0xFF);
        int green = ((color >>> 8) & 0xFF);
        int blue = (color & 0xFF);
        red = (red + 255) / 2;
        green = (green + 255) / 2;
        blue = (blue + 255) / 2;
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * NaN fails both comparisons and is returned unchanged. In the progress bar, Math.round(NaN)
     * then gives 0, so nothing is filled.
     */
    private static double clamp01(double value) {
        if (value < 0.0D) {
            return 0.0D;
        }
        if (value > 1.0D) {
            return 1.0D;
        }
        return value;
    }

    /**
     * Ranks and levels are held to 0..3, the range the marker rules compare against.
     */
    private static int clampLevel(int value) {
        if (value < 0) {
            return 0;
        }
        if (value > 3) {
            return 3;
        }
        return value;
    }

}
