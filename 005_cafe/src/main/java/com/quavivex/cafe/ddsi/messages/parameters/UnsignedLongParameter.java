/*
 * Carries a Long as an unsigned 32-bit word. Reading widens it to a non-negative long, and writing
 * keeps only the low 32 bits.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public final class UnsignedLongParameter extends ParameterCodec
{
    private static final UnsignedLongParameter instance = new UnsignedLongParameter();

    private UnsignedLongParameter() { }

    public static UnsignedLongParameter getInstance() { return instance; }

    private static Long readUnsignedLong(ChannelBuffer buffer)        { return new Long(buffer.readUnsignedInt()); }

    private static void writeUnsignedLong(ChannelBuffer buffer, Long val) {
        buffer.writeInt((int)val.longValue());
    }

    @Override
    public final void writeValue(ChannelBuffer buf, Object obj) {
        // The cast drops the upper 32 bits, so 4294967296 is written as 0. 4294967295 is written
        // as 0xFFFFFFFF and is read back unchanged by readUnsignedInt.
        buf.writeInt((int)((Long)obj).longValue());
    }

    @Override
    public final Object readValue(ChannelBuffer buf) {
        long tmp = buf.readUnsignedInt();
        return new Long(tmp);
    }
}
