// Stand-in for Minecraft's LivingEntity (intermediary class_1309): health and absorption.
package net.minecraft;

public class class_1309 extends class_1297 {
    private float health = 20.0F;
    private float absorption;

    public class_1309(class_3218 world, String name) {
        super(world, name);
    }

    public float method_6032() { return health; }
    public void method_6033(float health) { this.health = Math.max(0.0F, health); }
    public float method_6067() { return absorption; }
    public void method_6073(float absorption) { this.absorption = absorption; }
}
