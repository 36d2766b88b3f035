// Stand-in for Minecraft's Window (intermediary class_1041): its scaled size.
package net.minecraft;

public record class_1041(int scaledWidth, int scaledHeight) {
    public int method_4486() { return scaledWidth; }
    public int method_4502() { return scaledHeight; }
}
