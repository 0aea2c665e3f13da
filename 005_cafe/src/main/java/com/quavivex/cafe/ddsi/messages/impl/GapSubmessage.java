/*
 * Models the GAP submessage (id 8), which carries reader and writer ids, a 64-bit starting
 * sequence number and a sequence number set. These are exposed through the heartbeat-fragment
 * interface: getFirstSn returns gapStart and getReaderSNState returns gapList. readFrom and
 * writeTo use the same field order: header, ids, gapStart, then the set. writeTo patches the
 * length once the set has been written.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.dcps.keys.BasicKeyWriter;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.messages.HeartbeatFrag;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 GAP submessage (id 8): tells the Reader that a range of sequence numbers,
 starting at gapStart and described by gapList, has no relevant data.
 */

public final class GapSubmessage extends ReaderWriterSubmessage implements HeartbeatFrag
{
	/*------------------------------------------------------------------------*/ 
	/*                             Local Fields                               */ 
	/*------------------------------------------------------------------------*/
	long gapStart;
	/**
	 * Must be non-null before writeTo, which delegates serialization of the set to it.
	 */
	SequenceNumberSet gapList;

	/*------------------------------------------------------------------------*/
	/*                              Instantiation                             */
	/*------------------------------------------------------------------------*/

	private GapSubmessage(RtpsHeader h){super(h);}

	public GapSubmessage(final RtpsHeader h, final int readerId, final int writerId, final long gapStart, final SequenceNumberSet gapList)
	{
		// The ids go to ReaderWriterSubmessage, which writeTo reads through writeIds.
		super(h, readerId, writerId);
		this.gapStart = gapStart;
		this.gapList = gapList;
	}

	public static GapSubmessage read(final RtpsHeader header, final ChannelBuffer buffer) {
		// The fields stay unset until readFrom parses them from the buffer.
		GapSubmessage entity = new GapSubmessage(header);
		entity.readFrom(buffer);
		return entity;
	}

	/*------------------------------------------------------------------------*/
	/*                              Inherited                                 */
	/*------------------------------------------------------------------------*/

	@Override
	public final byte getSubmessageId() { return 8; }

	/*------------------------------------------------------------------------*/
	/*                             Properties                                 */
	/*------------------------------------------------------------------------*/

	@Override
	public final long getFirstSn() {
		// gapStart is the first sequence number of the range that has no relevant data.
		return gapStart;
	}

	@Override
	public final SequenceNumberSet getReaderSNState() { return gapList; }

	/*------------------------------------------------------------------------*/
	/*                               I/O Methods                              */
	/*------------------------------------------------------------------------*/

	private void setEndianFlag(final boolean isBigEndian)
	{
		// True sets bit 1 and false clears it; writeTo passes true for little-endian buffers.
		flags = (byte) (isBigEndian ? flags |  0x01
				: flags & ~0x01);
	}

	@Override
	public final void readFrom(final ChannelBuffer socket)
	{
		// The read order must match writeTo: header, reader id, writer id, gapStart, gapList.
		this.readSubmessageHeader(socket);
		this.readIds(socket);
		gapStart = BasicKeyWriter.readLongLong(socket);
		gapList = SequenceNumberSet.read(socket);
	}

	@Override
	public final void writeTo(final ChannelBuffer socket)
	{
		this.setEndianFlag(socket.order() == ByteOrder.LITTLE_ENDIAN);
		socket.writeByte(8);
		socket.writeByte(flags);
		socket.writeShort(0);

		int startIndex = socket.writerIndex();

		writeIds(socket);

		// The high 32 bits are written first; >>> keeps the sign from spreading, so gapStart
		// 0x100000005 gives words 1 and 5.
		socket.writeInt((int) (gapStart >>> 32));
		socket.writeInt((int) gapStart);
		gapList.writeTo(socket);

		// Bytes after the 4-byte header, written over the zero placeholder at startIndex-2.
		octetsToNextHeader = socket.writerIndex()-startIndex;
		socket.setShort(startIndex-2,octetsToNextHeader);
	}

	@Override
	public final String toString()
	{
		return super.toString() +
				" , gapStart: " + gapStart +
				"\ngapList:\n"+ gapList;
	}
}
