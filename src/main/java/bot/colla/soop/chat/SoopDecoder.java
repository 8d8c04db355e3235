/*
 * Turns one length-delimited frame from the chat server into at most one message: the shared
 * KeepAlivePacket, a JoinChannelPacket, or a ChatPacket for a donation whose count is in
 * ACCEPTED_BALLOONS. A frame starts with 0xa5, a little-endian service code, two bytes the frame
 * splitter reads as the length, and a result code. Each field has a marker byte that the read and
 * skip helpers check before its value, and the frame must end with 0xa0. Unlisted service codes
 * and nonzero result codes yield nothing, and a marker mismatch throws CorruptedFrameException.
 */
package bot.colla.soop.chat;

import bot.colla.soop.net.ChatPacket;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class SoopDecoder extends ByteToMessageDecoder {
    public static final KeepAlivePacket KEEP_ALIVE_PACKET = new KeepAlivePacket();
    public static final Set<Integer> ACCEPTED_PACKETS = Set.of(0, 1, 9, 14, 22, 25, 26, 27, 28, 34, 35, 36);
    /**
     * A sorted concurrent set, so case 34 can take floor lookups and the set can be changed while
     * the event loop reads it. While it is empty, no ChatPacket is produced.
     */
    public static final NavigableSet<Integer> ACCEPTED_BALLOONS = new ConcurrentSkipListSet<>();

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf frame, List<Object> out) {
        // The whole frame is taken at once, so a field that fails to parse leaves no bytes behind
        // to be read as the start of the next frame.
        ByteBuf in = frame.readSlice(frame.readableBytes());
        expect(in, (byte) 0xa5);
        int svcCode = in.readShortLE();
        if (!ACCEPTED_PACKETS.contains(svcCode)) {
            in.skipBytes(in.readableBytes());
            return;
        }
        // These two bytes are the length field already used by the frame splitter.
        in.skipBytes(2);
        int resultCode = in.readShortLE();
        // Rejected frames are drained and return before the trailing 0xa0 check.
        if (resultCode != 0) {
            in.skipBytes(in.readableBytes());
            return;
        }
        switch (svcCode) {
            case 0 -> out.add(KEEP_ALIVE_PACKET);
            case 1 -> {
                readInt(in);
                String bjId = readString(in);
                readShort(in);
                out.add(new JoinChannelPacket(bjId));
            }
            case 9, 22, 26 -> {
                skipString(in);
                skipString(in);
                String nickname = readString(in);
                // Code 26 lacks the int and short that codes 9 and 22 carry before the count.
                if (svcCode != 26) {
                    readInt(in);
                    readShort(in);
                }
                int count = readInt(in);
                readInt(in);
                if (ACCEPTED_BALLOONS.contains(count)) {
                    out.add(new ChatPacket(ChatPacket.Type.BALLOON, nickname, count));
                }
            }
            case 14, 25, 27, 28 -> {
                readInt(in);
                skipString(in);
                skipString(in);
                String nickname = readString(in);
                skipString(in);
                skipString(in);
                // Codes 14 and 25 carry three more strings before the count and an int and a short
                // after it.
                if (svcCode == 14 || svcCode == 25) {
                    skipString(in);
                    skipString(in);
                    skipString(in);
                }
                int count = readInt(in);
                if (svcCode == 14 || svcCode == 25) {
                    readInt(in);
                    readShort(in);
                }
                if (ACCEPTED_BALLOONS.contains(count)) {
                    out.add(new ChatPacket(ChatPacket.Type.ADBALLOON, nickname, count));
                }
            }
            case 34 -> {
                // If a field is missing, Gson's get returns null and the chained call throws,
                // which reaches the connection's exception handler.
                JsonObject json = JsonParser.parseString(readString(in)).getAsJsonObject();
                String type = json.get("type").getAsString();
                if ("CHALLENGE_SETTLE".equals(type)) {
                    // With 1000 accepted, a count of 1040 is within 1050 and is forwarded as 1000.
                    // A count of 1060 is dropped, and a count below the smallest accepted amount
                    // has no floor and is dropped too.
                    int count = json.get("settle_count").getAsInt();
                    // Accept settlements up to 5% above the nearest accepted amount, and forward
                    // that accepted amount
                    Integer accepted = ACCEPTED_BALLOONS.floor(count);
                    if (accepted != null && count <= accepted * 1.05) {
                        String title = json.get("title").getAsString();
                        out.add(new ChatPacket(ChatPacket.Type.CHALLENGE_MISSION, title, accepted));
                    }
                } else if ("GIFT".equals(type)) {
                    int count = json.get("gift_count").getAsInt();
                    if (ACCEPTED_BALLOONS.contains(count)) {
                        String nickname = json.get("user_nick").getAsString();
                        out.add(new ChatPacket(ChatPacket.Type.BATTLE_MISSION, nickname, count));
                    }
                }
            }
            case 35, 36 -> {
                readInt(in);
                skipString(in);
                skipString(in);
                String nickname = readString(in);
                readInt(in);
                readShort(in);
                readShort(in);
                int count = readInt(in);
                skipString(in);
                skipString(in);
                skipString(in);
                skipString(in);
                if (ACCEPTED_BALLOONS.contains(count)) {
                    out.add(new ChatPacket(ChatPacket.Type.VIDEO_BALLOON, nickname, count));
                }
            }
        }
        // Any field a case leaves unread sits where this marker is expected and makes the check
        // fail, so each case must consume its fields exactly.
        expect(in, (byte) 0xa0);
    }

    private static void expect(ByteBuf in, byte b) {
        if (in.readByte() != b) {
            // The mask prints the byte unsigned, as a5 rather than ffffffa5.
            throw new CorruptedFrameException("Expected 0x" + Integer.toHexString(b & 0xFF));
        }
    }

    private static short readShort(ByteBuf in) {
        expect(in, (byte) 0xa8);
        return in.readShortLE();
    }

    private static int readInt(ByteBuf in) {
        expect(in, (byte) 0xa9);
        return in.readIntLE();
    }

    private static String readString(ByteBuf in) {
        expect(in, (byte) 0xa1);
        // bytesBefore counts up to the NUL terminator, which is then skipped. If the frame has no
        // NUL, it returns -1 and the array allocation throws.
        byte[] result = new byte[in.bytesBefore((byte) 0)];
        in.readBytes(result);
        in.skipBytes(1);
        return new String(result, StandardCharsets.UTF_8);
    }

    private static void skipString(ByteBuf in) {
        expect(in, (byte) 0xa1);
        in.skipBytes(in.bytesBefore((byte) 0) + 1);
    }
}
