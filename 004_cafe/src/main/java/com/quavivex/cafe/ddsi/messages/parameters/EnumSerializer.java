/*
 * Static helpers that carry enum values as raw 32-bit ints in the buffer's byte order.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public class EnumSerializer{
		public static int read(ChannelBuffer buf) {
			return buf.readInt();
		}
		
	
		public static void write(ChannelBuffer buf, int value) {
			buf.writeInt(value);
		}
}
