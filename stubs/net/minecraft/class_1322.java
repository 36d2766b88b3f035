// Stand-in for Minecraft's EntityAttributeModifier (intermediary class_1322) and its operation (class_1323).
package net.minecraft;

public record class_1322(class_2960 id, double value, class_1323 operation) {
    public enum class_1323 {
        /** ADD_MULTIPLIED_TOTAL: the attribute's value is multiplied by 1 + the modifier's value. */
        field_6331
    }
}
