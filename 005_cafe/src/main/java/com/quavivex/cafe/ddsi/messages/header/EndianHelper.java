/*
 * Static helpers that read a 16-bit field whose byte order is chosen by a submessage flags byte,
 * and that test bit 0 of such a byte.
 */
package com.quavivex.cafe.ddsi.messages.header;

import com.quavivex.cafe.dcps.keys.EnumKeyWriter;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class EndianHelper
{
    private static int readEndianShort(final ChannelBuffer buf,
            final byte flags)
    {
        // When the flag-derived order matches the buffer's own order, the buffer reads the short
        // directly; otherwise the two bytes are combined low byte first.
        if(EnumKeyWriter.isLittleEndian(flags) == (buf.order() == ByteOrder.LITTLE_ENDIAN))
        {
            return buf.readUnsignedShort();
        }
        else
        {
            // Example: bytes 0x1C 0x00 give 0x1C + (0x00 << 8) = 28.
            return (int)(buf.readUnsignedByte() + (buf.readUnsignedByte() << 8));
        }
    }

    private static boolean isLittleEndianFlag(final byte flags)
    {
        if ((flags & 0x1) == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

}
