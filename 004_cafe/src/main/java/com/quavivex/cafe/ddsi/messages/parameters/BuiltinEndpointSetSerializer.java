package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Reads and writes the builtin endpoint set as one 32-bit int in the buffer's byte order, through
 * a shared singleton instance.
 */
public class BuiltinEndpointSetSerializer extends Serializer<Integer> {
	
	private static final BuiltinEndpointSetSerializer instance = new BuiltinEndpointSetSerializer();

	private BuiltinEndpointSetSerializer() {
	}

	public static BuiltinEndpointSetSerializer GetInstance() {
		return instance;
	}
	
		@Override
		public Integer readValue(ChannelBuffer buf) {
		
			return buf.readInt();
		}

		@Override
		public void writeValue(ChannelBuffer buf, Integer value) {
			buf.writeInt(value);
		}
	

}
