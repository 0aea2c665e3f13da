/*
 * Reads and writes an Integer parameter as one 4-byte int in the buffer's byte order, using a
 * single shared instance. Reading autoboxes the int. Writing unboxes the value, so a null value
 * fails with NullPointerException.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public final class IntSerializer extends ParameterCodec {

    private static final IntSerializer INSTANCE = new IntSerializer();

    private IntSerializer() {
    }

    public static IntSerializer getInstance() {
        return INSTANCE;
    }

    private static Integer readInteger(ChannelBuffer buffer) {
        return buffer.readInt();
    }

    private static void writeInteger(ChannelBuffer buffer, Integer value) {
        buffer.writeInt(value.intValue());
    }

    @Override
    public final void writeValue(ChannelBuffer buffer, Object value) {
        buffer.writeInt(((Integer) value).intValue());
    }

    @Override
    public final Object readValue(ChannelBuffer buffer) {
        Integer i = buffer.readInt();
        return i;
    }
}
