package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.ContentFilterProperty;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.messages.InfoSourceMessage;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * The Gap Submessage (0x08): carries a gap start sequence number and a gap
 * list.
 * 
 * 
 */
public final class GapSubmessage extends ReaderWriterSubmessage implements InfoSourceMessage {
	
	/**
	 * Package-private, so other classes in this package can read and set these directly.
	 */
	long gapStart;
	SequenceNumberSet gapList;

	// /////////////////////////////////////////////////////////////////////////
	// Constructors
	// ////////////////////////////////////////////////////////////////////////

	private GapSubmessage(MessageHeader header) {
		super(header);
	}

	/**
	 * gapList is kept as given, not copied. writeBody calls write on it, so it must be non-null.
	 */
	public GapSubmessage(MessageHeader header, int readerId, int writerId,
			long gapStart, SequenceNumberSet gapList) {
		super(header, readerId, writerId);
		this.gapStart = gapStart;
		this.gapList = gapList;
	}

	/**
	 * Parse a Gap message from a ChannelBuffer
	 * 
	 * @param header
	 *            messageHeader
	 * @param buffer
	 *            channelBuffer containing the data
	 * @return a Gap message
	 */
	public static GapSubmessage readFrom(MessageHeader header,
			ChannelBuffer buffer) {
		// Fields stay at their defaults until read fills them.
		GapSubmessage gap = new GapSubmessage(header);
		gap.read(buffer);
		return gap;
	}

	// ///////////////////////////
	// Submessage Implementation
	// ///////////////////////////

	@Override
	public final byte getFlags() {
		// Submessage id, the same for every instance.
		return (byte) 0x08;
	}

	@Override
	public final long getSourceSequenceNumber() {
		return gapStart;
	}

	/**
	 * @return the gapList
	 */
	@Override
	public final SequenceNumberSet getTimestamp() {
		return gapList;
	}


	/**
	 * After the submessage header the order must match writeBody: ids, gap start, gap list.
	 */
	@Override
	public final void read(ChannelBuffer buffer) {
		// read the submessage header
		readSubMessageHeader(buffer);
		// read the readerId and writerId
		readReaderWriterIds(buffer);
		// read the gap start
		gapStart = ContentFilterProperty.readSequenceNumber(buffer);
		// read the gap list
		gapList = SequenceNumberSet.readFrom(buffer);
	}

	/**
	 * Inner code to write the message basing on the payload.
	 *
	 * @param buf the buffer where the message should be written
	 */
	@Override
	protected final void writeBody(final ChannelBuffer buf) {
		// write readerId and writerId
		writeReaderWriterIds(buf);
		// write the gap start
		buf.writeInt((int) (this.gapStart >>> 32));
		buf.writeInt((int) this.gapStart);
		// write the gap numbers
		gapList.write(buf);
	}

	@Override
	public final String toString() {
		return super.toString() + " , gapStart: " + gapStart + "\ngapList:\n"
				+ gapList;
	}
}
