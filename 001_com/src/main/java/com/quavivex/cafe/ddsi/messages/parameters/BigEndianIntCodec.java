/*
 * Encodes an Integer as four bytes, most significant first. Decoding goes through
 * EntityKind.readEntityId, the same routine GuidCodec uses for the last four bytes of a GUID. One
 * shared instance serves several parameter ids.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.entities.struct.EntityKind;

import org.jboss.netty.buffer.ChannelBuffer;

public final class BigEndianIntCodec extends ParameterCodec {

    private static final BigEndianIntCodec instance = new BigEndianIntCodec();

    private BigEndianIntCodec() {
    }

    public static BigEndianIntCodec getInstance() {
        return instance;
    }

    private static Integer readInt(ChannelBuffer buffer) {
        int i = EntityKind.readEntityId(buffer);
        return new Integer(i);
    }

    private static void writeInt(ChannelBuffer buffer, Integer value) {
        int v = value.intValue();
        buffer.writeByte(v >> 24);
        buffer.writeByte((byte) (v >> 16));
        buffer.writeByte((byte) (v >> 8));
        buffer.writeByte((byte) v);
    }

    public final void writeValue(ChannelBuffer buffer, Object value) {
        int v = ((Integer)value).intValue();
        // writeByte keeps only the low eight bits, so 0x01020304 goes out as 01 02 03 04. That is
        // also why the first shift needs no cast.
        buffer.writeByte(v >> 24);
        buffer.writeByte((byte) (v >> 16));
        buffer.writeByte((byte) (v >> 8));
        buffer.writeByte((byte) v);
    }

    public final Object readValue(ChannelBuffer buffer) {
        int i = EntityKind.readEntityId(buffer);
        return new Integer(i);
    }

}
