/*
 * Reads and writes the 16 RTPS message header bytes held in an RtpsHeader: 2 protocol version
 * bytes, 2 vendor id bytes, then the 12-byte GUID prefix, in that order, advancing the buffer's
 * index as it goes.
 */
package com.quavivex.cafe.ddsi.messages.header;

import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;

import org.jboss.netty.buffer.ChannelBuffer;

public final class RtpsHeaderCodec {
	public static final int PROTOCOL_VERSION_LENGTH = 2;
	public static final int GUID_PREFIX_LENGTH = 12;

	private static void readHeader(final ChannelBuffer cb, final RtpsHeader context) {
		context.protocolVersionMajor = cb.readByte();
		context.protocolVersionMinor = cb.readByte();
		context.vendorIdHigh = cb.readByte();
		context.vendorIdLow = cb.readByte();
		cb.readBytes(context.guidPrefix,0,GUID_PREFIX_LENGTH);
	}

	public static void writeHeader(final ChannelBuffer cb, final RtpsHeader context) {
        cb.writeByte(context.protocolVersionMajor);
        cb.writeByte(context.protocolVersionMinor);
        cb.writeByte(context.vendorIdHigh);
        cb.writeByte(context.vendorIdLow);
        // guidPrefix must hold at least GUID_PREFIX_LENGTH bytes, or the copy throws.
        cb.writeBytes(context.guidPrefix,0,GUID_PREFIX_LENGTH);
	}
}
