// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): the game server is standard output.
package net.minecraft;

import io.netty.buffer.ByteBufUtil;

public class class_634 {

    public void method_2883(class_2596<?> packet) {
        if (packet instanceof class_2817 payload)
            System.out.println("[SERVER] " + payload.channel + " " + ByteBufUtil.hexDump(payload.data.buf));
    }
}
