/*
 * Reads and writes a 64-bit sequence number as a signed high 32-bit word followed by an unsigned
 * low word.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import org.jboss.netty.buffer.ChannelBuffer;

public class SequenceNumberHelper {
    public static long readSequenceNumber(ChannelBuffer buf) {
        long high = buf.readInt();
        long low = buf.readUnsignedInt();
        // For example, words 1 and 2 give 4294967298.
        return (high << 32) + low;
    }
    
    public static void writeSequenceNumber (ChannelBuffer buf, long seq_num) {
        long high = seq_num >> 32;
        int low = (int)seq_num;
        buf.writeInt((int)high);
        buf.writeInt(low);
    }
}
