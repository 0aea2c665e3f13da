package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.ContentFilterProperty;
import com.quavivex.cafe.ddsi.entities.struct.FragmentNumberState;
import com.quavivex.cafe.ddsi.messages.AckNackMessage;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * The NackFrag submessage (0x12): carries a writer sequence number, the state
 * of its fragments and a count.
 *
 */
public final class NackFragSubmessage extends ReaderWriterSubmessage implements AckNackMessage {

	// non static inner message attributes
	private long writerSn;
	/**
	 * Kept as given, neither copied nor checked. writeBody calls write on it, so it must be
	 * non-null.
	 */
	private FragmentNumberState fragmentNumberState;
	/**
	 * Holds an unsigned 32-bit value; only its low 32 bits are written.
	 */
	private long count;

	// /////////////////////////////////////////////////////////////////////////
	// Constructors
	// ////////////////////////////////////////////////////////////////////////

	private NackFragSubmessage(MessageHeader header) {
		// Used only by readFrom; fields stay at their defaults until read fills them.
		super(header);
	}

	public NackFragSubmessage(MessageHeader header, int readerId, int writerId,
			long writerSn, FragmentNumberState fragmentNumberState, long count) {
		super(header, readerId, writerId);
		this.writerSn = writerSn;
		this.fragmentNumberState = fragmentNumberState;
		this.count = count;
	}

	/**
	 * Parse a nackFrag message from a ChannelBuffer
	 * 
	 * @param header
	 *            messageHeader
	 * @param buffer
	 *            channelBuffer containing the data
	 * @return a Nackfrag message
	 */
	public static NackFragSubmessage readFrom(MessageHeader header,
			ChannelBuffer buffer) {
		NackFragSubmessage nackmsg = new NackFragSubmessage(header);
		nackmsg.read(buffer);
		return nackmsg;
	}

	// /////////////////////////////////////////////////////
	// AbstractSubmessage Implementation
	// ////////////////////////////////////////////////////

	@Override
	public final byte getFlags() {
		// Submessage id, the same for every instance whatever the flag bits.
		return (byte) 0x12;
	}

	/**
	 * @return the writer sequence number
	 */
	@Override
	public final long getBaseSequenceNumber() {
		return writerSn;
	}

	/**
	 * @return the fragment sequence number set
	 */
	@Override
	public final FragmentNumberState getSequenceNumberSet() {
		return fragmentNumberState;
	}

	/**
	 * @return the count
	 */
	@Override
	public final long getCount() {
		return count;
	}

	/**
	 * Internal message parsing code that reads the message payload
	 * 
	 * @param buffer
	 *            the buffer to read from
	 */
	@Override
	public final void read(ChannelBuffer buffer) {
		// Field order must match writeBody: reader and writer ids, writer sequence number,
		// fragment state, count.
		readSubMessageHeader(buffer);
		readReaderWriterIds(buffer);
		this.writerSn = ContentFilterProperty.readSequenceNumber(buffer);
		this.fragmentNumberState = FragmentNumberState.readFrom(buffer);
		// Read unsigned, so a count of 4294967295 stays positive. The (int) cast in writeBody
		// writes the same 32 bits back.
		this.count = buffer.readUnsignedInt();
	}

	/**
	 * Inner code to write the message basing on the payload.
	 * 
	 * @param buf
	 *            the buffer where the message should be written
	 */
	@Override
	protected final void writeBody(final ChannelBuffer buf) {
		writeReaderWriterIds(buf);
		buf.writeInt((int) (this.writerSn >>> 32));
		buf.writeInt((int) this.writerSn);
		fragmentNumberState.write(buf);
		buf.writeInt((int) count);
	}

	@Override
	public final String toString() {
		return super.toString() + " , writerSN: " + writerSn
				+ " , fragmentNumberState: " + fragmentNumberState
				+ " , Count: " + count;
	}

}
