/*
 * Encodes and decodes a HEARTBEAT_FRAG submessage holding a writer sequence number, a last
 * fragment number and a count. readHeartbeatFragSubMessage builds an empty instance and read fills
 * it. write emits the fields in the same order with a fixed length rather than a patched one.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberHelper;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragSubMessage;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public class HeartbeatFragSubMessageImpl extends EntitySubMessageImpl implements
		HeartbeatFragSubMessage {

	private long writerSN, lastFragmentNumber, count;
	private HeartbeatFragSubMessageImpl(ReceiverContextImpl receiverContext)
	{
		super(receiverContext);
	}
	
	public HeartbeatFragSubMessageImpl(ReceiverContextImpl receiverContext, int readerId, int writerId, long writerSN, long lastFragmentNumber, long count)
	{
		super(receiverContext, readerId, writerId);
		this.writerSN = writerSN;
		this.lastFragmentNumber = lastFragmentNumber;
		this.count = count;
	}
	public static HeartbeatFragSubMessageImpl readHeartbeatFragSubMessage(ReceiverContextImpl receiverContext, ChannelBuffer buffer){
		HeartbeatFragSubMessageImpl m = new HeartbeatFragSubMessageImpl(receiverContext);
		m.read(buffer);
		return m;
	}
	
	@Override
	public byte getSubMessageId() {
		return 19;
	}

	@Override
	public long getWriterSN() {
		return writerSN;
	}

	@Override
	public long getLastFragmentNum() {
		return lastFragmentNumber;
	}

	@Override
	public long getCount() {
		return count;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		readHeader(buffer);
		readIds(buffer);
		this.writerSN =  SequenceNumberHelper.readSequenceNumber(buffer);
		// The unsigned read keeps values from 0 to 4294967295 non-negative inside the long.
		this.lastFragmentNumber = buffer.readUnsignedInt();
		this.count = buffer.readUnsignedInt();
	}

	@Override
	public void write(ChannelBuffer buffer) {
		boolean isLittleEndian = buffer.order() == ByteOrder.LITTLE_ENDIAN;
		setEndianFlag(isLittleEndian);
		buffer.writeByte(this.getSubMessageId());
		buffer.writeByte(headerFlags);
		// This is never patched afterwards: 24 must cover writeIds, the sequence number and the
		// two 4-byte ints, so a size change in any of them needs this constant changed too.
		octetsToNextHeader = 24;
		buffer.writeShort(octetsToNextHeader);
		writeIds(buffer);
		SequenceNumberHelper.writeSequenceNumber(buffer, this.writerSN);
		// The int cast keeps the low 32 bits, so an unsigned value read earlier round-trips, e.g.
		// 4294967295 becomes -1 and is written as FF FF FF FF.
		buffer.writeInt((int) this.lastFragmentNumber);
		buffer.writeInt((int)this.count);
	}
	public void setEndianFlag(boolean littleEndian) {
		// Only bit 0x01 changes; the other bits of headerFlags are kept.
		this.headerFlags = (byte) (littleEndian ? this.headerFlags | 0x01 :this.headerFlags & 0xfe);
	}

	@Override
	public String toString() {
		return super.toString() + " , writerSN: " + getWriterSN() + " , lastFragmentNum: " + getLastFragmentNum() + " , Count: " + getCount();
	}
}
