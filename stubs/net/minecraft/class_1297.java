// Stand-in for Minecraft's Entity (intermediary class_1297): position, world, look, velocity, command tags and name.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_1297 {
    private final class_3218 world;
    private final String name;
    private final Set<String> commandTags = new HashSet<>();
    private double x;
    private double y;
    private double z;

    /** Host side: the entity joins the world. */
    public class_1297(class_3218 world, String name) {
        this.world = world;
        this.name = name;
        world.entities.add(this);
    }

    /** Host side: moves the entity. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public class_3218 method_37908() { return world; }
    // Entities here never turn or move by themselves: yaw, pitch and velocity stay zero.
    public float method_36454() { return 0.0F; }
    public float method_36455() { return 0.0F; }
    /** Eye height of a standing player. */
    public double method_23320() { return y + 1.62D; }
    public class_243 method_18798() { return new class_243(0.0D, 0.0D, 0.0D); }
    public Set<String> method_5752() { return commandTags; }
    public class_2561 method_5477() { return class_2561.method_43470(name); }
}
