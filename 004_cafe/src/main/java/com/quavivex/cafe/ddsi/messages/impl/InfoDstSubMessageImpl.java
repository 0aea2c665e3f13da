/*
 * Reads and writes an INFO_DST submessage, whose only body is a destination GUID prefix held in
 * the shared ReceiverContextImpl rather than in a message object.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;
import com.quavivex.cafe.ddsi.messages.utilities.RtpsConstants;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public class InfoDstSubMessageImpl 
{

	public static void readInfoDstSubMessage(ReceiverContextImpl receiverContext, ChannelBuffer buffer)
	{
		// Skips the 4-byte submessage header, so the reader index must sit at its start.
		buffer.readerIndex(buffer.readerIndex() + 4);
		if(receiverContext.destGuidPrefix == null)
			receiverContext.destGuidPrefix = new byte[RtpsConstants.GUID_PREFIX_LENGTH];
		// Fills the existing array in place, so any other reference to that array also sees the
		// new prefix.
		buffer.readBytes(receiverContext.destGuidPrefix, 0, RtpsConstants.GUID_PREFIX_LENGTH);
	}
	
	public static void writeInfoDstSubMessage(ReceiverContextImpl receiverContext, ChannelBuffer buffer) 
	{
		boolean isLittleEndian = (buffer.order() == ByteOrder.LITTLE_ENDIAN);
		byte headerFlags = (byte) (isLittleEndian ? 0x01 : 0x00);
		
		buffer.writeByte(MessageTypeHelper.INFO_DST);
		buffer.writeByte(headerFlags);
		buffer.writeShort(12);
		if(receiverContext.destGuidPrefix != null)
			buffer.writeBytes(receiverContext.destGuidPrefix, 0, RtpsConstants.GUID_PREFIX_LENGTH);
		else
		{
			// Eight plus four zero bytes keep the body at the 12 octets declared in the header.
			buffer.writeLong(0);
			buffer.writeInt(0);
		}
	}
}
