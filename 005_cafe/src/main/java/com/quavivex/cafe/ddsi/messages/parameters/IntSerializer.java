/*
 * Two private static helpers that read and write a single 32-bit int on a ChannelBuffer.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public final class IntSerializer {

    private static int readInt(ChannelBuffer data) {
        return data.readInt();
    }

    private static void writeInt(ChannelBuffer data, int value) {
        data.writeInt(value);
    }

}
