/*
 * Represents a heartbeat sub-message: a first and last sequence number, a count, and final and
 * liveliness flags held in the header flags byte. Incoming bytes go through
 * readHeartbeatSubMessage, which builds an empty instance and fills it in read. Outgoing ones go
 * through the inherited write, which emits the header and then calls writeBody for the ids, both
 * sequence numbers and the count.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberHelper;
import com.quavivex.cafe.ddsi.messages.HeartbeatSubMessage;
import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;

import org.jboss.netty.buffer.ChannelBuffer;

public class HeartbeatSubMessageImpl extends EntitySubMessageImpl implements
		HeartbeatSubMessage {

	private long firstSN;
	private long lastSN;
	private long count;

	private HeartbeatSubMessageImpl(ReceiverContextImpl context) {
		super(context);
	}

	public HeartbeatSubMessageImpl(ReceiverContextImpl context, int readerId,
			int writerId, long firstSN, long lastSN, long count) {
		super(context, readerId, writerId);
		this.firstSN = firstSN;
		this.lastSN = lastSN;
		this.count = count;
	}

	public static HeartbeatSubMessageImpl readHeartbeatSubMessage(
			ReceiverContextImpl context, ChannelBuffer buffer) {
		HeartbeatSubMessageImpl message = new HeartbeatSubMessageImpl(context);
		message.read(buffer);
		return message;
	}

	@Override
	public byte getSubMessageId() {
		return MessageTypeHelper.HEARTBEAT;
	}

	@Override
	public long getFirstSN() {
		return firstSN;
	}

	/**
	 * Bit 0x4 is the liveliness flag. Clearing it masks with 0xFB so the other bits survive; for
	 * example, flags 0x07 become 0x03.
	 */
	public void setLivelinessFlag(boolean flag) {
		this.headerFlags = (byte) (flag ? this.headerFlags | 4
				: this.headerFlags & 0xFB);
	}

	public void setFinalFlag(boolean flag) {
		this.headerFlags = (byte) (flag ? this.headerFlags | 2
				: this.headerFlags & 0xFD);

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
	public boolean getFinalFlag() {
		return (this.headerFlags & 0x2) == 0x2;
	}

	@Override
	public boolean getLivelinessFlag() {
		return (this.headerFlags & 0x4) == 0x4;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		readHeader(buffer);
		readIds(buffer);

		// The field order here must mirror writeBody: header, ids, first sequence number, last
		// sequence number, count.
		firstSN = SequenceNumberHelper.readSequenceNumber(buffer);
		lastSN = SequenceNumberHelper.readSequenceNumber(buffer);

		// The count is read as unsigned, so values up to 2^32-1 stay non-negative in the long.
		// writeBody keeps only the low 32 bits.
		count = buffer.readUnsignedInt();

	}

	@Override
	protected void writeBody(ChannelBuffer buffer) {
		writeIds(buffer);
		SequenceNumberHelper.writeSequenceNumber(buffer, firstSN);
		SequenceNumberHelper.writeSequenceNumber(buffer, lastSN);
		buffer.writeInt((int) count);

	}
	
	@Override
	public String toString(){
		return super.toString() +  " ("+firstSN+ ")=>(" +lastSN+ ") " 
				+"["+(this.getFinalFlag() ? 'F' : '_')  +
				"]["+(this.getLivelinessFlag() ? 'L' : '_')+"]"+"#"+this.count;
	}

}
