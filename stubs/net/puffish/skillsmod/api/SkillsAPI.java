// Stand-in for Puffish Skills' SkillsAPI: the skill categories by id; the host puts them in.
package net.puffish.skillsmod.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2960;

public final class SkillsAPI {
    private static final Map<class_2960, Category> CATEGORIES = new HashMap<>();

    public static Optional<Category> getCategory(class_2960 id) {
        return Optional.ofNullable(CATEGORIES.get(id));
    }

    /** Host side: a category with these skill ids, all locked. */
    public static Category putCategory(class_2960 id, String... skillIds) {
        Category category = new Category(skillIds);
        CATEGORIES.put(id, category);
        return category;
    }
}
