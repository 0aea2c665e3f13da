/*
 * Serializes a long array as a 32-bit count aligned to 4, followed, only when non-empty, by 64-bit
 * values aligned to 8. Null is written as an empty sequence and reads back as a zero-length array,
 * not null.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.messages.parameters.Serializer;

import org.jboss.netty.buffer.ChannelBuffer;

public class LongsSerializer extends Serializer<long[]> {

    private static final LongsSerializer instance = new LongsSerializer();

    private LongsSerializer() {
    }

    public static LongsSerializer GetInstance() {
        return instance;
    }

    @Override
    public long[] readValue(ChannelBuffer buf) {
        readAlignment(buf, 4);
        int size = buf.readInt();
        // The count is checked against the bytes left before allocating. With 24 readable bytes,
        // at most 3 longs fit, so a count of 5 throws.
        if (size < 0 || size > buf.readableBytes() / 8) {
            throw new IndexOutOfBoundsException("Invalid long sequence length: " + size);
        }
        long[] array = new long[size];        
        // Padding to 8 is read only when elements follow, which matches the write side.
        if (size > 0) {
            readAlignment(buf, 8);
        }
        for (int i = 0; i < size; i++) {
            array[i] = buf.readLong();
        }
        return array;
    }

    @Override
    public void writeValue(ChannelBuffer buf, long[] value) {
        writeAlignment(buf, 4);
        if (value == null) {
            buf.writeInt(0);
        } else {
            buf.writeInt(value.length);
            if(value.length > 0) {
                writeAlignment(buf, 8);
            }
            for (int i = 0; i < value.length; i++) {
                buf.writeLong(value[i]);
            }
        }
    }

}
