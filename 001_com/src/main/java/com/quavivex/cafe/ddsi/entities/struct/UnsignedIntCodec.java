/*
 * Private helpers that read a 32-bit word as a non-negative long, and write a long by keeping only
 * its low 32 bits.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Codec for 32-bit unsigned integer
 */
public final class UnsignedIntCodec
{
    private static long readUnsignedInt( ChannelBuffer buf )
    {
        return buf.readUnsignedInt();
    }

    private static void writeUnsignedInt( ChannelBuffer buf, long value )
    {
        buf.writeInt( ( int ) value );
    }

}
