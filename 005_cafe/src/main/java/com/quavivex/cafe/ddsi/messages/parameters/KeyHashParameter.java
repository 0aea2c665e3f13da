/*
 * Encodes a KeyHash_t as 16 bytes: its two 64-bit halves, each written most significant byte
 * first. Decoding rebuilds each half from eight unsigned bytes. readValue and writeValue do this
 * inline, and the private static readKeyHash and writeKeyHash follow the same byte layout. Because
 * 16 is a multiple of 4, the inherited write adds no padding and records a value-length of 16.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.KeyHash_t;

import org.jboss.netty.buffer.ChannelBuffer;

public final class KeyHashParameter extends ParameterCodec
{
    private static final KeyHashParameter instance = new KeyHashParameter();

    private KeyHashParameter() { }

    public static KeyHashParameter getInstance() { return instance; }

    private static KeyHash_t readKeyHash(ChannelBuffer buffer)
    {
        long keyHash1 = 0;
        // Each byte is read unsigned and widened to long before shifting, so 0xFF lands as
        // 0xFF<<56 without sign extension. The eight bytes fill separate bit ranges, so adding
        // gives the same result as OR. For example, six zero bytes followed by 0x01, 0x02 give
        // 0x0102 = 258.
        keyHash1  = (long)buffer.readUnsignedByte() << 56;
        keyHash1 += (long)buffer.readUnsignedByte() << 48;
        keyHash1 += (long)buffer.readUnsignedByte() << 40;
        keyHash1 += (long)buffer.readUnsignedByte() << 32;
        keyHash1 += (long)buffer.readUnsignedByte() << 24;
        keyHash1 += (long)buffer.readUnsignedByte() << 16;
        keyHash1 += (long)buffer.readUnsignedByte() <<  8;
        keyHash1 += (long)buffer.readUnsignedByte();

        // The second half comes from the next eight bytes, so it must be read after the first
        // half.
        long keyHash2 = 0;
        keyHash2  = (long)buffer.readUnsignedByte() << 56;
        keyHash2 += (long)buffer.readUnsignedByte() << 48;
        keyHash2 += (long)buffer.readUnsignedByte() << 40;
        keyHash2 += (long)buffer.readUnsignedByte() << 32;
        keyHash2 += (long)buffer.readUnsignedByte() << 24;
        keyHash2 += (long)buffer.readUnsignedByte() << 16;
        keyHash2 += (long)buffer.readUnsignedByte() <<  8;
        keyHash2 += (long)buffer.readUnsignedByte();

        return new KeyHash_t(keyHash1, keyHash2);
    }

    
    private static void writeKeyHash( ChannelBuffer buffer,  KeyHash_t val) {
        long tmp = val.getKeyHash1();
        // Each right shift followed by a byte cast keeps only the low 8 bits, so the bytes go out
        // from most to least significant. The sign of tmp does not matter. For example, 0x0102 is
        // written as six zeros, then 0x01 and 0x02.
        buffer.writeByte((byte)(tmp >> 56));
        buffer.writeByte((byte)(tmp >> 48));
        buffer.writeByte((byte)(tmp >> 40));
        buffer.writeByte((byte)(tmp >> 32));
        buffer.writeByte((byte)(tmp >> 24));
        buffer.writeByte((byte)(tmp >> 16));
        buffer.writeByte((byte)(tmp >> 8));
        buffer.writeByte((byte)(tmp));
        tmp = val.getKeyHash2();
        buffer.writeByte((byte)(tmp >> 56));
        buffer.writeByte((byte)(tmp >> 48));
        buffer.writeByte((byte)(tmp >> 40));
        buffer.writeByte((byte)(tmp >> 32));
        buffer.writeByte((byte)(tmp >> 24));
        buffer.writeByte((byte)(tmp >> 16));
        buffer.writeByte((byte)(tmp >> 8));
        buffer.writeByte((byte)(tmp));
    }

    @Override
    public final void writeValue(ChannelBuffer buf, Object obj) {
        KeyHash_t kh = (KeyHash_t)obj;

        
        // Same byte order as readValue expects: all eight bytes of the first half, then the second
        // half.
        long tmp = kh.getKeyHash1();
        buf.writeByte((byte)(tmp >> 56));
        buf.writeByte((byte)(tmp >> 48));
        buf.writeByte((byte)(tmp >> 40));
        buf.writeByte((byte)(tmp >> 32));
        buf.writeByte((byte)(tmp >> 24));
        buf.writeByte((byte)(tmp >> 16));
        buf.writeByte((byte)(tmp >> 8));
        buf.writeByte((byte)(tmp));
        tmp = kh.getKeyHash2();
        buf.writeByte((byte)(tmp >> 56));
        buf.writeByte((byte)(tmp >> 48));
        buf.writeByte((byte)(tmp >> 40));
        buf.writeByte((byte)(tmp >> 32));
        buf.writeByte((byte)(tmp >> 24));
        buf.writeByte((byte)(tmp >> 16));
        buf.writeByte((byte)(tmp >> 8));
        buf.writeByte((byte)(tmp));
    }

    @Override
    public final Object readValue(ChannelBuffer buf) {
        long keyHash1 = 0;
        // Reassembles the first half exactly as readKeyHash does, most significant byte first,
        // from unsigned bytes so that high bytes do not sign-extend.
        keyHash1  = (long)buf.readUnsignedByte() << 56;
        keyHash1 += (long)buf.readUnsignedByte() << 48;
        keyHash1 += (long)buf.readUnsignedByte() << 40;
        keyHash1 += (long)buf.readUnsignedByte() << 32;
        keyHash1 += (long)buf.readUnsignedByte() << 24;
        keyHash1 += (long)buf.readUnsignedByte() << 16;
        keyHash1 += (long)buf.readUnsignedByte() <<  8;
        keyHash1 += (long)buf.readUnsignedByte();

        long keyHash2 = 0;
        // The second eight bytes rebuild the second half in the same way.
        keyHash2  = (long)buf.readUnsignedByte() << 56;
        keyHash2 += (long)buf.readUnsignedByte() << 48;
        keyHash2 += (long)buf.readUnsignedByte() << 40;
        keyHash2 += (long)buf.readUnsignedByte() << 32;
        keyHash2 += (long)buf.readUnsignedByte() << 24;
        keyHash2 += (long)buf.readUnsignedByte() << 16;
        keyHash2 += (long)buf.readUnsignedByte() <<  8;
        keyHash2 += (long)buf.readUnsignedByte();

        return new KeyHash_t(keyHash1, keyHash2);
    }
}
