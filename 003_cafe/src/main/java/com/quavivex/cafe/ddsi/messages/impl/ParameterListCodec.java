/*
 * Reads and writes the locator-list submessage, id 15, to and from the unicast and multicast
 * arrays of an RtpsHeader. A count-prefixed unicast list always comes first. The multicast list
 * follows only when flag bit 1 is set, and the writer sets that bit exactly when it writes a
 * non-empty multicast list, so both sides agree.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.Locator;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class ParameterListCodec {

	
	
	private static void readParameterLists(final RtpsHeader toPopulate, final ChannelBuffer cb) {
		// Relative to the reader index, which must be at the submessage id.
		byte f1 = cb.getByte(cb.readerIndex() + 1);
		cb.readerIndex(cb.readerIndex() + 4);
		long numUnirecastLocators = cb.readUnsignedInt();
		// The count is checked against the remaining bytes before an array of that size is
		// allocated; a count of 1000 with 200 bytes left throws.
		checkLocatorCount(numUnirecastLocators, cb);
		toPopulate.unicastLocators = new Locator[(int)numUnirecastLocators];
		for (int i = 0; i < numUnirecastLocators; i++) {
			toPopulate.unicastLocators[i] = Locator.readLocator(cb);
		}
		if ((f1&0x2) == 2) {
			long numMultiLocators = cb.readUnsignedInt();
			checkLocatorCount(numMultiLocators, cb);
			toPopulate.multicastLocators = new Locator[(int)numMultiLocators];
			for (int i = 0; i < numMultiLocators; i++) {
				toPopulate.multicastLocators[i] = Locator.readLocator(cb);
			}
		}
	}

	private static void checkLocatorCount(final long count, final ChannelBuffer cb) {
		// every locator occupies at least one byte of the remaining buffer
		if (count > cb.readableBytes()) {
			throw new IndexOutOfBoundsException();
		}
	}

	private static void writeParameterLists(final RtpsHeader toWrite, final ChannelBuffer cb) {
        byte flags = (byte)((cb.order()==ByteOrder.LITTLE_ENDIAN)? 0x01 : 0x00);
		if (toWrite.multicastLocators != null && toWrite.multicastLocators.length > 0) {
			flags |= 0x02; // multicast locators follow
		}
		cb.writeByte(15);
		cb.writeByte(flags);
		// Placeholder length, back-patched at offset - 2 once all the locators are written.
		cb.writeShort(0);
		int offset = cb.writerIndex();
		
		if (toWrite.unicastLocators != null) {
			cb.writeInt(toWrite.unicastLocators.length);
			for (Locator loc: toWrite.unicastLocators) {
				loc.writeTo(cb);
			}
		} else {
			cb.writeInt(0);
		}
		
		if (toWrite.multicastLocators != null && toWrite.multicastLocators.length > 0) {
			cb.writeInt(toWrite.multicastLocators.length);
			for (Locator loc: toWrite.multicastLocators) {
				loc.writeTo(cb);
			}
		}
		cb.setShort(offset - 2,cb.writerIndex() - offset);
	}
}
