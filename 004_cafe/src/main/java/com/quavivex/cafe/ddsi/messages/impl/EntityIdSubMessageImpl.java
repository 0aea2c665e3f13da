/*
 * Models a submessage whose body is a single entity id, with submessage id -126. A received one is
 * built by readEntityIdSubMessage. write sets the endianness bit, emits the header with a zero
 * length, writes the id as a 4-byte int, and then patches the length to 4. readIds and writeIds
 * are offered for subclasses and go through EntityId_t. read and write, however, use plain int
 * reads and writes.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.messages.EntityIdSubMessage;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public class EntityIdSubMessageImpl extends SubMessageImpl implements EntityIdSubMessage {
	
	protected int entityId;
	/**
	 * Leaves entityId at 0 until read fills it.
	 */
	protected EntityIdSubMessageImpl(ReceiverContextImpl ctx) {super(ctx); }
	
	public EntityIdSubMessageImpl(ReceiverContextImpl ctx, int entityId)
    {
        super(ctx);
        this.entityId = entityId;
    }
	
	public static EntityIdSubMessageImpl readEntityIdSubMessage(ReceiverContextImpl ctx,ChannelBuffer buffer){
		EntityIdSubMessageImpl esmex = new EntityIdSubMessageImpl(ctx);
		esmex.read(buffer);
		return esmex;
	}
	
	@Override
	public int getEntityId() { return entityId; }

	@Override
	public void setEntityId(int id) { this.entityId = id; }

	@Override
	public String toString() {
		return super.toString() + " , Entity Id: " + EntityId_t.entityIdToString(getEntityId());
	}
	
	protected void readIds(ChannelBuffer buffer) { entityId = EntityId_t.readEntityId(buffer);	}
	protected void writeIds(ChannelBuffer buffer) { EntityId_t.writeEntityId(buffer, entityId); }
	@Override
	public byte getSubMessageId() {return -126; }
	
	// Endianness
    private void setEndianFlag(boolean endianFlag) {
        headerFlags = (byte) (endianFlag ? headerFlags | 1 : headerFlags & (~1));
    }
    
    @Override
    public void read(ChannelBuffer buffer) {
		readHeader(buffer);
		// Reads the id as a raw int in the buffer's byte order, which matches the writeInt used by
		// write.
		entityId = buffer.readInt();
	}

	@Override
	public void write(ChannelBuffer buffer) {
		setEndianFlag(buffer.order() == ByteOrder.LITTLE_ENDIAN );
		
		buffer.writeByte(getSubMessageId());
		buffer.writeByte(headerFlags);		
		buffer.writeShort(0); // Need to rewrite octectsToNextHeader
		int bodystart = buffer.writerIndex();
		// Body 
		buffer.writeInt(entityId);
		octetsToNextHeader = buffer.writerIndex() - bodystart ;
		buffer.setShort(bodystart-2,octetsToNextHeader);
	}

}
