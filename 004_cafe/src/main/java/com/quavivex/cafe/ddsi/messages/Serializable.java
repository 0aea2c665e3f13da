/*
 * Contract for types that fill themselves from, and write themselves to, a Netty ChannelBuffer.
 */
package com.quavivex.cafe.ddsi.messages;

import org.jboss.netty.buffer.ChannelBuffer;

public interface Serializable {
	
	public void read(ChannelBuffer buf);
	public void write(ChannelBuffer buf);
}
