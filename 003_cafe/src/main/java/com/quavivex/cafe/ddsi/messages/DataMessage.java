/*
 * Accessors for a data submessage: inline-QoS, payload and key flags, writer sequence number, and
 * the inline-QoS and payload buffers.
 */
package com.quavivex.cafe.ddsi.messages;

import org.jboss.netty.buffer.ChannelBuffer;

public interface DataMessage extends SizedSubMessage {

	boolean hasInlineQos();

	boolean hasDataPayload();

	boolean hasKey();

	short getOctetsToInlineQos();

	long getWriterSN();

	ChannelBuffer getInlineQos();

	ChannelBuffer getSerializedPayload();

	@Override
	String toString();

}
