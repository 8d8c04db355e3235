/*
 * Feeds frames built by SoopServer.frame through SoopDecoder, behind the same length splitter that
 * SoopConnection uses, in an EmbeddedChannel. Each ChatPacket that comes out is written with
 * toBytes and read back to give a plain string. Accepted amounts 10 and 100 are set before each
 * test and cleared after, because ACCEPTED_BALLOONS is static and is shared with the game tests.
 */
package bot.colla.soop.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static standin.SoopServer.frame;

import bot.colla.soop.net.ChatPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.ByteOrder;
import java.util.List;

import net.minecraft.class_2540;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The chat frames as SoopConnection's splitter and SoopDecoder read them. */
class SoopDecoderTest {
    /**
     * The length is a little-endian short at offset 3, after 0xa5 and the service code. Adjustment
     * 2 adds the result code, which the length does not count, and stripping 0 keeps the header
     * for SoopDecoder. So a frame is 7 bytes plus the length: a keep-alive of length 1 is 8 bytes.
     */
    private final EmbeddedChannel channel = new EmbeddedChannel(
            new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, 0x8006, 3, 2, 2, 0, true), new SoopDecoder());

    @BeforeEach
    void accept() {
        SoopDecoder.ACCEPTED_BALLOONS.addAll(List.of(10, 100));
    }

    @AfterEach
    void reset() {
        SoopDecoder.ACCEPTED_BALLOONS.clear();
    }

    /** The ChatPacket the frame gives, as "TYPE nickname amount", or null when it gives nothing. */
    private String decode(byte[] frame) {
        channel.writeInbound(Unpooled.wrappedBuffer(frame));
        // readInbound returns null when the frame was skipped, so decode returns null too.
        ChatPacket packet = channel.readInbound();
        if (packet == null)
            return null;
        var buf = new class_2540(Unpooled.buffer());
        packet.toBytes(buf);
        // The parts are read back in the order ChatPacket.toBytes wrote them: type, nickname,
        // amount.
        return buf.method_10818(ChatPacket.Type.class) + " " + buf.method_19772() + " " + buf.method_10816();
    }

    private static String written(SoopPacket packet) {
        ByteBuf out = Unpooled.buffer();
        packet.toBytes(out);
        return ByteBufUtil.hexDump(out);
    }

    @Test
    void eachDonationLayoutGivesItsChatPacket() {
        assertEquals("BALLOON viewer 10", decode(frame(9, 0, "id", "bj", "viewer", 0, (short) 0, 10, 0)));
        assertEquals("BALLOON viewer 100", decode(frame(26, 0, "id", "bj", "viewer", 100, 0)));
        assertEquals("ADBALLOON viewer 10", decode(frame(14, 0, 0, "id", "bj", "viewer", "a", "b", "c", "d", "e", 10, 0, (short) 0)));
        assertEquals("ADBALLOON viewer 10", decode(frame(27, 0, 0, "id", "bj", "viewer", "a", "b", 10)));
        assertEquals("VIDEO_BALLOON viewer 10", decode(frame(35, 0, 0, "id", "bj", "viewer", 0, (short) 0, (short) 0, 10, "a", "b", "c", "d")));
        // A challenge carries its title where the other kinds carry the donor's nickname.
        assertEquals("CHALLENGE_MISSION mission 100", decode(frame(34, 0, "{\"type\":\"CHALLENGE_SETTLE\",\"settle_count\":100,\"title\":\"mission\"}")));
        assertEquals("BATTLE_MISSION viewer 10", decode(frame(34, 0, "{\"type\":\"GIFT\",\"gift_count\":10,\"user_nick\":\"viewer\"}")));
    }

    @Test
    void amountNotAcceptedGivesNothing() {
        assertNull(decode(frame(9, 0, "id", "bj", "viewer", 0, (short) 0, 11, 0)));
        assertNull(decode(frame(34, 0, "{\"type\":\"GIFT\",\"gift_count\":11,\"user_nick\":\"viewer\"}")));
    }

    @Test
    void challengeUpToFivePercentOverForwardsTheAcceptedAmount() {
        // 105 is 100 plus 5%, so it is sent as 100; 106 goes over that limit and gives nothing.
        assertEquals("CHALLENGE_MISSION mission 100", decode(frame(34, 0, "{\"type\":\"CHALLENGE_SETTLE\",\"settle_count\":105,\"title\":\"mission\"}")));
        assertNull(decode(frame(34, 0, "{\"type\":\"CHALLENGE_SETTLE\",\"settle_count\":106,\"title\":\"mission\"}")));
    }

    @Test
    void otherServiceCodesAndFailedResultsAreSkipped() {
        // Service code 18 is not a donation, and a result code of 1 makes the decoder skip the
        // frame.
        assertNull(decode(frame(18, 0, "id", "bj", "viewer", 10)));
        assertNull(decode(frame(9, 1, "id", "bj", "viewer", 0, (short) 0, 10, 0)));
        // A frame whose fields do not match fails alone.
        assertThrows(DecoderException.class, () -> decode(frame(26, 0, "id", "bj", "viewer", (short) 10, 0)));
        // The frames after a skipped or failed one still decode.
        assertEquals("BALLOON viewer 10", decode(frame(26, 0, "id", "bj", "viewer", 10, 0)));
    }

    @Test
    void writtenFramesHaveTheLayoutTheDecoderReads() {
        // The bytes are a5, service 0000, length 0100 (just the a0), result 0000, then a0.
        assertEquals("a5000001000000a0", written(new KeepAlivePacket()));
        // Length 6 is a1, the three bytes of "tok", the 00 ending and a0.
        assertEquals("a5010006000000a1746f6b00a0", written(new JoinChannelPacket("tok")));
        assertEquals("a5020001000000a0", written(new QuitPacket()));
        ByteBuf keepAlive = Unpooled.buffer();
        new KeepAlivePacket().toBytes(keepAlive);
        channel.writeInbound(keepAlive);
        // A keep-alive read back decodes as a KeepAlivePacket, so the mod can write it back as it
        // came.
        assertInstanceOf(KeepAlivePacket.class, channel.readInbound());
    }
}
