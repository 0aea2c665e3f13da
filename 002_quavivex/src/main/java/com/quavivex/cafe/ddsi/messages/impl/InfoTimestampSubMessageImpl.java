/*
 * Reads and writes the timestamp info sub-message, storing the time in the shared receiver context
 * or taking it from there. Flag 0x2 marks the timestamp as invalid. Reading such a sub-message
 * nulls the context timestamp, and writing sets the flag with a zero length when no timestamp is
 * held.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.messages.parameters.TimeSerializer;
import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public class InfoTimestampSubMessageImpl {

	public static void readInfoTimestmapSubMessage(ReceiverContextImpl context,
			ChannelBuffer buffer) {

		byte flags = buffer.getByte(buffer.readerIndex() + 1);
		buffer.readerIndex(buffer.readerIndex() + 4);
		
		if( (flags & 0x2) == 0 )
			context.timestamp = TimeSerializer.readTime(buffer);
		else
			context.timestamp = null;
		
	}

	public static void writeInfoTimestmapSubMessage(ReceiverContextImpl context,
			ChannelBuffer buffer) {
		boolean isLittleEndian = buffer.order() == ByteOrder.LITTLE_ENDIAN;
		byte headerFlags = (byte) (isLittleEndian ? 0x1 : 0x0);
		headerFlags |=  (context.timestamp != null ) ? 0x0 : 0x2;

		buffer.writeByte(MessageTypeHelper.INFO_TS);
		buffer.writeByte(headerFlags);
		// readSubMessage does not widen a zero length to the end of the message for this id.
		buffer.writeShort((context.timestamp != null) ? 8 : 0 );
		if (context.timestamp != null)
			TimeSerializer.writeTime(buffer, context.timestamp);


	}

}
