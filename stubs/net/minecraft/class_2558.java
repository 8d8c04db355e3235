// Stand-in for Minecraft's ClickEvent (intermediary class_2558): what clicking a text does.
package net.minecraft;

public class class_2558 {
    /** The address or command; the chat shows it after the clickable text. */
    public final String value;

    public class_2558(class_2559 action, String value) {
        this.value = value;
    }

    public enum class_2559 {
        field_11749
    }
}
