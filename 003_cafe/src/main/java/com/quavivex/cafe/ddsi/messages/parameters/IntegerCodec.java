/*
 * Encodes a boxed 32-bit Integer parameter value, as a stateless singleton.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public final class IntegerCodec extends ParameterCodec {

	private static final IntegerCodec instance = new IntegerCodec();

	private IntegerCodec() {
	}

	public static IntegerCodec getInstance() {
		return instance;
	}

	private static Integer readInteger(ChannelBuffer buffer) {
		final int i = buffer.readInt();
		return new Integer(i);
	}

	private static void writeInteger(ChannelBuffer buffer, Integer integer) {
		buffer.writeInt(integer);
	}

	@Override
	public void writeValue(ChannelBuffer buffer, Object value) {
		// Unboxing throws NullPointerException if the value is null.
		buffer.writeInt((Integer) value);
	}

	@Override
	public Object readValue(ChannelBuffer buffer) {
		// Reads four bytes as a signed int, so 0xFFFFFFFF decodes as -1.
		final int i = buffer.readInt();
		return new Integer(i);
	}

}
