/*
 * Carries an unsigned 32-bit value in a Long.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public class LongSerializer extends Serializer<Long> {
	private static final LongSerializer instance = new LongSerializer();

	private LongSerializer() {
	}

	public static LongSerializer GetInstance() {
		return instance;
	}

	@Override
	public Long readValue(ChannelBuffer buf) {
		// 0xFFFFFFFF reads as 4294967295.
		long value = buf.readUnsignedInt();
		return new Long(value);
	}


	@Override
	public void writeValue(ChannelBuffer buf, Long value) {
		// Only the low 32 bits are written, so a value of 2^32 is written as 0.
		buf.writeInt((int) value.longValue());
	}
}
