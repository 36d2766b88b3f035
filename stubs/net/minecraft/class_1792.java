// Stand-in for Minecraft's Item (intermediary class_1792); its string is its id.
package net.minecraft;

public record class_1792(String id) {
    @Override
    public String toString() {
        return id;
    }
}
