// Stand-in for Minecraft's Formatting (intermediary class_124): the two styles the mod uses.
package net.minecraft;

public enum class_124 {
    field_1075,
    field_1073
}
