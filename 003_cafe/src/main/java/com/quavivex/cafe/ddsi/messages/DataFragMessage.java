/*
 * Accessors for a fragmented data submessage: inline-QoS and key flags, writer sequence number,
 * fragment numbering and sizes, and the payload buffers.
 */
package com.quavivex.cafe.ddsi.messages;

import org.jboss.netty.buffer.ChannelBuffer;

public interface DataFragMessage extends SizedSubMessage {

	boolean hasInlineQos();

	boolean hasKey();

	short getOctetsToInlineQos();

	long getWriterSN();

	long getFragmentStartingNum();

	int getFragmentsInSubmessage();

	int getFragmentSize();

	long getSampleSize();

	ChannelBuffer getSerializedPayload();

	int getPayloadLength();

	ChannelBuffer getInlineQos();

}
