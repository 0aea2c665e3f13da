/*
 * Handles an Integer parameter as one 4-byte int in the buffer's byte order, the same layout
 * IntSerializer uses. Each read wraps the value in a fresh Integer object instead of a cached box.
 * Writing unboxes the value, so null fails there.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public final class IntegerSerializer extends ParameterCodec {

    private static IntegerSerializer INSTANCE = new IntegerSerializer();

    private IntegerSerializer() {
    }

    public static IntegerSerializer getInstance() {
        return INSTANCE;
    }

    private static Integer readInteger(ChannelBuffer buffer) {
        return new Integer(buffer.readInt());
    }

    private static void writeInteger(ChannelBuffer buffer, Integer i) {
        buffer.writeInt(i);
    }

    @Override
    public final void writeValue(ChannelBuffer buffer, final Object value) {
        buffer.writeInt(((Integer) value).intValue());
    }

    @Override
    public final Object readValue(ChannelBuffer buffer) {
        return new Integer(buffer.readInt());
    }
}
