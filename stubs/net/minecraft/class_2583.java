// Stand-in for Minecraft's Style (intermediary class_2583): only the click event is kept.
package net.minecraft;

public class class_2583 {
    public static final class_2583 EMPTY = new class_2583(null);
    /** Null when the text does nothing on a click. */
    public final class_2558 clickEvent;

    private class_2583(class_2558 clickEvent) {
        this.clickEvent = clickEvent;
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(clickEvent);
    }
}
