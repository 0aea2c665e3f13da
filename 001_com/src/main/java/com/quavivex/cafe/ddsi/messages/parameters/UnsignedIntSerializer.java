/*
 * Represents an unsigned 32-bit parameter as a Long. Reading takes four bytes as unsigned, giving
 * a value from 0 to 4294967295. Writing truncates the Long to its low 32 bits.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public final class UnsignedIntSerializer extends ParameterCodec {

    private static final UnsignedIntSerializer INSTANCE = new UnsignedIntSerializer();

    private UnsignedIntSerializer() {
    }

    public static UnsignedIntSerializer
            getInstance() {
        return INSTANCE;
    }

    private static Long readUnsignedInteger(ChannelBuffer buffer) {
        long i = buffer.readUnsignedInt();
        return new Long(i);
    }

    private static void
            writeUnsignedInteger(ChannelBuffer buffer, Long l) {
        buffer.writeInt((int) l.longValue());
    }

    @Override
    public final void writeValue(ChannelBuffer buffer, Object value) {
        // The cast wraps values outside the int range. 4294967295L is written as -1, bytes FF FF
        // FF FF, and reads back as 4294967295. 4294967296L would be written as 0.
        buffer.writeInt((int) ((Long) value).longValue());
    }

    @Override
    public final Object readValue(ChannelBuffer buffer) {
        long i = buffer.readUnsignedInt();
        return new Long(i);
    }
}
