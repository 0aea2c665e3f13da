/*
 * Private static helpers that split a 64-bit sequence number into a signed high 32-bit word
 * followed by an unsigned low word, using the same layout as the helpers in ContentFilterProperty.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Codec for 64-bit sequence number
 */
public final class SequenceNumberCodec
{
    private static long readSequenceNumber( ChannelBuffer buf )
    {
        long temp = buf.readInt();
        long result = ( temp << 32 ) + buf.readUnsignedInt();
        return result;
    }

    private static void writeSequenceNumber( ChannelBuffer buf, long l )
    {
        long temp = ( l >> 32 );
        int high = ( int ) temp;
        int low = ( int ) ( l );

        buf.writeInt( high );
        buf.writeInt( low );
    }

}
