/*
 * Encodes and decodes a submessage whose body is a single 4-byte entity id. Parsing goes through
 * readFrom, which builds an instance with the header-only constructor and then lets read consume
 * the submessage header followed by the int. writeBody emits only that int, so the body layout
 * that read expects and writeBody produces is the same.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.EntityKind;
import com.quavivex.cafe.ddsi.messages.EntityMessage;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 *
 * A submessage carrying an entity id.
 *
 *
 */
public final class EntitySubmessage extends AbstractSubMessage implements
		EntityMessage {

	protected int entityId;

	/**
	 * blank constructor only used for read();
	 */
	private EntitySubmessage(MessageHeader header) {
		super(header);
	}

	/**
	 * The type argument is never stored; the fixed id set here can be replaced later through
	 * setEntityId.
	 */
	public EntitySubmessage(MessageHeader header, byte type) {
		super(header);
		// the entity id is the same whatever the type
		entityId = 0x1c1;
	}

	public static EntitySubmessage readFrom(MessageHeader header,
			ChannelBuffer buffer) {
		EntitySubmessage entity = new EntitySubmessage(header);
		entity.read(buffer);
		return entity;
	}

	// /////////////////////////////////////////
	// EntityMessage implementation
	
	@Override
	public final int getEntityId() {
		return entityId;
	}
	
	@Override
	public final void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	// /////////////////////////////////////////
	// Submessage implementation

	@Override
	public final byte getFlags() {
		return (byte) 0x82;
	}

	@Override
	public final void read(ChannelBuffer buffer) {
		// The header must be consumed first so the reader index sits on the entity id, which is
		// then taken as a plain int in the buffer's byte order.
		readSubMessageHeader(buffer);
		entityId = buffer.readInt();
	}

	@Override
	protected final void writeBody(ChannelBuffer buffer) {
		buffer.writeInt(entityId);
	}

	@Override
	public final String toString() {
		return super.toString() + " , Entity Id: "
				+ EntityKind.entityIdName(entityId);
	}

	// /////////////////////////////////////
	// Private

	private void readEntityId(ChannelBuffer buffer) {
		entityId = EntityKind.readEntityId(buffer);

	}

	private void writeEntityId(ChannelBuffer buffer) {
		EntityKind.writeEntityId(buffer, entityId);
	}

}
