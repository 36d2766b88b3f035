// Stand-in for Puffish Skills' Skill: locked until the host unlocks it for a player.
package net.puffish.skillsmod.api;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_3222;

public final class Skill {
    private final Set<class_3222> unlockedFor = new HashSet<>();

    public enum State { LOCKED, UNLOCKED }

    public State getState(class_3222 player) {
        return unlockedFor.contains(player) ? State.UNLOCKED : State.LOCKED;
    }

    /** Host side. */
    public void unlock(class_3222 player) {
        unlockedFor.add(player);
    }
}
