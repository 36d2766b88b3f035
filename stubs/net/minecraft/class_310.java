// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the client instance, its window and options.
package net.minecraft;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();
    public final class_315 field_1690 = new class_315();
    /** Host side: the window, 480 x 270 scaled (1920 x 1080 at GUI scale 4). */
    public class_1041 window = new class_1041(480, 270);

    public static class_310 method_1551() { return INSTANCE; }
    public class_1041 method_22683() { return window; }
}
