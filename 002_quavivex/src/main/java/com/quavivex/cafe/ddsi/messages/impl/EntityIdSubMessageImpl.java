/*
 * Models a submessage whose body is a single 32-bit entity id, and provides readIds and writeIds,
 * which go through EntityId_t, for subclasses. readEntityIdSubMessage creates an empty instance
 * and fills it with read. read and writeBody handle the id as a raw int right after the header.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.messages.EntityIdSubMessage;
import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;

import org.jboss.netty.buffer.ChannelBuffer;

public class EntityIdSubMessageImpl extends SubMessageImpl implements
        EntityIdSubMessage {

    /**
     * Protected so subclasses can read and write it directly, as readIds and writeIds do.
     */
    protected int entityId;

    protected EntityIdSubMessageImpl(ReceiverContextImpl context) {
        super(context);
    }

    public EntityIdSubMessageImpl(ReceiverContextImpl context, int entityId) {
        super(context);
        this.entityId = entityId;
    }

    public static EntityIdSubMessageImpl readEntityIdSubMessage(
    		ReceiverContextImpl context, ChannelBuffer buffer) {
        EntityIdSubMessageImpl message = new EntityIdSubMessageImpl(context);
        message.read(buffer);
        return message;
    }

	/**
	 * @return the entityId
	 */
    @Override
	public int getEntityId() {
		return entityId;
	}

	@Override
	public void setEntityId(int id) {
		entityId = id;
		
	}

    @Override
    public String toString() {
        return super.toString() + " , Entity Id: "
                + EntityId_t.entityIdToString(getEntityId());
    }

    /**
     * Helpers for subclasses whose body contains an entity id among other fields.
     */
    protected void readIds(ChannelBuffer buffer) {
        entityId = EntityId_t.readEntityId(buffer);
    }
    
    protected void writeIds(ChannelBuffer buffer) {
        EntityId_t.writeEntityId(buffer, entityId);
    }

    /**
     * @see com.quavivex.cafe.ddsi.messages.SubMessage#getSubMessageId()
     */
    @Override
    public byte getSubMessageId() {
        return MessageTypeHelper.MSG_ENTITY_ID;
    }

    /**
     * Reads the header, then the four-byte id that writeBody writes.
     */
    @Override
    public void read(ChannelBuffer buffer) {
        readHeader(buffer);
        entityId = buffer.readInt();
    }

    @Override
    protected void writeBody(ChannelBuffer buffer) {
        buffer.writeInt(entityId);
    }
    
}
