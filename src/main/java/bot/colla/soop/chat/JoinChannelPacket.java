package bot.colla.soop.chat;

import io.netty.buffer.ByteBuf;

/**
 * Service code 1 with one string: sent with the access token, and read back from the join reply
 * with the BJ id.
 */
public class JoinChannelPacket extends SoopPacket {
    private final String value;

    public JoinChannelPacket(String value) {
        super(1);
        this.value = value;
    }

    @Override
    protected void writeFields(ByteBuf out) {
        writeString(out, value);
    }
}
