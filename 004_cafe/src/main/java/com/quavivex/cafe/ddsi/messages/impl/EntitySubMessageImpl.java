/*
 * Base class for submessages that are addressed from one writer entity to one reader entity. It
 * holds the two ids and provides readIds and writeIds, which subclasses call from their own read
 * and write right after their fixed header fields.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.messages.EntitySubMessage;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class EntitySubMessageImpl extends SubMessageImpl implements EntitySubMessage {

	
	protected int readerId;
	protected int writerId;
	
	/**
	 * Used by subclasses on the read path; both ids stay 0 until readIds runs.
	 */
	protected EntitySubMessageImpl(ReceiverContextImpl ctx) { super(ctx); } 
	
	protected EntitySubMessageImpl(ReceiverContextImpl ctx,int readerId, int writerId)
	{
		super(ctx);
		this.readerId = readerId;
		this.writerId = writerId;
	}
	
	@Override
	public int getReaderId() { return readerId; }

	@Override
	public int getWriterId() { return writerId;	}

	@Override
	public void setReaderId(int id) { readerId = id; }

	@Override
	public void setWriterId(int id) { writerId = id;  }
	
	@Override
	public String toString() {
		return super.toString() + " , Reader Id: " + EntityId_t.entityIdToString(getReaderId()) 
				+ " , WriterId: " + EntityId_t.entityIdToString(getWriterId());
	}
	
	/**
	 * The reader id comes before the writer id on the wire. writeIds uses the same order, so a
	 * message that is written and then read keeps its two ids apart.
	 */
	protected void readIds(ChannelBuffer buffer) {
		// Entity Id 
		readerId = EntityId_t.readEntityId(buffer);
		writerId = EntityId_t.readEntityId(buffer);
	}
	
	protected void writeIds(ChannelBuffer buffer) {		
		EntityId_t.writeEntityId(buffer, readerId);
		EntityId_t.writeEntityId(buffer, writerId);
	}
}
