// Stand-in for Minecraft's EntityAttributeInstance (intermediary class_1324): a base value and its modifiers.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1324 {
    public final Map<class_2960, class_1322> modifiers = new LinkedHashMap<>();
    private final double base;

    public class_1324(double base) {
        this.base = base;
    }

    public void method_6200(class_2960 id) {
        modifiers.remove(id);
    }

    public void method_26835(class_1322 modifier) {
        modifiers.put(modifier.id(), modifier);
    }

    /** Host side: the base times 1 + each ADD_MULTIPLIED_TOTAL modifier. */
    public double value() {
        double value = base;
        for (class_1322 modifier : modifiers.values()) value *= 1.0D + modifier.value();
        return value;
    }
}
