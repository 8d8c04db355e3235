// Stand-in for Minecraft's CustomPayloadC2SPacket (intermediary class_2817): a mod's payload to the game server.
package net.minecraft;

public class class_2817 implements class_2596<Object> {
    public final class_2960 channel;
    public final class_2540 data;

    public class_2817(class_2960 channel, class_2540 data) {
        this.channel = channel;
        this.data = data;
    }
}
