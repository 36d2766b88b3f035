// Stand-in for Cloth Config's ConfigBuilder, with its entry builder, categories, fields and the built screen;
// the host's side of the screen sets an entry's value by category and label, resets every entry, and saves.
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public final class ConfigBuilder {
    private final Map<String, Category> categories = new LinkedHashMap<>();
    private class_437 parent;
    private class_2561 title;
    private Runnable savingRunnable = () -> { };

    public static ConfigBuilder create() {
        return new ConfigBuilder();
    }

    public ConfigBuilder setParentScreen(class_437 parent) {
        this.parent = parent;
        return this;
    }

    public ConfigBuilder setTitle(class_2561 title) {
        this.title = title;
        return this;
    }

    public EntryBuilder entryBuilder() {
        return new EntryBuilder();
    }

    public Category getOrCreateCategory(class_2561 name) {
        return categories.computeIfAbsent(name.method_10851(), key -> new Category());
    }

    public ConfigBuilder setSavingRunnable(Runnable savingRunnable) {
        this.savingRunnable = savingRunnable;
        return this;
    }

    public Screen build() {
        return new Screen(parent, title, categories, savingRunnable);
    }

    public static final class EntryBuilder {
        public Field<Boolean> startBooleanToggle(class_2561 label, boolean value) { return new Field<>(label, value); }
        public Field<Integer> startIntField(class_2561 label, int value) { return new Field<>(label, value); }
        public Field<Double> startDoubleField(class_2561 label, double value) { return new Field<>(label, value); }
        public Field<String> startStrField(class_2561 label, String value) { return new Field<>(label, value); }
    }

    /** A field while it is built, and the entry it builds. */
    public static final class Field<T> {
        private final String label;
        private T value;
        private T defaultValue;
        private Consumer<T> saveConsumer = value -> { };

        Field(class_2561 label, T value) {
            this.label = label.method_10851();
            this.value = value;
        }

        public Field<T> setDefaultValue(T defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Field<T> setSaveConsumer(Consumer<T> saveConsumer) {
            this.saveConsumer = saveConsumer;
            return this;
        }

        public Field<T> build() {
            return this;
        }
    }

    public static final class Category {
        private final List<Field<?>> entries = new ArrayList<>();

        public Category addEntry(Field<?> entry) {
            entries.add(entry);
            return this;
        }
    }

    public static final class Screen extends class_437 {
        public final class_437 parent;
        public final class_2561 title;
        private final Map<String, Category> categories;
        private final Runnable savingRunnable;

        Screen(class_437 parent, class_2561 title, Map<String, Category> categories, Runnable savingRunnable) {
            this.parent = parent;
            this.title = title;
            this.categories = categories;
            this.savingRunnable = savingRunnable;
        }

        /** Host side: each category's name and its number of entries, in order. */
        public Map<String, Integer> entryCounts() {
            Map<String, Integer> counts = new LinkedHashMap<>();
            categories.forEach((name, category) -> counts.put(name, category.entries.size()));
            return counts;
        }

        /** Host side: the user edits an entry. */
        @SuppressWarnings("unchecked")
        public void set(String category, String label, Object value) {
            for (Field<?> entry : categories.get(category).entries) {
                if (entry.label.equals(label)) ((Field<Object>) entry).value = value;
            }
        }

        /** Host side: the user presses every entry's reset control; each entry takes its default value. */
        @SuppressWarnings("unchecked")
        public void resetAll() {
            for (Category category : categories.values()) {
                for (Field<?> entry : category.entries) ((Field<Object>) entry).value = entry.defaultValue;
            }
        }

        /** Host side: the user saves; every entry's consumer gets its value, then the saving runnable runs. */
        @SuppressWarnings("unchecked")
        public void save() {
            for (Category category : categories.values()) {
                for (Field<?> entry : category.entries) ((Field<Object>) entry).saveConsumer.accept(entry.value);
            }
            savingRunnable.run();
        }
    }
}
