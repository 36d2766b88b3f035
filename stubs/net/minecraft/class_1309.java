// Stand-in for Minecraft's LivingEntity (intermediary class_1309): health, absorption, attributes, the main hand,
// and (host side) a hit run through Fabric's damage events.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

public class class_1309 extends class_1297 {
    protected final Map<class_6880, class_1324> attributes = new HashMap<>();
    public class_1799 mainHand = new class_1799(null);
    public boolean dead;
    private float health = 20.0F;
    private float absorption;

    public class_1309(class_3218 world, String name) {
        super(world, name);
    }

    public float method_6032() { return health; }
    public void method_6033(float health) { this.health = Math.max(0.0F, health); }
    public float method_6067() { return absorption; }
    public void method_6073(float absorption) { this.absorption = absorption; }
    public class_1324 method_5996(class_6880 attribute) { return attributes.get(attribute); }
    public class_1799 method_6047() { return mainHand; }

    /**
     * Host side: a hit. ALLOW_DAMAGE may refuse it; absorption soaks first, then health. At zero health
     * ALLOW_DEATH may keep the entity alive with the health its listeners left, else it dies; while alive,
     * AFTER_DAMAGE follows. Returns whether damage was dealt.
     */
    public boolean damage(class_1282 source, float amount) {
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        float soaked = Math.min(absorption, amount);
        method_6073(absorption - soaked);
        method_6033(health - (amount - soaked));
        if (health <= 0.0F && ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) {
            dead = true;
            return true;
        }
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, amount, false);
        return true;
    }
}
