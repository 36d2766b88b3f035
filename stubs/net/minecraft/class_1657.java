// Stand-in for Minecraft's PlayerEntity (intermediary class_1657).
package net.minecraft;

public class class_1657 extends class_1309 {
    public class_1657(class_3218 world, String name) {
        super(world, name);
    }

    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println("[to " + method_5477().method_10851() + "] " + message.method_10851());
    }
}
