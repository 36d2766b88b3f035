// Stand-in for Puffish Skills' Category: its skills by id.
package net.puffish.skillsmod.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class Category {
    private final Map<String, Skill> skills = new HashMap<>();

    Category(String... skillIds) {
        for (String id : skillIds) skills.put(id, new Skill());
    }

    public Optional<Skill> getSkill(String id) {
        return Optional.ofNullable(skills.get(id));
    }
}
