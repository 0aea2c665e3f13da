/*
 * Reads and writes plain 32-bit ints in the buffer's byte order, through a singleton instance.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public class IntSerializer extends Serializer<Integer> {
	
	private static final IntSerializer instance = new IntSerializer();

	private IntSerializer() {
	}

	public static IntSerializer GetInstance() {
		return instance;
	}
	
		public Integer readValue(ChannelBuffer buf) {
		
			Integer value = buf.readInt();
			return new Integer( value.intValue() );
		}

	@Override
	public void writeValue(ChannelBuffer buf, Integer value) {
		buf.writeInt(value);
	}
	

}
