/*
 * Wraps a byte-array address and has static helpers to write and read a timestamp block. The block
 * is a 4-byte lead-in with flags and length, then an 8-byte time when one is present. Flag bit 1
 * marks the absent case.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.parameters.TimeCodec;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class InfoTimestamp {
	private byte[] address;

	public InfoTimestamp(final byte[] address) {
		super();
		this.address = new byte[16];
		// Stores the caller's array itself, not the 16-byte array made just before.
		this.address = address;
	}
	
	private void setAddress(byte[] address) {
		this.address = address;
	}

	public final byte[] getAddress() {
		return address;
	}

	public InfoTimestamp() {
		super();
	}

	private static void readTimestamp(final RtpsHeader rv, ChannelBuffer buff) {
		// getByte(1) is an absolute index, so the block must begin at buffer index 0. The reader
		// then skips its 4-byte lead-in.
		byte flags = buff.getByte(1);
		buff.readerIndex(buff.readerIndex() + 4);
		boolean invalidate = (flags & 0x2L) != 0;
		if (!invalidate)
			rv.timestamp = TimeCodec.readTime(buff);
		else
			rv.timestamp = null;
	}

	public static void writeTimestamp(final RtpsHeader rv, ChannelBuffer buff) {
		boolean endianness = buff.order() == ByteOrder.LITTLE_ENDIAN;
		byte flags = (byte) 0;
		flags |= endianness ? (1L << 0x0) : 0;
		// Bit 1 set means no timestamp; the length then becomes 0 and no time bytes follow.
		flags |= rv.timestamp != null ? 0 : (1L << 0x1);
		buff.writeByte(9);
		buff.writeByte(flags);
		buff.writeShort(rv.timestamp != null ? 8 : 0);
		if (rv.timestamp != null)
			TimeCodec.writeTime(buff, rv.timestamp);
	}

}
