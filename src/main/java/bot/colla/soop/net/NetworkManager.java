/*
 * Base for packet transport. init registers the incoming StatusPacket through the platform's
 * registerIncomingPacket, and sendToServer writes an outgoing packet with toBytes into a fresh
 * buffer sent under its identifier.
 */
package bot.colla.soop.net;

import io.netty.buffer.Unpooled;

import java.lang.reflect.InvocationTargetException;

import net.minecraft.class_2540;
import net.minecraft.class_2817;
import net.minecraft.class_310;
import net.minecraft.class_634;

public abstract class NetworkManager {

    public void init() {
        try {
            registerIncomingPacket(StatusPacket.class);
        } catch (Exception e) {
            // Turns any registration failure into an unchecked error that aborts init.
            throw new IllegalStateException("Failed to register packets");
        }
    }

    public abstract <T extends Packet<T>> void registerIncomingPacket(Class<T> packetClass) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException;

    public static void sendToServer(Packet<?> packet) {
        class_634 connection = class_310.method_1551().method_1562();
        // When there is no current connection, the packet is dropped silently.
        if (connection != null) {
            class_2540 buffer = new class_2540(Unpooled.buffer());
            packet.toBytes(buffer);
            connection.method_2883(new class_2817(packet.getIdentifier(), buffer));
        }
    }
}
