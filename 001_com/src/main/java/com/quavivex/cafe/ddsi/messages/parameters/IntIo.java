/*
 * Wraps ChannelBuffer's four-byte int read and write, using the buffer's own byte order.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public final class IntIo {

    private static int readInt(ChannelBuffer buffer) {
        return buffer.readInt();
    }

    private static void writeInt(ChannelBuffer buffer, int value) {
        buffer.writeInt(value);
    }

}
