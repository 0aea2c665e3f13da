/*
 * Encodes and decodes the RTPS submessage with ID 8. It names the first sequence number of a gap
 * plus a SequenceNumberSet of further sequence numbers. parse builds an empty instance and fills
 * it through readFrom. writeTo emits the same fields in the same order and back-patches the length
 * after the body.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.dcps.keys.DataReader;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.messages.GapMessage;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class GapSubmessage extends RtpsSubmessage implements GapMessage {
	
	/**
	 * Package-private, so other classes in this package can read these fields directly.
	 */
	long gapStart;
	SequenceNumberSet gapList;
	
	private GapSubmessage(final RtpsHeader header) {
		super(header);
	}
	
	public GapSubmessage(final RtpsHeader header, final int startIdx, final int length, final long gapStart, final SequenceNumberSet gapList) {
		super(header, startIdx, length);
		this.gapStart = gapStart;
		this.gapList = gapList;
	}
	
	public static GapSubmessage parse(final RtpsHeader header, final ChannelBuffer buffer) {
		GapSubmessage sub = new GapSubmessage(header);
		sub.readFrom(buffer);
		
		return sub;
	}
	
	@Override 
	public final byte getSubmessageId() {
		return 8;
	}
	
	@Override
	public final long getGapStart() {
		return gapStart;
	}
	
	@Override
	public final SequenceNumberSet getGapList() {
		return gapList;
	}
	
	private void setEndiannessFlag(boolean value) {
		flags = (byte) (value?(flags | 1):(flags & 0xfe));
	}
	
	
	@Override
	public final void readFrom(final ChannelBuffer buffer) {
		readHeader(buffer);
		readEntityIds(buffer);
		gapStart = DataReader.readLongPair(buffer);
		gapList = SequenceNumberSet.fromBuffer(buffer);
	}
	
	@Override
	public final void writeTo(final ChannelBuffer buffer) {
		final boolean octetOrder = (buffer.order() == ByteOrder.LITTLE_ENDIAN);
		// The endianness bit follows the output buffer's byte order; the other flag bits are kept.
		flags = (byte) (octetOrder?(flags | 1):(flags & 0xfe));
		
		buffer.writeByte(getSubmessageId());
		buffer.writeByte(flags);
		buffer.writeShort(0);
		
		final int msgStartsAt = buffer.writerIndex();
		
		writeEntityIds(buffer);
		
		// The 64-bit value is split into high then low 32-bit words; for example, 0x100000002
		// writes 1 then 2.
		buffer.writeInt((int) (gapStart >>> 32));
		buffer.writeInt((int) gapStart);
		gapList.writeTo(buffer);

		// The length counts only bytes after the 4-byte header and replaces the zero written
		// earlier.
		submessageLength = buffer.writerIndex() - msgStartsAt;
		buffer.setShort(msgStartsAt - 2, submessageLength);
	}
	
	@Override
	public final String toString() {
		return super.toString() + " , gapStart: " + gapStart+"\ngapList:\n"+gapList;
	}
	
	
}
