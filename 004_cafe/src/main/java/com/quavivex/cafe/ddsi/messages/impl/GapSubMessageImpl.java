/*
 * Encodes and decodes a GAP submessage that carries a starting sequence number and a
 * SequenceNumberSet. readGapSubMessage builds an empty instance, and read then consumes the
 * header, ids, gap start and set in that order. write emits the same fields in the same order, so
 * the two must change together. The set varies in size, so write reserves the length field first
 * and patches it once the body is done.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberHelper;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.messages.GapSubMessage;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * GAP Submessage
 * <p>
 * Purpose:
 * The GAP Submessage is sent from a Writer to a Reader.
 * <p>
 * Contents:
 * The start of the gap and the set of sequence numbers that the sender
 * states to be irrelevant.
 */
public class GapSubMessageImpl extends EntitySubMessageImpl implements GapSubMessage {

	long gapStart;
	SequenceNumberSet gapList;
	
	/**
	 * Leaves every field unset; only readGapSubMessage uses it, and it calls read straight
	 * afterwards to fill the fields.
	 */
	private GapSubMessageImpl(ReceiverContextImpl receiverContext) {
		super(receiverContext);
	}
	
	public GapSubMessageImpl(ReceiverContextImpl receiverContext, int readerId, int writerId, long gapStart, SequenceNumberSet gapList)
	{
		super(receiverContext, readerId, writerId);
		this.gapStart = gapStart;
		this.gapList = gapList;
	}
	
	public static GapSubMessageImpl readGapSubMessage(ReceiverContextImpl receiverContext, ChannelBuffer buffer)
	{
		GapSubMessageImpl m = new GapSubMessageImpl(receiverContext);
		m.read(buffer);
		return m;
	}

	@Override
	public byte getSubMessageId() {
		return 8;
	}

	@Override
	public long getGapStart() {
		return gapStart;
	}

	@Override
	public SequenceNumberSet getGapList() {
		return gapList;
	}


	public void setEndianFlag(boolean littleEndian) {
		// Only bit 0x01 changes and the other flag bits are kept, e.g. flags 0x03 with
		// littleEndian false become 0x02.
		this.headerFlags = (byte) (littleEndian ? this.headerFlags | 0x01 :this.headerFlags & 0xfe);
	}
	
	@Override
	public void read(ChannelBuffer buffer) {
		readHeader(buffer);
		readIds(buffer);
		gapStart =  SequenceNumberHelper.readSequenceNumber(buffer);
		gapList = SequenceNumberSet.readSequenceNumberSet(buffer);
	}

	@Override
	public void write(ChannelBuffer buffer) {
		boolean isLittleEndian = buffer.order() == ByteOrder.LITTLE_ENDIAN;
		setEndianFlag(isLittleEndian);
		buffer.writeByte(this.getSubMessageId());
		buffer.writeByte(headerFlags);
		buffer.writeShort(0);
		
		int bodystart = buffer.writerIndex();
		writeIds(buffer);
		
		// The 64-bit gap start goes out as two 32-bit ints, high half first, in the buffer's byte
		// order; read parses it with SequenceNumberHelper, so the two layouts must agree.
		buffer.writeInt((int) (gapStart >>> 32));
		buffer.writeInt((int) gapStart);
		gapList.write(buffer);

		// Patch the octetsToNextHeader value
		octetsToNextHeader = buffer.writerIndex() - bodystart;
		// The short sits just before bodystart, so the patched value excludes the 4-byte header,
		// e.g. a 40-byte body writes 40.
		buffer.setShort(bodystart-2, octetsToNextHeader);
	}
	
	@Override
	public String toString() {
		return super.toString() + " , gapStart: " + getGapStart() + "\n" +
				"gapList:\n" + getGapList();
	}
}
