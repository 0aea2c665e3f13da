package com.quavivex.cafe.ddsi.messages;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Implementations read and write in place, advancing the buffer's reader or writer index.
 */
public interface WireSerializable{
	/**
	 * read this object from buffer, starting at its reader index.
	 * @param buffer
	 */
	void readFrom(ChannelBuffer buffer);
	
	/**
	 * write this object to buffer, starting at its writer index.
	 * @param buffer
	 */
	void writeTo(ChannelBuffer buffer);
	
	
}
