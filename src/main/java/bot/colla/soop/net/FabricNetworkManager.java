/*
 * Registers a global client receiver per packet class. One instance is built through the
 * no-argument constructor only to read the identifier, then each received payload gets a fresh
 * instance filled by fromBytes and run by onPacket.
 */
package bot.colla.soop.net;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public class FabricNetworkManager extends NetworkManager {

    @Override
    public <T extends Packet<T>> void registerIncomingPacket(Class<T> packetClass) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        Constructor<T> c = packetClass.getDeclaredConstructor();
        ClientPlayNetworking.registerGlobalReceiver(c.newInstance().getIdentifier(), (client, handler, buf, responseSender) -> {
            T packet;
            try {
                packet = c.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            packet.fromBytes(buf);
            packet.onPacket();
        });
    }
}
