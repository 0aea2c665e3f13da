/*
 * Models submessage id 18, which carries reader and writer ids, a writer sequence number, a
 * fragment number set and a 32-bit count. Its values are exposed through the InfoTimestamp
 * interface: getTimestampValue returns writerSN and getTimestamp returns the fragment set.
 * readFrom and writeTo use the same order: header, ids, sequence number, set, count. writeTo
 * writes a zero length first and patches it at the end.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.dcps.keys.BasicKeyWriter;
import com.quavivex.cafe.ddsi.entities.struct.FragmentNumberSet;
import com.quavivex.cafe.ddsi.messages.InfoTimestamp;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 Submessage (id 18) carrying a writer sequence number, a fragment number set and a count.
 */
public final class HeartbeatFragSubmessage extends ReaderWriterSubmessage implements InfoTimestamp
{
	/*------------------------------------------------------------------------*/ 
	/*                            Local Fields                                */
	/*------------------------------------------------------------------------*/
	private long writerSN;
	/**
	 * Must be non-null before writeTo, which calls its writeTo.
	 */
	private FragmentNumberSet fragmentNumberState;
	/**
	 * Read as unsigned 32-bit, so 0xFFFFFFFF becomes 4294967295; writeTo keeps only the low 32
	 * bits.
	 */
	private long count;

	/*------------------------------------------------------------------------*/
	/*                              Instantiation                             */
	/*------------------------------------------------------------------------*/

	private HeartbeatFragSubmessage(RtpsHeader h){super(h);}

	public HeartbeatFragSubmessage(final RtpsHeader h, final int readerId, final int writerId, final long writerSN, final FragmentNumberSet fragmentNumberState, final long count)
	{
		// The ids are stored by ReaderWriterSubmessage and emitted by writeIds.
		super(h, readerId, writerId);
		this.writerSN = writerSN;
		this.fragmentNumberState = fragmentNumberState;
		this.count=count;
	}

	public static HeartbeatFragSubmessage read(final RtpsHeader header, final ChannelBuffer buffer) {
		// The fields stay unset until readFrom parses them.
		HeartbeatFragSubmessage entity = new HeartbeatFragSubmessage(header);
		entity.readFrom(buffer);
		return entity;
	}

	/*------------------------------------------------------------------------*/
	/*                              Inherited                                 */
	/*------------------------------------------------------------------------*/

	@Override
	public final byte getSubmessageId() { return 18; }

	/*------------------------------------------------------------------------*/
	/*                             Properties                                 */
	/*------------------------------------------------------------------------*/

	@Override
	public final long getTimestampValue() {
		// Returns the writer sequence number, which is the value the interface method exposes.
		return writerSN;
	}

	@Override
	public final FragmentNumberSet getTimestamp() { return fragmentNumberState; }

	@Override
	public final long getCount() { return count; }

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
		// The parse order must match the write order in writeTo field for field.
		this.readSubmessageHeader(socket);
		this.readIds(socket);
		writerSN = BasicKeyWriter.readLongLong(socket);
		fragmentNumberState = FragmentNumberSet.read(socket);
		count = socket.readUnsignedInt();
	}

	@Override
	public final void writeTo(final ChannelBuffer socket)
	{
		this.setEndianFlag(socket.order() == ByteOrder.LITTLE_ENDIAN);

		socket.writeByte(18);
		socket.writeByte(flags);
		socket.writeShort(0);

		int startIndex = socket.writerIndex();

		writeIds(socket);

		// The high word comes first; with writerSN 0x200000003, the words written are 2 and then
		// 3.
		socket.writeInt((int) (writerSN >>> 32));
		socket.writeInt((int) writerSN);
		fragmentNumberState.writeTo(socket);
		// The cast keeps the low 32 bits, which readFrom turns back into an unsigned long.
		socket.writeInt((int)count);

		// Bytes after the 4-byte header, patched into the placeholder at startIndex-2.
		octetsToNextHeader = socket.writerIndex()-startIndex;
		socket.setShort(startIndex-2,octetsToNextHeader);
	}

	@Override
	public final String toString()
	{
		return super.toString() +
				" , writerSN: " + writerSN +
				" , fragmentNumberState: " + fragmentNumberState+
				" , Count: " + count;
	}
}
