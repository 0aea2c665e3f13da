/*
 * Copies a submessage body with id 12 into and out of an RtpsHeader: protocol version, vendor id
 * and the 12-byte GUID prefix. Both methods are private and static.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class InfoSourceCodec 
{

    private static void readBody(final RtpsHeader msg, final ChannelBuffer buffer) {
        // Skips 8 bytes: the 4-byte submessage header and the 4-byte zero field that writeBody
        // emits.
        buffer.readerIndex(buffer.readerIndex() + 8);

        msg.protocolVersionMajor = buffer.readByte();
        msg.protocolVersionMinor = buffer.readByte();

        msg.vendorIdMajor = buffer.readByte();
        msg.vendorIdMinor = buffer.readByte();

        // msg.guidPrefix must hold at least 12 bytes.
        buffer.readBytes(msg.guidPrefix, 0, 12);
    }

    private static void writeBody(final RtpsHeader msg, final ChannelBuffer buffer)
    {
        byte flags = ((buffer.order() == ByteOrder.LITTLE_ENDIAN) ? (byte)1 :(byte) 0);
        buffer.writeByte(12);
        buffer.writeByte(flags);
        // 20 = 4 zero bytes + 2 version bytes + 2 vendor bytes + 12 prefix bytes.
        buffer.writeShort(20);
        buffer.writeInt(0);

        buffer.writeByte(msg.protocolVersionMajor);
        buffer.writeByte(msg.protocolVersionMinor);
        buffer.writeByte(msg.vendorIdMajor);
        buffer.writeByte(msg.vendorIdMinor);
        buffer.writeBytes(msg.guidPrefix, 0, 12);
    }
}
