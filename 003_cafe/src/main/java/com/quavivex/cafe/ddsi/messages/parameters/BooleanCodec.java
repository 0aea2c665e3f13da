/*
 * Encodes a boolean parameter value as a single byte on a channel buffer. It is a stateless
 * singleton, and the instance methods delegate to the static read and write helpers.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public final class BooleanCodec extends ParameterCodec {
	private static final BooleanCodec instance = new BooleanCodec();

	private BooleanCodec() {
	}

	public static BooleanCodec getInstance() {
		return instance;
	}

	public static Boolean readBoolean(ChannelBuffer buffer) {
		final Byte bool = buffer.readByte();
		// Any nonzero byte decodes as true, so 0x02 reads as true; only 0x00 gives false.
		return (bool == 0x0) ? new Boolean(false) : new Boolean(true);
	}

	public static void writeBoolean(ChannelBuffer buffer, Boolean boolVal) {
		// A null Boolean throws NullPointerException on unboxing before anything is written.
		buffer.writeByte(boolVal ? (byte) 0x1 : (byte) 0x0);
	}

	@Override
	public void writeValue(ChannelBuffer buffer, Object value) {
		writeBoolean(buffer, (Boolean) value);
	}

	@Override
	public Object readValue(ChannelBuffer buffer) {
		return readBoolean(buffer);
	}
}
