/*
 * Maps Booleans to a single byte through a shared singleton: reading treats any non-zero byte as
 * true, so 0x02 reads as true, and writing always emits 1 or 0.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public class BooleanSerializer extends Serializer<Boolean> {


		private static final BooleanSerializer instance = new BooleanSerializer();

		private BooleanSerializer() {
		}

		public static BooleanSerializer GetInstance() {
			return instance;
		}

		public Boolean readValue(ChannelBuffer buf) {
			int	 booleanValue = buf.readByte();
			boolean value = true;
			if (booleanValue == 0)
				value = false;
			return new Boolean( value );
		}


		public void writeValue(ChannelBuffer buf, Boolean value) {
			boolean booleanValue = value.booleanValue();
			byte booleanByte = 0;
			if (booleanValue)
				booleanByte = 1;
			buf.writeByte(booleanByte);
		}
	

}
