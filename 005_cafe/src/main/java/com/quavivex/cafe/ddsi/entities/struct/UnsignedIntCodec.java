/*
 * Carries an unsigned 32-bit value in a long. Writing keeps the low 32 bits, so 4294967295
 * round-trips.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import org.jboss.netty.buffer.ChannelBuffer;

@SuppressWarnings("unused")
public final class UnsignedIntCodec{
	private static long readUnsignedInt(final ChannelBuffer buf) {
		return buf.readUnsignedInt();
	}

	private static void writeUnsignedInt(final ChannelBuffer buf, long value) {
		buf.writeInt((int)value);
	}
}
