/*
 * Contract for a payload keyed by identifier, read by fromBytes and written by toBytes.
 */
package bot.colla.soop.net;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

public interface Packet<T extends Packet<T>> {

    class_2960 getIdentifier();

    T fromBytes(class_2540 buf);

    void toBytes(class_2540 buf);

    default void onPacket() {
    }
}
