/*
 * Encodes an Integer parameter value as one signed 32-bit word in the buffer's byte order, decodes
 * it back, and shares a single instance.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public final class IntParameter extends ParameterCodec
{
    private static IntParameter instance = new IntParameter();

    private IntParameter() { }

    public static IntParameter getInstance() { return instance; }

    private static Integer readInt(ChannelBuffer buffer)        { return new Integer(buffer.readInt()); }

    private static void writeInt(ChannelBuffer buffer, Integer val) {
        buffer.writeInt(val.intValue());
    }

    /**
     * The value fills exactly 4 bytes, so the inherited write adds no padding and stores a
     * value-length of 4.
     */
    @Override
    public final void writeValue(ChannelBuffer buf, Object obj) {
        buf.writeInt(((Integer)obj).intValue());
    }

    @Override
    public final Object readValue(ChannelBuffer buf) {
        return new Integer(buf.readInt());
    }
}
