// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Wraps a netty buffer with the game's encodings (var-ints, length-prefixed strings and arrays). */
public class FriendlyByteBuf {
    private final ByteBuf buf;

    public FriendlyByteBuf(ByteBuf buf) { this.buf = buf; }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) { buf.writeByte((value & 0x7F) | 0x80); value >>>= 7; }
        buf.writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /**
     * Unlike the game, which throws for strings over 32767 characters, this stub writes a string
     * of any length.
     */
    public FriendlyByteBuf m_130070_(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    public String m_130277_() {
        int len = m_130242_();
        // Only the readable bytes bound the length here; the game also rejects a length above its
        // string limit.
        if (len < 0 || len > buf.readableBytes()) throw new RuntimeException("Bad string length " + len);
        byte[] bytes = new byte[len];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public FriendlyByteBuf m_130077_(UUID id) { buf.writeLong(id.getMostSignificantBits()); buf.writeLong(id.getLeastSignificantBits()); return this; }
    public UUID m_130259_() { return new UUID(buf.readLong(), buf.readLong()); }

    public FriendlyByteBuf m_130087_(byte[] bytes) { m_130130_(bytes.length); buf.writeBytes(bytes); return this; }

    public byte[] m_130052_() {
        int len = m_130242_();
        if (len < 0 || len > buf.readableBytes()) throw new RuntimeException("Bad array length " + len);
        byte[] bytes = new byte[len];
        buf.readBytes(bytes);
        return bytes;
    }

    public int readableBytes() { return buf.readableBytes(); }
    public boolean readBoolean() { return buf.readBoolean(); }
    public byte readByte() { return buf.readByte(); }
    public int readInt() { return buf.readInt(); }
    public long readLong() { return buf.readLong(); }
    public double readDouble() { return buf.readDouble(); }
    public ByteBuf readBytes(byte[] dst) { return buf.readBytes(dst); }
    public ByteBuf writeBoolean(boolean v) { return buf.writeBoolean(v); }
    public ByteBuf writeByte(int v) { return buf.writeByte(v); }
    public ByteBuf writeInt(int v) { return buf.writeInt(v); }
    public ByteBuf writeLong(long v) { return buf.writeLong(v); }
    public ByteBuf writeDouble(double v) { return buf.writeDouble(v); }
    public ByteBuf writeBytes(byte[] src) { return buf.writeBytes(src); }
}
