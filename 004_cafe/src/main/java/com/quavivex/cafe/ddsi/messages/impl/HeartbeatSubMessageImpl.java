package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberHelper;
import com.quavivex.cafe.ddsi.messages.HeartbeatSubMessage;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * HEARTBEAT Submessage
 * <p>
 * Purpose:
 * The HEARTBEAT Submessage is sent from a Writer to a Reader. The message
 * communicates the availability in the writer of sequence numbers to the reader
 * and is used to trigger an ACK or NACK from the reader.
 * <p>
 * Contents:
 * The first and last sequence numbers of the modifications in the history of
 * the writer. This allows the reader to either request the retransmission of
 * any missing modification or to acknowledge everything up to last sequence
 * number
 */
public class HeartbeatSubMessageImpl extends EntitySubMessageImpl implements HeartbeatSubMessage{

	private long firstSN, lastSN, count;

	private HeartbeatSubMessageImpl(ReceiverContextImpl receiverContext)
	{
		super(receiverContext);
	}
	
	public HeartbeatSubMessageImpl(ReceiverContextImpl receiverContext, int readerId, int writerId, long firstSN, long lastSN, long count)
	{
		super(receiverContext, readerId, writerId);
		this.firstSN = firstSN;
		this.lastSN = lastSN;
		this.count = count;
	}

	public static HeartbeatSubMessageImpl readHeartbeatSubMessage(ReceiverContextImpl receiverContext, ChannelBuffer buffer){
		HeartbeatSubMessageImpl m = new HeartbeatSubMessageImpl(receiverContext);
		m.read(buffer);
		return m;
	}
	
	@Override
	public byte getSubMessageId() {
		return 7;
	}

	@Override
	public boolean getFinalFlag() {
		// Flag bits: 0x01 endianness, 0x02 final, 0x04 liveliness.
		return (headerFlags & 0x02) == 0x02;
	}

	@Override
	public boolean getLivelinessFlag() {
		return (headerFlags & 0x04) == 0x04;
	}

	@Override
	public long getFirstSN() {
		return firstSN;
	}

	public void setLivelinessFlag(boolean livelinessFlag) {
		// The masks 0xfb, 0xfd and 0xfe each clear one bit and keep the others.
		this.headerFlags = (byte) (livelinessFlag ? this.headerFlags | 0x04 :this.headerFlags & 0xfb);
	}

	public void setFinalFlag(boolean finalFlag) {
		this.headerFlags = (byte) (finalFlag ? this.headerFlags | 0x02 :this.headerFlags & 0xfd);
		
	}
	
	public void setEndianFlag(boolean littleEndian) {
		this.headerFlags = (byte) (littleEndian ? this.headerFlags | 0x01 :this.headerFlags & 0xfe);
	}

	@Override
	public long getLastSN() {
		return lastSN;
	}

	@Override
	public long getCount() {
		return count;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		readHeader(buffer);
		readIds(buffer);
		firstSN = SequenceNumberHelper.readSequenceNumber(buffer);
		lastSN =  SequenceNumberHelper.readSequenceNumber(buffer);
		// Count is unsigned 32-bit. The write truncates it back to an int, so values from 0 to
		// 4294967295 round-trip.
		count = buffer.readUnsignedInt();
	}

	@Override
	public void write(ChannelBuffer buffer) {
		boolean isLittleEndian = buffer.order() == ByteOrder.LITTLE_ENDIAN;
		// The endian bit follows the buffer's byte order and overrides any earlier setting. Final
		// and liveliness bits set by the caller are kept.
		setEndianFlag(isLittleEndian);
		buffer.writeByte(this.getSubMessageId());
		buffer.writeByte(headerFlags);
		// Fixed body of 28 bytes: two 8-byte sequence numbers and a 4-byte count make 20, and the
		// remaining 8 are the reader and writer ids.
		octetsToNextHeader = 28;
		buffer.writeShort(octetsToNextHeader);
		writeIds(buffer);
		SequenceNumberHelper.writeSequenceNumber(buffer, firstSN);
		SequenceNumberHelper.writeSequenceNumber(buffer, lastSN);
		buffer.writeInt((int) count);
	}


	@Override
	public String toString() {
		return super.toString() + " (" + firstSN + ")=>(" + lastSN + ") " +
		"[" + (getFinalFlag()?'F':'_') + "]" +
		"[" + (getLivelinessFlag()?'L':'_') + "]" +
		"#" + count;
	}
}
