/*
 * Reads and writes an id 9 submessage holding an optional timestamp in RtpsHeader.timestamp. Flag
 * bit 2 marks that no timestamp follows, so a null timestamp written here is read back as null.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.messages.parameters.TimeParameter;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class InfoTimestampCodec 
{

	private static void readBody(final RtpsHeader msg, final ChannelBuffer buffer)
	{
		// The flags byte is the second byte of the submessage, read relative to the reader index.
		byte flags = buffer.getByte(buffer.readerIndex() + 1);
		// Skips the 4-byte header after peeking at its flags.
		buffer.readerIndex(buffer.readerIndex() + 4);

		// Bit 2 clear means a timestamp follows; bit 2 set leaves timestamp null.
		if ((flags & 0x2) == 0) {
			msg.timestamp = TimeParameter.readTime(buffer);			
		} else {
			msg.timestamp = null;
		}
	}

	private static void writeBody(final RtpsHeader msg, final ChannelBuffer buffer)
	{
		// A little-endian buffer with no timestamp gives flags 1 | 2 = 3 and a length of 0.
		byte flags = (byte) (((buffer.order() == ByteOrder.LITTLE_ENDIAN) ? (byte)1 : (byte)0 ) | 
				((msg.timestamp != null) ? (byte)0 : (byte)0x2));
		buffer.writeByte(9);
		buffer.writeByte(flags);
		// Declares 8 body bytes when a timestamp is present and 0 otherwise.
		int size = msg.timestamp != null ? 8 : 0;
		buffer.writeShort(size);

		if (msg.timestamp != null) {
			TimeParameter.writeTime(buffer, msg.timestamp);
		}
	}
}
