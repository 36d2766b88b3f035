// Stand-in for Minecraft's SheepEntity (intermediary class_1472), a living entity.
package net.minecraft;

public class class_1472 extends class_1309 {
    public class_1472(class_3218 world) {
        super(world, "Sheep");
    }
}
