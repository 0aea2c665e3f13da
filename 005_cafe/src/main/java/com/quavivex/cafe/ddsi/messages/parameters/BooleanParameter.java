/*
 * Singleton codec that stores a Boolean as one byte, 1 for true and 0 for false.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Used to de/serialize a boolean.
 */
public final class BooleanParameter extends ParameterCodec {

    private final static BooleanParameter instance = new BooleanParameter();

    private BooleanParameter() {
        // empty
    }

    public static BooleanParameter getInstance() {
        return instance;
    }

    public static Boolean readBoolean(ChannelBuffer data) {
        // Any non-zero byte reads as true, so 0x02 decodes to true and is written back as 1.
        return new Boolean(data.readByte() != 0);
    }

    public static void writeBoolean(final ChannelBuffer data, final Boolean value) {
        data.writeByte((value.booleanValue() ? 1 : 0));
    }

    @Override
    public final void writeValue(ChannelBuffer data, Object value) {
        writeBoolean(data, (Boolean) value);
    }

    @Override
    public final Object readValue(ChannelBuffer data) {
        return readBoolean(data);
    }

}
