/*
 * Encodes a long array as a 32-bit element count followed by that many 8-byte values.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.messages.parameters.ParameterCodec;

import org.jboss.netty.buffer.ChannelBuffer;

public class LongsSerializer extends ParameterCodec<long[]> {

    private static final LongsSerializer instance = new LongsSerializer();

    private LongsSerializer() {
    }

    public static LongsSerializer GetInstance() {
        return instance;
    }

    @Override
    public long[] readValue(ChannelBuffer buffer) {
        int length = buffer.readInt();
        // The readable byte count is divided by 8 because each element takes eight bytes; with 20
        // readable bytes at most 2 elements are accepted, so a count of 3 throws before
        // allocation.
        if (length < 0 || length > buffer.readableBytes() / 8) {
            throw new IndexOutOfBoundsException("Invalid long sequence length: " + length
                    + " (readable bytes: " + buffer.readableBytes() + ")");
        }

        long[] result = new long[length];
        for (int i = 0; i < length; i++) {
            result[i] = buffer.readLong();
        }

        return result;
    }

    @Override
    public void writeValue( ChannelBuffer buffer, long[] value ) {
        // Null is written as count 0 and so reads back as an empty array.
        if (value == null) {
            buffer.writeInt(0);
        } else {
            buffer.writeInt(value.length);
            for (int i = 0; i < value.length; i++) {
                buffer.writeLong(value[i]);
            }
        }
    }
}
