/*
 * Encodes a long as two big-endian ints. Reading the low half unsigned stops sign extension, so -1
 * round-trips as ffffffff ffffffff.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import org.jboss.netty.buffer.ChannelBuffer;

@SuppressWarnings("unused")
public final class LongCodec{
	private static long readLong(ChannelBuffer in) {
		long hi = in.readInt();
		long lo = in.readUnsignedInt();
		return (hi << 32) + lo;
	}

	private static void writeLong(ChannelBuffer out, long value) {
		long hi = value >> 32;
		int lo = (int)value;
		out.writeInt((int)hi);
		out.writeInt(lo);
	}
}
