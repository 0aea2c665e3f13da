/*
 * Reads a fragment number as an unsigned 32-bit value into a long, and writes back only its low 32
 * bits.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import org.jboss.netty.buffer.ChannelBuffer;

public class FragmentNumberHelper {
    public static long readFragmentNumber(final ChannelBuffer buffer) {
        return buffer.readUnsignedInt();
    }

    public static void writeFragmentNumber(final ChannelBuffer buffer, final long frag_num) {
        buffer.writeInt((int) frag_num);
    }
}
