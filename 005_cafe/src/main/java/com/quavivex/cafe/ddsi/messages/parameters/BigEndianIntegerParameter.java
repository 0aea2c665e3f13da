/*
 * Singleton codec that writes an Integer parameter value as four bytes, most significant first,
 * and reads it back through EntityKind.readInt.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

import com.quavivex.cafe.ddsi.entities.struct.EntityKind;

public final class BigEndianIntegerParameter extends ParameterCodec   {

    /**
     * Returned by getInstance; the class has no instance fields, so one shared object serves every
     * caller.
     */
    private static final BigEndianIntegerParameter INSTANCE = new BigEndianIntegerParameter();

    private BigEndianIntegerParameter() {
        super();
    }

    public static BigEndianIntegerParameter getInstance() {
        return INSTANCE;
    }

    private static Integer readInteger(ChannelBuffer buffer) {
        return new Integer(EntityKind.readInt(buffer));
    }

    private static void writeInteger(ChannelBuffer b, Integer v) {
        int iv = v;
        b.writeByte((iv >> 24));
        b.writeByte((byte)(iv >> 16));
        b.writeByte((byte)(iv >> 8));
        b.writeByte((byte)iv);
    }


    @Override
    public final void writeValue(ChannelBuffer b, Object v) {
        Integer iv = (Integer) v;
        // Each writeByte keeps only the low 8 bits, so 0x12345678 goes out as 12 34 56 78; a null
        // value fails when it is unboxed here.
        b.writeByte((iv >> 24));
        b.writeByte((byte)(iv >> 16));
        b.writeByte((byte)(iv >> 8));
        b.writeByte((byte)(int) iv);
    }


    @Override
    public final Object readValue(ChannelBuffer b) {
        return new Integer(EntityKind.readInt(b));
    }

}
