/*
 * Base for submessages whose body carries a reader entity id followed by a writer entity id.
 * Subclasses call readReaderWriterIds and writeReaderWriterIds at the matching point of their own
 * read and write code, so both directions keep the same field order.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.EntityKind;
import com.quavivex.cafe.ddsi.messages.RtpsMessage;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * This is a partial implementation of the submessages having the readerId (4
 * bytes) and the writerId (4 bytes).
 */
public abstract class ReaderWriterSubmessage extends AbstractSubMessage implements RtpsMessage {

	protected int readerId;
	protected int writerId;

	protected ReaderWriterSubmessage(MessageHeader header) {
		super(header);
	}

	protected ReaderWriterSubmessage(MessageHeader header, int readerId,
			int writerId) {
		super(header);
		this.readerId = readerId;
		this.writerId = writerId;
	}

	/**
	 * getLength and setLength work on the reader id, and getSubmessageCount and setSubmessageCount
	 * work on the writer id.
	 */
	@Override
	public final int getLength() {
		return readerId;
	}

	@Override
	public final int getSubmessageCount() {
		return writerId;
	}

	@Override
	public final void setLength(int readerId) {
		this.readerId = readerId;
	}

	@Override
	public final void setSubmessageCount(int writerId) {
		this.writerId = writerId;
	}

	@Override
	public String toString() {
		return super.toString() + " , Reader Id: "
				+ EntityKind.entityIdName(readerId) + " , WriterId: "
				+ EntityKind.entityIdName(writerId);
	}

	/**
	 * The reader id is read before the writer id, mirroring writeReaderWriterIds; changing either
	 * order alone would swap the two ids for every subclass.
	 */
	protected final void readReaderWriterIds(ChannelBuffer buffer) {
		readerId = EntityKind.readEntityId(buffer);
		writerId = EntityKind.readEntityId(buffer);
	}

	protected final void writeReaderWriterIds(ChannelBuffer buffer) {
		EntityKind.writeEntityId(buffer, readerId);
		EntityKind.writeEntityId(buffer, writerId);
	}

}
