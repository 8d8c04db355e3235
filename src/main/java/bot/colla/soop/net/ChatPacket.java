package bot.colla.soop.net;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

/**
 * A donation forwarded to the game server: its kind, the donor's nickname (a challenge's title) and
 * the amount.
 */
public class ChatPacket implements Packet<ChatPacket> {

    public static final class_2960 ID = new class_2960("soop", "chat");

    /**
     * The test command picks a type by its index, so the order stays as it is.
     */
    public enum Type {
        BALLOON, ADBALLOON, CHALLENGE_MISSION, BATTLE_MISSION, VIDEO_BALLOON
    }

    private Type type;
    private String nickname;
    private int count;

    public ChatPacket(Type type, String nickname, int count) {
        this.type = type;
        this.nickname = nickname;
        this.count = count;
    }

    @Override
    public class_2960 getIdentifier() {
        return ID;
    }

    @Override
    public ChatPacket fromBytes(class_2540 buf) {
        type = buf.method_10818(Type.class);
        nickname = buf.method_19772();
        count = buf.method_10816();
        return this;
    }

    @Override
    public void toBytes(class_2540 buf) {
        buf.method_10817(type);
        buf.method_10814(nickname);
        buf.method_10804(count);
    }
}
