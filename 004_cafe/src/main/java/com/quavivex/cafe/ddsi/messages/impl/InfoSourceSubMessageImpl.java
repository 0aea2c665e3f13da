/*
 * Reads and writes an INFO_SRC submessage, moving protocol version bytes, vendor id bytes and a
 * source GUID prefix between the wire and a ReceiverContextImpl.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;
import com.quavivex.cafe.ddsi.messages.utilities.RtpsConstants;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public class InfoSourceSubMessageImpl 
{
	public static void readInfoSourceSubMessage(ReceiverContextImpl receiverContext, ChannelBuffer buffer)
	{
		// Skips the 4-byte header plus the 4 zero bytes that the writer puts before the version.
		buffer.readerIndex(buffer.readerIndex() + 8);
		receiverContext.sourceVersionMajor = buffer.readByte();
		receiverContext.sourceVersionMinor = buffer.readByte();
		receiverContext.sourceVendorIdMajor = buffer.readByte();
		receiverContext.sourceVendorIdMinor = buffer.readByte();
		
		// Copies into the existing sourceGuidPrefix array, which must already be non-null and at
		// least GUID_PREFIX_LENGTH long.
		buffer.readBytes(receiverContext.sourceGuidPrefix, 0, RtpsConstants.GUID_PREFIX_LENGTH);
	}
	
	public static void writeInfoSourceSubMessage(ReceiverContextImpl receiverContext, ChannelBuffer buffer) 
	{
		boolean isLittleEndian = buffer.order() == ByteOrder.LITTLE_ENDIAN;
		byte headerFlags = (byte) (isLittleEndian ? 0x01 : 0x00);
		
		buffer.writeByte(MessageTypeHelper.INFO_SRC);
		buffer.writeByte(headerFlags);
		// 20 counts the 4 zero bytes, the 4 version and vendor bytes and a 12-byte prefix.
		buffer.writeShort(20);
		buffer.writeInt(0);
		
		buffer.writeByte(receiverContext.sourceVersionMajor);
		buffer.writeByte(receiverContext.sourceVersionMinor);
		buffer.writeByte(receiverContext.sourceVendorIdMajor);
		buffer.writeByte(receiverContext.sourceVendorIdMinor);
		
		buffer.writeBytes(receiverContext.sourceGuidPrefix, 0, RtpsConstants.GUID_PREFIX_LENGTH);
	}
}
