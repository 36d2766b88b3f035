// Stand-in for Minecraft's PlayerEntity (intermediary class_1657): movement speed 0.1, and messages.
package net.minecraft;

public class class_1657 extends class_1309 {
    public class_1657(class_3218 world, String name) {
        super(world, name);
        attributes.put(class_5134.field_23719, new class_1324(0.1D));
    }

    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println("[to " + method_5477().method_10851() + "] " + message.method_10851());
    }
}
