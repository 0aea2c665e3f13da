/*
 * Reads and writes an INFO_TS submessage, which sets or clears the timestamp held in a
 * ReceiverContextImpl.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.messages.parameters.TimeSerializer;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public class InfoTimestampSubMessageImpl{

	public static void readInfoTimestmapSubMessage(ReceiverContextImpl receiverContext, ChannelBuffer buffer)
	{
		byte flags = buffer.getByte(buffer.readerIndex() + 1);
		buffer.readerIndex(buffer.readerIndex() + 4);
		// A clear 0x02 bit means a time follows; otherwise haveTimeStamp and timestamp are both
		// cleared and nothing more is read.
		if((flags & 0x02)==0)
		{
			receiverContext.haveTimeStamp = true;
			receiverContext.timestamp = TimeSerializer.readTime(buffer);
		}
		else
		{
			receiverContext.haveTimeStamp = false;
			receiverContext.timestamp = null;
		}
	}
	
	public static void writeInfoTimestmapSubMessage(ReceiverContextImpl receiverContext, ChannelBuffer buffer) 
	{
		boolean isLittleEndian = buffer.order() == ByteOrder.LITTLE_ENDIAN;
		byte headerFlags = (byte) (isLittleEndian ? 0x01 : 0x00);
		// Bit 0x02 is set exactly when there is no timestamp, which matches the reader's test.
		headerFlags = (byte) (receiverContext.haveTimeStamp ? headerFlags : headerFlags | 0x02);
		
		buffer.writeByte(9);
		buffer.writeByte(headerFlags);
		// 8 octets are taken as the size that TimeSerializer.writeTime emits; with no timestamp
		// the body is empty.
		short octetsToNextHeader   = (short) (receiverContext.haveTimeStamp ? 8 : 0);
		buffer.writeShort(octetsToNextHeader);
		
		if(receiverContext.haveTimeStamp)
		{
			TimeSerializer.writeTime(buffer, receiverContext.timestamp);
		}
	}
}
