// Stand-in for Minecraft's DamageSource (intermediary class_1282): who attacked, and the entity that dealt the hit.
package net.minecraft;

public record class_1282(class_1297 attacker, class_1297 source) {
    public class_1297 method_5529() { return attacker; }
    public class_1297 method_5526() { return source; }
}
