/*
 * Carries a fixed two-byte parameter value with no length prefix. Reading always takes exactly
 * SIZE bytes into a new array, and writing emits the first SIZE bytes of the given array.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public final class ShortBytesSerializer
        extends ParameterCodec<byte[]>
{

    private static final ShortBytesSerializer INSTANCE = new ShortBytesSerializer();

    private static final int SIZE = 2;

    private ShortBytesSerializer() {
    }

    public static ShortBytesSerializer
            getInstance() {
        return INSTANCE;
    }

    private static byte[] readByteArray(ChannelBuffer buffer) {
        byte[] bytes = new byte[SIZE];
        buffer.readBytes(bytes);
        return bytes;
    }

    private static void
            writeByteArray(ChannelBuffer buffer, byte[] bytes) {
        for (int i = 0; i < SIZE; i++) {
            buffer.writeByte(bytes[i]);
        }
    }

    @Override
    public final void writeValue(ChannelBuffer buffer, Object value) {
        final byte[] b = (byte[]) value;
        // Bytes past index 1 are not written, and an array shorter than two bytes throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < SIZE; i++) {
            buffer.writeByte(b[i]);
        }
    }

    @Override
    public final Object readValue(ChannelBuffer buffer) {
        final byte[] b = new byte[SIZE];
        buffer.readBytes(b);
        return b;
    }
}
