/*
 * Moves a 16-byte key hash between a KeyHash_t and the buffer as two 64-bit halves. Each half is
 * written and read one byte at a time, most significant byte first, so the wire order does not
 * depend on the buffer's byte order. The first eight bytes map to getKeyHash1 and the next eight
 * to getKeyHash2, and reading rebuilds them in that same order. The private helpers and the
 * ParameterCodec overrides repeat identical byte steps, so they must change together.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.KeyHash_t;

import org.jboss.netty.buffer.ChannelBuffer;

public final class KeyHashSerializer extends ParameterCodec {

    private static final KeyHashSerializer INSTANCE = new KeyHashSerializer();

    private KeyHashSerializer() {
    }

    public static KeyHashSerializer
            getInstance() {
        return INSTANCE;
    }

    private static KeyHash_t readKeyHash(ChannelBuffer buffer) {
        // Each unsigned byte is widened to long before shifting, so bits land above position 31
        // without int overflow. The shifted bytes never overlap, so adding them gives the same
        // result as OR-ing them. Bytes 00 00 00 00 00 00 01 02 give a = 258, and a first byte of
        // 0x80 or more makes a negative.
        long a = (((long) buffer.readUnsignedByte()) << 56)
                + (((long) buffer.readUnsignedByte()) << 48)
                + (((long) buffer.readUnsignedByte()) << 40)
                + (((long) buffer.readUnsignedByte()) << 32)
                + (((long) buffer.readUnsignedByte()) << 24)
                + (((long) buffer.readUnsignedByte()) << 16)
                + (((long) buffer.readUnsignedByte()) << 8)
                + (long) (buffer.readUnsignedByte());
        long b = (((long) buffer.readUnsignedByte()) << 56)
                + (((long) buffer.readUnsignedByte()) << 48)
                + (((long) buffer.readUnsignedByte()) << 40)
                + (((long) buffer.readUnsignedByte()) << 32)
                + (((long) buffer.readUnsignedByte()) << 24)
                + (((long) buffer.readUnsignedByte()) << 16)
                + (((long) buffer.readUnsignedByte()) << 8)
                + (long) (buffer.readUnsignedByte());
        return new KeyHash_t(a, b);
    }

    private static void writeKeyHash(ChannelBuffer buffer, KeyHash_t key) {
        long a = key.getKeyHash1();
        // The byte cast keeps only the low 8 bits of each shift, so sign extension from >> on a
        // negative value has no effect. For example, a = -1 writes eight 0xFF bytes.
        buffer.writeByte((byte) (a >> 56));
        buffer.writeByte((byte) (a >> 48));
        buffer.writeByte((byte) (a >> 40));
        buffer.writeByte((byte) (a >> 32));
        buffer.writeByte((byte) (a >> 24));
        buffer.writeByte((byte) (a >> 16));
        buffer.writeByte((byte) (a >> 8));
        buffer.writeByte((byte) (a));

        long b = key.getKeyHash2();
        buffer.writeByte((byte) (b >> 56));
        buffer.writeByte((byte) (b >> 48));
        buffer.writeByte((byte) (b >> 40));
        buffer.writeByte((byte) (b >> 32));
        buffer.writeByte((byte) (b >> 24));
        buffer.writeByte((byte) (b >> 16));
        buffer.writeByte((byte) (b >> 8));
        buffer.writeByte((byte) (b));
    }

    @Override
    public final void writeValue(ChannelBuffer buffer, Object value) {
        KeyHash_t key = (KeyHash_t) value;
        long a = key.getKeyHash1();
        // Same byte sequence as writeKeyHash: high byte of the first half first, low byte of the
        // second half last.
        buffer.writeByte((byte) (a >> 56));
        buffer.writeByte((byte) (a >> 48));
        buffer.writeByte((byte) (a >> 40));
        buffer.writeByte((byte) (a >> 32));
        buffer.writeByte((byte) (a >> 24));
        buffer.writeByte((byte) (a >> 16));
        buffer.writeByte((byte) (a >> 8));
        buffer.writeByte((byte) (a));

        long b = key.getKeyHash2();
        buffer.writeByte((byte) (b >> 56));
        buffer.writeByte((byte) (b >> 48));
        buffer.writeByte((byte) (b >> 40));
        buffer.writeByte((byte) (b >> 32));
        buffer.writeByte((byte) (b >> 24));
        buffer.writeByte((byte) (b >> 16));
        buffer.writeByte((byte) (b >> 8));
        buffer.writeByte((byte) (b));
    }

    @Override
    public final Object readValue(ChannelBuffer buffer) {
        // Same big-endian assembly as readKeyHash. Reading the 16 bytes produced by writeValue
        // returns halves equal to the original key.
        long a = (((long) buffer.readUnsignedByte()) << 56)
                + (((long) buffer.readUnsignedByte()) << 48)
                + (((long) buffer.readUnsignedByte()) << 40)
                + (((long) buffer.readUnsignedByte()) << 32)
                + (((long) buffer.readUnsignedByte()) << 24)
                + (((long) buffer.readUnsignedByte()) << 16)
                + (((long) buffer.readUnsignedByte()) << 8)
                + (long) (buffer.readUnsignedByte());

        long b = (((long) buffer.readUnsignedByte()) << 56)
                + (((long) buffer.readUnsignedByte()) << 48)
                + (((long) buffer.readUnsignedByte()) << 40)
                + (((long) buffer.readUnsignedByte()) << 32)
                + (((long) buffer.readUnsignedByte()) << 24)
                + (((long) buffer.readUnsignedByte()) << 16)
                + (((long) buffer.readUnsignedByte()) << 8)
                + (long) (buffer.readUnsignedByte());
        return new KeyHash_t(a, b);
    }
}
