/*
 * Decodes and encodes the reply-locator sub-message, which yields no object but stores unicast and
 * optional multicast locator lists in the shared ReceiverContextImpl. Reading peeks the flags,
 * skips the 4-byte header and reads count-prefixed locator lists. Writing emits the header with a
 * zero length, then the lists and zero padding to a 4-byte boundary, and finally patches in the
 * real length.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public class InfoReplySubMessageImpl {

	public static void readInfoReplySubMessage(ReceiverContextImpl context,
			ChannelBuffer buffer) {

		
		// The flags are read relative to the reader index, which must be at this sub-message's
		// header.
		byte flags = buffer.getByte(buffer.readerIndex() + 1);
		// Skip the id, the flags and the 2-byte length so that the unicast locator count is next.
		buffer.readerIndex(buffer.readerIndex() + 4);

		long numLocators = readLocatorCount(buffer);
		context.unicastReplyLocatorList = new Locator[(int) numLocators];
		for (int i = 0; i < numLocators; i++) {
			context.unicastReplyLocatorList[i] = Locator.readLocator(buffer);
		}

		// multicast flag set: a multicast locator list follows
		if ((flags & 0x2) == 0x2) {
			// When the flag is clear, the context keeps whatever multicast list it already held.
			numLocators = readLocatorCount(buffer);
			context.multicastReplyLocatorList = new Locator[(int) numLocators];
			for (int i = 0; i < numLocators; i++) {
				context.multicastReplyLocatorList[i] = Locator
						.readLocator(buffer);
			}
		}

	}

	private static long readLocatorCount(ChannelBuffer buffer) {
		long count = buffer.readUnsignedInt();
		// every locator occupies at least one byte of the remaining sub-message
		if (count > buffer.readableBytes())
			throw new IndexOutOfBoundsException();
		return count;
	}

	public static void writeInfoReplySubMessage(ReceiverContextImpl context,
			ChannelBuffer buffer) {
		boolean isLittleEndian = buffer.order() == ByteOrder.LITTLE_ENDIAN;
		byte headerFlags = (byte) (isLittleEndian ? 0x1 : 0x0);
		if (context.multicastReplyLocatorList != null
				&& context.multicastReplyLocatorList.length > 0)
			headerFlags |= 0x2;
		buffer.writeByte(MessageTypeHelper.INFO_REPLY);
		buffer.writeByte(headerFlags);
		buffer.writeShort(0);
		int bodystart = buffer.writerIndex();
		if (context.unicastReplyLocatorList != null) {
			buffer.writeInt(context.unicastReplyLocatorList.length);
			for (Locator locator : context.unicastReplyLocatorList) {
				locator.write(buffer);

			}
		} else
			buffer.writeInt(0);

		if (context.multicastReplyLocatorList != null
				&& context.multicastReplyLocatorList.length > 0) {
			buffer.writeInt(context.multicastReplyLocatorList.length);
			for (Locator locator : context.multicastReplyLocatorList) {
				locator.write(buffer);
			}
		}

		int mod = (buffer.writerIndex() - bodystart) % 4;
		if (mod != 0) {
			for (int i = 0; i < 4 - mod; i++)
				buffer.writeByte(0);
		}
		int octetsToNextHeader = buffer.writerIndex() - bodystart;
		buffer.setShort(bodystart - 2, octetsToNextHeader);

	}

}
