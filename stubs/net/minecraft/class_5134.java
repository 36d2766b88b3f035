// Stand-in for Minecraft's EntityAttributes (intermediary class_5134): the movement-speed attribute.
package net.minecraft;

public final class class_5134 {
    public static final class_6880 field_23719 = new class_6880() { };
}
