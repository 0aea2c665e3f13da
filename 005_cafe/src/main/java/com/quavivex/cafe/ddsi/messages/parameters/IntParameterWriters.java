/*
 * Singleton codec that moves a boxed Integer as one 32-bit int.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Used to de/serialize a 32-bit integer.
 */
public final class IntParameterWriters extends ParameterCodec {

    private final static IntParameterWriters instance = new IntParameterWriters();

    private IntParameterWriters() {
        // empty
    }

    public static IntParameterWriters getInstance() {
        return instance;
    }

    private static Integer readInteger(ChannelBuffer data) {
        Integer tmp = data.readInt();
        return new Integer(tmp.intValue());
    }

    private static void writeInteger(final ChannelBuffer data, final Integer value) {
        data.writeInt(value);
    }

    @Override
    public final void writeValue(ChannelBuffer data, Object value) {
        // The value is cast and unboxed: a non-Integer throws ClassCastException and null throws
        // NullPointerException, both before any byte is written.
        data.writeInt((Integer) value);
    }

    @Override
    public final Object readValue(ChannelBuffer data) {
        // Consumes four bytes and returns them boxed.
        Integer tmp = data.readInt();
        return new Integer(tmp.intValue());
    }
}
