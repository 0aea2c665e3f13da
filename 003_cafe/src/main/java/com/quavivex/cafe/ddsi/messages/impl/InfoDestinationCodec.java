/*
 * Reads and writes the submessage with id 14, which carries a 12-byte secondary GUID prefix into
 * or out of the shared RtpsHeader. Reading starts at the id byte and skips the 4-byte header.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class InfoDestinationCodec{

	private static void readGuidPrefix(RtpsHeader toPopulate, ChannelBuffer cb) {
		cb.readerIndex(cb.readerIndex() + 4);
		if (toPopulate.secondaryGuidPrefix == null){
			toPopulate.secondaryGuidPrefix = new byte[12];
        }
		cb.readBytes(toPopulate.secondaryGuidPrefix, 0, 12);
	}
	
	private static void writeGuidPrefix(RtpsHeader toWrite, ChannelBuffer cb) {
        byte flags = (byte)((cb.order()==ByteOrder.LITTLE_ENDIAN)? 0x01 : 0x00);
		cb.writeByte(14);
		cb.writeByte(flags);
		cb.writeShort(12);
		if (toWrite.secondaryGuidPrefix != null) {
			cb.writeBytes(toWrite.secondaryGuidPrefix,0,12);
		} else {
			// A null prefix writes 12 zero bytes, 8 plus 4, so the declared length of 12 still
			// holds.
			cb.writeLong(0);
			cb.writeInt(0);
		}
	}
}
