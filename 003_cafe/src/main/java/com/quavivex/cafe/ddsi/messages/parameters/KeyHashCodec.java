/*
 * Converts the 16 bytes of a key hash to and from a KeyHash_t holding two longs, eight bytes per
 * long. The ParameterCodec hooks cast to or return KeyHash_t and delegate to the private
 * readKeyHash and writeKeyHash, which mirror each other byte for byte, so a change to one must be
 * made in the other.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.KeyHash_t;

import org.jboss.netty.buffer.ChannelBuffer;

public final class KeyHashCodec extends ParameterCodec {

	private static final KeyHashCodec INSTANCE = new KeyHashCodec();

	private KeyHashCodec() {
		super();
	}

	public static KeyHashCodec getInstance() {
		return INSTANCE;
	}

    // Two 64-bit halves, most significant byte first
    private static KeyHash_t readKeyHash(ChannelBuffer cdata)
    {
        long k1, k2;

        k1 = cdata.readUnsignedByte();
        // Each byte is widened to long before shifting, since an int shift by 56 would use only
        // the low five bits of the count; Java evaluates the terms left to right, so the bytes are
        // combined in stream order. Example: 01 followed by seven zero bytes gives 1L << 56.
        k1 = (k1 << 56) + ((long) cdata.readUnsignedByte() << 48) + ((long) cdata.readUnsignedByte() << 40) + ((long) cdata.readUnsignedByte() << 32) + ((long) cdata.readUnsignedByte() << 24)
                + ((long) cdata.readUnsignedByte() << 16) + ((long) cdata.readUnsignedByte() << 8) + (cdata.readUnsignedByte());

        k2 = cdata.readUnsignedByte();
        k2 = (k2 << 56) + ((long) cdata.readUnsignedByte() << 48) + ((long) cdata.readUnsignedByte() << 40) + ((long) cdata.readUnsignedByte() << 32) + ((long) cdata.readUnsignedByte() << 24)
                + ((long) cdata.readUnsignedByte() << 16) + ((long) cdata.readUnsignedByte() << 8) + (cdata.readUnsignedByte());

        return new KeyHash_t(k1, k2);
    }

    private static void writeKeyHash(ChannelBuffer cdata, KeyHash_t value)
    {
        long keyHash1 = value.getKeyHash1();
        // The byte cast keeps the low eight bits of each shifted value, so these eight writes emit
        // keyHash1 from its top byte down to its bottom byte.
        cdata.writeByte((byte) (keyHash1 >> 56));
        cdata.writeByte((byte) (keyHash1 >> 48));
        cdata.writeByte((byte) (keyHash1 >> 40));
        cdata.writeByte((byte) (keyHash1 >> 32));
        cdata.writeByte((byte) (keyHash1 >> 24));
        cdata.writeByte((byte) (keyHash1 >> 16));
        cdata.writeByte((byte) (keyHash1 >> 8));
        cdata.writeByte((byte) (keyHash1));

        long keyHash2 = value.getKeyHash2();
        cdata.writeByte((byte) (keyHash2 >> 56));
        cdata.writeByte((byte) (keyHash2 >> 48));
        cdata.writeByte((byte) (keyHash2 >> 40));
        cdata.writeByte((byte) (keyHash2 >> 32));
        cdata.writeByte((byte) (keyHash2 >> 24));
        cdata.writeByte((byte) (keyHash2 >> 16));
        cdata.writeByte((byte) (keyHash2 >> 8));
        cdata.writeByte((byte) (keyHash2));
    }
    
    @Override
    public final void writeValue(ChannelBuffer cdata, Object value) {
    	writeKeyHash(cdata, (KeyHash_t) value);
	}

    @Override
    public final Object readValue(ChannelBuffer cdata) {
    	return readKeyHash(cdata);
	}
}
