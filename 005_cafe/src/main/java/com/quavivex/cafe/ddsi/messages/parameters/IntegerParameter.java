/*
 * Carries an Integer parameter value as one signed 32-bit word in the buffer's byte order, using a
 * single shared instance.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public final class IntegerParameter extends ParameterCodec
{
    private static final IntegerParameter instance = new IntegerParameter();

    private IntegerParameter() { }

    public static IntegerParameter getInstance() { return instance; }

    /**
     * The int from readInt is autoboxed to Integer.
     */
    private static Integer readInteger(ChannelBuffer buffer)        { return buffer.readInt(); }

    private static void writeInteger(ChannelBuffer buffer, Integer val) {
        buffer.writeInt(val.intValue());
    }

    /**
     * A null obj fails on intValue() after the inherited write has already reserved the length
     * field.
     */
    @Override
    public final void writeValue(ChannelBuffer buf, Object obj) {
        buf.writeInt(((Integer)obj).intValue());
    }

    @Override
    public final Object readValue(ChannelBuffer buf) {
        return buf.readInt();
    }
}
