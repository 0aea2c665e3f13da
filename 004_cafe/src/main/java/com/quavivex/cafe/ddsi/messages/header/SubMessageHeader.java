/*
 * Reads the submessage length field in the byte order given by bit 0 of the submessage flags,
 * whatever the order set on the buffer.
 */
package com.quavivex.cafe.ddsi.messages.header;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public class SubMessageHeader {
	
	/**
	 * When the flag order matches the buffer order, one unsigned short read is enough. Otherwise
	 * two bytes are combined by hand; Java evaluates left to right, so the first byte read is the
	 * low one for little endian and the high one for big endian. Example: bytes 0x10 0x00, flag
	 * set, big-endian buffer: 0x10 + (0x00 << 8) = 16.
	 */
	public static int readOctetsToNextHeader(ChannelBuffer buffer,byte flags){		
		boolean isLittleEndian = isLittleEndian(flags);
		if (isLittleEndian) {			
			if (buffer.order() == ByteOrder.LITTLE_ENDIAN) {
				return buffer.readUnsignedShort();
			} else {
				return buffer.readUnsignedByte() + (buffer.readUnsignedByte() << 8);
			}
		} else {
			if (buffer.order() == ByteOrder.BIG_ENDIAN) {
				return buffer.readUnsignedShort();
			} else {
				return (buffer.readUnsignedByte() << 8) + buffer.readUnsignedByte();
			}
		}
	}
	
	// Bit 0 of the submessage flags is the endianness flag
	public static boolean isLittleEndian(byte flags) {		
		return (flags & 1) == 1;
	}
}
