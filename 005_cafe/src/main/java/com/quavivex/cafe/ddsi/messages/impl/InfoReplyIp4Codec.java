/*
 * Reads and writes a 16-byte submessage made of a 4-byte header and a 12-byte destination guid
 * prefix held in RtpsHeader.infoDstGuidPrefix. Reading follows the same steps as readSubmessage's
 * handling of id 14, and writing emits id 14.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Codes and decodes the destination guid prefix submessage from the {@link ChannelBuffer}
 */
public final class InfoReplyIp4Codec
{
    private static void readInfoReplyIp4(RtpsHeader ctx, ChannelBuffer buf) {
        // Skips the 4-byte header, so the caller must position the reader index at it.
        buf.readerIndex( buf.readerIndex()+4);
        // Allocates the prefix once, then fills it in place.
        if (ctx.infoDstGuidPrefix==null) ctx.infoDstGuidPrefix = new byte[12];
        buf.readBytes(ctx.infoDstGuidPrefix, 0, 12);
    }

    private static void writeInfoReplyIp4(RtpsHeader ctx,ChannelBuffer buf) {
        final boolean littleEndian = (buf.order() == ByteOrder.LITTLE_ENDIAN);
        // Bit 0 is set for little-endian buffers, so the flag tells readers which byte order to
        // use.
        byte flags = (byte)(littleEndian?0x01:0x00);
        buf.writeByte(14);
        buf.writeByte(flags);
        buf.writeShort(12);  // this submessage size is 12 fixed size

        if (ctx.infoDstGuidPrefix != null)
            buf.writeBytes(ctx.infoDstGuidPrefix, 0, 12);
        else
        {
            // With no prefix, 8 + 4 zero bytes keep the body at the declared 12 bytes.
            buf.writeLong(0);
            buf.writeInt(0);
        }
    }

}
