/*
 * Carries the accepted balloon amounts under the soop:status identifier; on receipt it replaces
 * SoopDecoder.ACCEPTED_BALLOONS, which sendTest checks against.
 */
package bot.colla.soop.net;

import bot.colla.soop.chat.SoopDecoder;

import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

public class StatusPacket implements Packet<StatusPacket> {

    public static final class_2960 ID = new class_2960("soop", "status");

    private IntList acceptedBalloons;

    /**
     * Required by the reflective receiver, which builds empty instances and fills them through
     * fromBytes.
     */
    public StatusPacket() {
    }

    public StatusPacket(IntList acceptedBalloons) {
        this.acceptedBalloons = acceptedBalloons;
    }

    public IntList getAcceptedBalloons() {
        return acceptedBalloons;
    }

    @Override
    public class_2960 getIdentifier() {
        return ID;
    }

    @Override
    public StatusPacket fromBytes(class_2540 buf) {
        acceptedBalloons = buf.method_34059();
        return this;
    }

    @Override
    public void toBytes(class_2540 buf) {
        buf.method_34060(acceptedBalloons);
    }

    @Override
    public void onPacket() {
        // Clearing first means amounts absent from the new list stop being accepted.
        SoopDecoder.ACCEPTED_BALLOONS.clear();
        SoopDecoder.ACCEPTED_BALLOONS.addAll(acceptedBalloons);
    }
}
