/*
 * Holds private helpers that read and write a 32-bit int directly on a buffer.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public final class IntCodec {
	private static int readInt(ChannelBuffer buffer) {
		return buffer.readInt();
	}

	private static void writeInt(ChannelBuffer buffer, int v) {
		buffer.writeInt(v);
	}
}
