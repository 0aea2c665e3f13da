/*
 * Reads and writes the fixed 16-byte layout of an RtpsHeader: protocol version major and minor,
 * vendor id major and minor, then a 12-byte guid prefix, in the same order in both directions.
 */
package com.quavivex.cafe.ddsi.messages.header;

import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;

import org.jboss.netty.buffer.ChannelBuffer;

public final class RtpsHeaderCodec
{
    public static final int VERSION_LENGTH = 2;

    public static final int GUID_PREFIX_LENGTH = 12;

    /**
     * ctx.guidPrefix must already be an array of at least 12 bytes; the read fills it in place
     * rather than allocating.
     */
    private static void readRtpsHeader(final ChannelBuffer buf,
                                       final RtpsHeader ctx)
    {
        ctx.protocolVersionMajor = buf.readByte();
        ctx.protocolVersionMinor = buf.readByte();
        ctx.vendorIdMajor = buf.readByte();
        ctx.vendorIdMinor = buf.readByte();
        buf.readBytes(ctx.guidPrefix, 0, GUID_PREFIX_LENGTH);
    }

    /**
     * Writes exactly the fields readRtpsHeader reads, in the same order, so the two must change
     * together.
     */
    public static void writeRtpsHeader(final ChannelBuffer buf,
                                       final RtpsHeader ctx)
    {
        buf.writeByte(ctx.protocolVersionMajor);
        buf.writeByte(ctx.protocolVersionMinor);
        buf.writeByte(ctx.vendorIdMajor);
        buf.writeByte(ctx.vendorIdMinor);
        buf.writeBytes(ctx.guidPrefix, 0, GUID_PREFIX_LENGTH);
    }

}
