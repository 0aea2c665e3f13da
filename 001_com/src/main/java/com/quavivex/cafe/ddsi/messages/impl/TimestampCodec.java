package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.messages.parameters.TimeSerializer;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Reads and writes the timestamp submessage of a message header.
 *
 *
 */
public final class TimestampCodec {

	/**
	 * Skips the submessage header and reads the timestamp, if present.
	 */
	private static void readTimestampHeader(MessageHeader header,
			ChannelBuffer buffer) {
		// read the flags field and skip the 4-byte submessage header
		byte flags = buffer.getByte(buffer.readerIndex() + 1);
		// Flags are read relative to the reader index, which must be at the submessage header.
		// The 4 skipped bytes are id, flags and the 16-bit length.
		buffer.readerIndex(buffer.readerIndex() + 4);
		// flag 0x02 set means no timestamp is present
		if ((flags & 0x02) == 0) {
			header.timestamp = TimeSerializer.readTimeValue(buffer);
		} else {
			header.timestamp = null;
		}
	}

	/**
	 * Writes the timestamp submessage for the given header.
	 * 
	 * @param header
	 * @param buffer
	 */
	public static void writeTimestamp(MessageHeader header, ChannelBuffer buffer) {
		byte flags;
		boolean littleEndian = buffer.order() == ByteOrder.LITTLE_ENDIAN;
		//check if there is a timestamp defined
		flags = (byte) ((littleEndian ? 1 : 0)
				| (header.timestamp != null ? 0 : 2));
		// Bit 0x01 follows the buffer's byte order and bit 0x02 marks no timestamp. For example, a
		// little-endian buffer with no timestamp gives flags 0x03 and length 0.
		buffer.writeByte(9);
		buffer.writeByte(flags);
		buffer.writeShort((header.timestamp != null ? 8 : 0));
		//write the timestamp if set
		if (header.timestamp != null) {
			TimeSerializer.writeTimeValue(buffer, header.timestamp);
		}
	}
}
