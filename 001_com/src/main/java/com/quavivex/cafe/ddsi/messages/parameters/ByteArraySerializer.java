/*
 * Copies a byte[] parameter value to and from a Netty buffer, and the value carries no length of
 * its own. Writing emits the bytes exactly as given. Reading sizes the array from the unsigned
 * 16-bit length in the two bytes just before the reader index, so the caller must have read the
 * parameter header first. One shared instance serves every call.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public final class ByteArraySerializer
        extends ParameterCodec<byte[]>
{

    private static final ByteArraySerializer INSTANCE = new ByteArraySerializer();

    private ByteArraySerializer() {
    }

    private static ByteArraySerializer
            getInstance() {
        return INSTANCE;
    }

    private static byte[] readByteArray(ChannelBuffer buffer) {
        // the value length is taken from the parameter header just before the value
        byte[] b = new byte[buffer.getUnsignedShort(buffer.readerIndex() - 2)];
        buffer.readBytes(b);
        return b;
    }

    private static void
            writeByteArray(ChannelBuffer buffer, byte[] bA) {
        for (int i = 0; i < bA.length; i++) {
            buffer.writeByte(bA[i]);
        }
    }

    @Override
    public final void writeValue(ChannelBuffer buffer, Object value) {
        // An empty array writes nothing. The value's length must be recorded by whoever writes the
        // parameter header.
        for (int i = 0; i < ((byte[]) value).length; i++) {
            buffer.writeByte(((byte[]) value)[i]);
        }
    }

    @Override
    public final Object readValue(ChannelBuffer buffer) {
        // getUnsignedShort is an absolute get and does not move the reader index, which stays on
        // the first value byte. A header length of 8 reads the next 8 bytes.
        byte[] b = new byte[buffer.getUnsignedShort(buffer.readerIndex() - 2)];
        buffer.readBytes(b);
        return b;
    }
}
