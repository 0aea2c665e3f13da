/*
 * Encodes an Integer as one four-byte int in the buffer's own byte order, using
 * ChannelBuffer.readInt and writeInt. ParameterListCodec shares the one instance across several
 * parameter ids.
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
		Integer value = buffer.readInt();
		return new Integer(value);
	}

	private static void writeInteger(ChannelBuffer buffer, Integer value) {
		buffer.writeInt(value);
	}

	public final void writeValue(ChannelBuffer buffer, Object value) {
		// A null value throws NullPointerException at intValue.
		buffer.writeInt(((Integer)value).intValue());        
	}

	public final Object readValue(ChannelBuffer buffer) {
		Integer value = buffer.readInt();
		return new Integer(value);
	}

}
