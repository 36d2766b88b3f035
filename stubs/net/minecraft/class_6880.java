// Stand-in for Minecraft's RegistryEntry (intermediary class_6880): the key an attribute is looked up by.
package net.minecraft;

public interface class_6880 {
}
