/*
 * Encodes a byte array as a 32-bit length followed by the raw bytes, and checks that length on
 * read.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.messages.parameters.ParameterCodec;

import org.jboss.netty.buffer.ChannelBuffer;

public class BytesSerializer extends ParameterCodec<byte[]> {

    private static final BytesSerializer instance = new BytesSerializer();

    private BytesSerializer() {
    }

    public static BytesSerializer GetInstance() {
        return instance;
    }

    @Override
    public byte[] readValue(ChannelBuffer buffer) {
        int length = buffer.readInt();
        // Negative lengths and lengths beyond what remains are rejected before any array is
        // allocated; for example, length 10 with 6 readable bytes throws.
        if (length < 0 || length > buffer.readableBytes()) {
            throw new IndexOutOfBoundsException("Invalid byte sequence length: " + length
                    + " (readable bytes: " + buffer.readableBytes() + ")");
        }

        byte[] result = new byte[length];
        buffer.readBytes(result);

        return result;
    }

    @Override
    public void writeValue( ChannelBuffer buffer, byte[] value ) {
        // A null array is written as length 0, so it reads back as an empty array, not null.
        if (value == null) {
            buffer.writeInt(0);
        } else {
            buffer.writeInt(value.length);
            buffer.writeBytes(value);
        }
    }
}
