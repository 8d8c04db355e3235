// Stand-in for Minecraft's PacketByteBuf (intermediary class_2540): wraps a ByteBuf and reads and writes the game's encodings.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.nio.charset.StandardCharsets;

public class class_2540 {
    /** The wrapped buffer; the game stand-in reads it to show what is sent. */
    public final ByteBuf buf;

    public class_2540(ByteBuf buf) {
        this.buf = buf;
    }

    public IntList method_34059() {
        int size = method_10816();
        IntList list = new IntArrayList(size);
        for (int i = 0; i < size; i++)
            list.add(method_10816());
        return list;
    }

    public void method_34060(IntList list) {
        method_10804(list.size());
        list.forEach(this::method_10804);
    }

    /**
     * Minecraft throws when a string exceeds 32767 characters; this stub writes any length.
     */
    public class_2540 method_10814(String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    /**
     * Minecraft's reader also rejects lengths over its limit; here any length is read.
     */
    public String method_19772() {
        byte[] bytes = new byte[method_10816()];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public class_2540 method_10817(Enum<?> value) {
        return method_10804(value.ordinal());
    }

    public <T extends Enum<T>> T method_10818(Class<T> type) {
        return type.getEnumConstants()[method_10816()];
    }

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return this;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35)
                throw new RuntimeException("VarInt too big");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0)
                return value;
        }
    }
}
