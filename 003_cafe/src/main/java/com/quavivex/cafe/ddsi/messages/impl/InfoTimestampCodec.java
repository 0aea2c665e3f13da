/*
 * Reads and writes the RTPS submessage with ID 9, which sets or clears the timestamp held in an
 * RtpsHeader.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.messages.parameters.TimeCodec;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class InfoTimestampCodec {
	
	private static void readFields(final RtpsHeader header, final ChannelBuffer buffer) {
		// Flags are read relative to the reader index, which must be at the submessage header.
		final byte flags = buffer.getByte(buffer.readerIndex() + 1);
		// Skips the 4-byte submessage header; the time value follows immediately.
		buffer.readerIndex(buffer.readerIndex() + 4);
		// Bit 2 set means no time follows, and the header's timestamp becomes null.
		if ((flags & 2) == 0) {
			header.timestamp = TimeCodec.readTime(buffer);
		} else {
			header.timestamp = null;
		}
	}
	
	private static void writeFields(RtpsHeader header, final ChannelBuffer buffer) {
		final boolean octetOrder = (buffer.order() == ByteOrder.LITTLE_ENDIAN);
		byte flags = (byte) (octetOrder?1:0);
		// A null timestamp is signalled by bit 2 and a body length of 0. Otherwise the 8-byte time
		// is written and the length is 8.
		flags |= (byte) ((header.timestamp != null)?0x00:2);
		buffer.writeByte(9);
		buffer.writeByte(flags);
		buffer.writeShort((header.timestamp != null)?8:0);
		
		if(header.timestamp != null) {
			TimeCodec.writeTime(buffer, header.timestamp);
		}
	}
	
}
