/*
 * Reads and writes the RTPS submessage with ID 12. It carries protocol version, vendor id and GUID
 * prefix into or out of an RtpsHeader.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class InfoSourceCodec {

	private static void readFields(final RtpsHeader header, final ChannelBuffer buffer) {
		// Skips the 4-byte submessage header and 4 unused bytes. The prefix is read into the
		// header's existing array, which must hold at least 12 bytes.
		buffer.readerIndex(buffer.readerIndex() + 8);
		header.protocolVersionMajor = buffer.readByte();
		header.protocolVersionMinor = buffer.readByte();
		header.vendorIdHigh = buffer.readByte();
		header.vendorIdLow = buffer.readByte();
		buffer.readBytes(header.guidPrefix, 0, 12);
	}

	private static void writeFields(RtpsHeader header, final ChannelBuffer buffer) {
		final boolean octetOrder = (buffer.order() == ByteOrder.LITTLE_ENDIAN);
		byte flags = (byte) (octetOrder?1:0);
		buffer.writeByte(12);
		buffer.writeByte(flags);
		// 20 is the body size: 4 zero bytes, 2 version bytes, 2 vendor bytes and 12 prefix bytes.
		buffer.writeShort(20);
		buffer.writeInt(0);
		buffer.writeByte(header.protocolVersionMajor);
		buffer.writeByte(header.protocolVersionMinor);
		buffer.writeByte(header.vendorIdHigh);
		buffer.writeByte(header.vendorIdLow);
		buffer.writeBytes(header.guidPrefix, 0, 12);
	}

}
