/*
 * Reads and writes an INFO_REPLY submessage, moving a unicast reply locator list and an optional
 * multicast list between the wire and a ReceiverContextImpl. Flag 0x02 marks that a multicast list
 * follows. The reader tests that flag, and the writer sets it under the same non-empty test it
 * uses to decide whether to write the list.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.Locator;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public class InfoReplySubMessageImpl 
{
	public static void readInfoReplySubMessage(ReceiverContextImpl receiverContext, ChannelBuffer buffer)
	{
		// The flags byte is read relative to the reader index without moving it. That is the
		// second header byte, as the reader index must be at this submessage's header.
		byte flags = buffer.getByte(buffer.readerIndex() + 1);
		buffer.readerIndex(buffer.readerIndex() + 4);
		
		// The count is unsigned; checkLocatorCount caps it at the readable byte count, which is an
		// int, so the cast to int below cannot overflow.
		long numLocators = buffer.readUnsignedInt();
		checkLocatorCount(numLocators, buffer);
		receiverContext.unicastReplyLocatorList = new Locator[(int) numLocators];
		for (int i = 0; i < numLocators; i++) 
		{
			receiverContext.unicastReplyLocatorList[i] = Locator.readLocator(buffer);
		}
		
		// When this flag is clear, the context's multicast list is left as it was.
		if((flags & 0x02) == 0x02)
		{
			numLocators = buffer.readUnsignedInt();
			checkLocatorCount(numLocators, buffer);
			receiverContext.multicastReplyLocatorList = new Locator[(int) numLocators];
			for (int i = 0; i < numLocators; i++) 
			{
				receiverContext.multicastReplyLocatorList[i] = Locator.readLocator(buffer);
			}
		}
	}

	/**
	 * Rejects a count above the remaining bytes before any array is sized from it, e.g. a count of
	 * 5000000 with 100 readable bytes throws at once instead of allocating.
	 */
	private static void checkLocatorCount(long numLocators, ChannelBuffer buffer)
	{
		if (numLocators > buffer.readableBytes())
		{
			throw new IndexOutOfBoundsException("Locator count " + numLocators
					+ " exceeds readable bytes " + buffer.readableBytes());
		}
	}

	public static void writeInfoReplySubMessage(ReceiverContextImpl receiverContext, ChannelBuffer buffer) 
	{
		boolean isLittleEndian = buffer.order() == ByteOrder.LITTLE_ENDIAN;
		byte headerFlags = (byte) (isLittleEndian ? 0x01 : 0x00);
		
		if(receiverContext.multicastReplyLocatorList !=null && receiverContext.multicastReplyLocatorList.length > 0)
		{
			headerFlags = (byte) (headerFlags | 0x02); 
		}
		
		buffer.writeByte(15);
		buffer.writeByte(headerFlags);
		int octetsToNextHeader   = 0;
		// This is a placeholder, overwritten at the end because the locator lists vary in length.
		buffer.writeShort(octetsToNextHeader);
		int bodystart = buffer.writerIndex();
		
		if(receiverContext.unicastReplyLocatorList != null)
		{
			buffer.writeInt(receiverContext.unicastReplyLocatorList.length);
			for (Locator locator : receiverContext.unicastReplyLocatorList) 
			{
				locator.write(buffer);
			}
		}
		else
		{
			// A null unicast list goes out as a count of zero, so the reader always finds a count.
			buffer.writeInt(0);
		}
		
		if(receiverContext.multicastReplyLocatorList !=null && receiverContext.multicastReplyLocatorList.length > 0)
		{
			buffer.writeInt(receiverContext.multicastReplyLocatorList.length);
			for (Locator locator : receiverContext.multicastReplyLocatorList) 
			{
				locator.write(buffer);
			}
		}
		
		// Patch the octetsToNextHeader value
		octetsToNextHeader = buffer.writerIndex() - bodystart;
		// The short just before bodystart receives the body length, e.g. 4 when only a zero
		// unicast count was written.
		buffer.setShort(bodystart-2, octetsToNextHeader);
	}
}
