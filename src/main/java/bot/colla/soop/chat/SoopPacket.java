package bot.colla.soop.chat;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/**
 * A frame sent to the chat server, in the layout the splitter and SoopDecoder read: 0xa5, the
 * service code, the length, the result code (0) as shorts LE, the fields, then 0xa0. The length
 * counts the fields and the closing 0xa0.
 */
public abstract class SoopPacket {
    private final int serviceCode;

    protected SoopPacket(int serviceCode) {
        this.serviceCode = serviceCode;
    }

    protected void writeFields(ByteBuf out) {
    }

    public void toBytes(ByteBuf out) {
        out.writeByte(0xa5);
        out.writeShortLE(serviceCode);
        int lengthIndex = out.writerIndex();
        out.writeShortLE(0);
        out.writeShortLE(0);
        int start = out.writerIndex();
        writeFields(out);
        out.writeByte(0xa0);
        out.setShortLE(lengthIndex, out.writerIndex() - start);
    }

    protected static void writeString(ByteBuf out, String string) {
        out.writeByte(0xa1);
        out.writeBytes(string.getBytes(StandardCharsets.UTF_8));
        out.writeByte(0);
    }
}
