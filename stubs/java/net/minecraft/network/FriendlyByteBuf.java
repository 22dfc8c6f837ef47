// Stand-in for Minecraft's FriendlyByteBuf (host class, not rebuilt): the called members over a Netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Unlike Minecraft's FriendlyByteBuf, which extends Netty's ByteBuf, this only wraps one and
 * forwards few of its members.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public ByteBuf unwrap() { return source; }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) { source.writeByte(value & 0x7F | 0x80); value >>>= 7; }
        source.writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf m_130077_(UUID id) { source.writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits()); return this; }
    public UUID m_130259_() { return new UUID(source.readLong(), source.readLong()); }

    public FriendlyByteBuf m_130087_(byte[] bytes) { m_130130_(bytes.length); source.writeBytes(bytes); return this; }

    /**
     * Length checks here and in the string methods throw IllegalArgumentException, where Minecraft
     * throws Netty's DecoderException, or EncoderException when writing.
     */
    public byte[] m_130101_(int max) {
        int length = m_130242_();
        if (length < 0 || length > max) throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + max);
        if (length > source.readableBytes()) throw new IndexOutOfBoundsException("ByteArray longer than the buffer");
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf m_130072_(String value, int max) {
        if (value.length() > max) throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + max + ")");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > max * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + max * 3 + ")");
        return m_130087_(bytes);
    }

    public FriendlyByteBuf m_130070_(String value) { return m_130072_(value, 32767); }

    public String m_130136_(int max) {
        int length = m_130242_();
        if (length < 0 || length > max * 3) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + max * 3 + ")");
        if (length > source.readableBytes()) throw new IndexOutOfBoundsException("String longer than the buffer");
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > max) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + value.length() + " > " + max + ")");
        return value;
    }

    public String m_130277_() { return m_130136_(32767); }

    public FriendlyByteBuf writeBoolean(boolean value) { source.writeBoolean(value); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeInt(int value) { source.writeInt(value); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeBytes(byte[] bytes) { source.writeBytes(bytes); return this; }
    public FriendlyByteBuf readBytes(byte[] target) { source.readBytes(target); return this; }
    public int readableBytes() { return source.readableBytes(); }
    public boolean isReadable() { return source.isReadable(); }
    public int readerIndex() { return source.readerIndex(); }
    public FriendlyByteBuf readerIndex(int index) { source.readerIndex(index); return this; }
    public boolean release() { return source.release(); }
    public int refCnt() { return source.refCnt(); }
}
