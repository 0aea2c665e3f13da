/*
 * Encodes and decodes a NACK_FRAG submessage naming a writer sequence number, a FragmentNumberSet
 * and a count. readNackFragSubMessage creates an empty instance, and read fills it from the
 * header, ids, sequence number, set and count in that order. write emits the fields in the same
 * order. The set varies in size, so write puts a zero length first and patches it after the body.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.FragmentNumberSet;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberHelper;
import com.quavivex.cafe.ddsi.messages.NackFragSubMessage;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public class NackFragSubMessageImpl extends EntitySubMessageImpl implements NackFragSubMessage {

	private long writerSN,  count;
	private FragmentNumberSet fragmentNumberState;
	
	/**
	 * Leaves the fields unset; read must run before any getter is used.
	 */
	private NackFragSubMessageImpl(ReceiverContextImpl receiverContext)
	{
		super(receiverContext);
	}
	
	public NackFragSubMessageImpl(ReceiverContextImpl receiverContext, int readerId, int writerId, long writerSN, FragmentNumberSet fragmentNumberState, long count)
	{
		super(receiverContext, readerId, writerId);
		this.writerSN = writerSN;
		this.fragmentNumberState = fragmentNumberState;
		this.count = count;
	}
	
	public static NackFragSubMessageImpl readNackFragSubMessage(ReceiverContextImpl receiverContext, ChannelBuffer buffer){
		NackFragSubMessageImpl m = new NackFragSubMessageImpl(receiverContext);
		m.read(buffer);
		return m;
	}
	
	@Override
	public byte getSubMessageId() {
		return 18;
	}

	@Override
	public long getWriterSN() {
		return writerSN;
	}

	@Override
	public FragmentNumberSet getFragmentNumberState() {
		return fragmentNumberState;
	}

	@Override
	public long getCount() {
		return count;
	}

	public void setEndianFlag(boolean littleEndian) {
		// Only bit 0x01 changes; the rest of headerFlags is kept.
		this.headerFlags = (byte) (littleEndian ? this.headerFlags | 0x01 :this.headerFlags & 0xfe);
	}
	
	@Override
	public void read(ChannelBuffer buffer) {
		readHeader(buffer);
		readIds(buffer);
		this.writerSN  = SequenceNumberHelper.readSequenceNumber(buffer);
		this.fragmentNumberState = FragmentNumberSet.ReadFragmentNumberSet(buffer);
		// The count is read last, after the variable-length set, so its position depends on the
		// set's size.
		this.count = buffer.readUnsignedInt();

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
		// High 32 bits go first, then the low 32, in the buffer's byte order; read parses this
		// with SequenceNumberHelper, so both layouts must agree.
		buffer.writeInt((int) (writerSN >>> 32));
		buffer.writeInt((int) writerSN);
		fragmentNumberState.write(buffer);
		// The int cast keeps the low 32 bits, so an unsigned count read earlier is written back
		// unchanged.
		buffer.writeInt((int) count);
		
		// Patch the octetsToNextHeader value
		octetsToNextHeader = buffer.writerIndex() - bodystart;
		// The length excludes the 4-byte header, because bodystart is taken after the header is
		// written.
		buffer.setShort(bodystart-2, octetsToNextHeader);
	}

	@Override
	public String toString() {
		return super.toString() + " , writerSN: " + writerSN + " , fragmentNumberState: " + fragmentNumberState + " , Count: " + getCount();
	}
}
