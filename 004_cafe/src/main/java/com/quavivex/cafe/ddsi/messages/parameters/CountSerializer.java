package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Reads and writes a count as one 32-bit int in the buffer's byte order, through a singleton
 * instance.
 */
public class CountSerializer extends Serializer<Integer> {

	private static CountSerializer instance = new CountSerializer();

	private CountSerializer() {
	}
	
	public static CountSerializer GetInstance() {
		return instance;
	}

	@Override
	public Integer readValue(ChannelBuffer buf) {
		return new Integer(buf.readInt());
	}

	@Override
	public void writeValue(ChannelBuffer buf, Integer value) {
		buf.writeInt(value);
	}
}
