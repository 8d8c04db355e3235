// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the player and the network handler exist once the game stand-in joins a world.
package net.minecraft;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public volatile class_746 field_1724;
    /** Set by the game stand-in on join, as the real client sets its network handler. */
    public volatile class_634 networkHandler;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    /** The stand-in has no render thread: the task runs on the caller's thread. */
    public void execute(Runnable task) {
        task.run();
    }

    public class_634 method_1562() {
        return networkHandler;
    }
}
