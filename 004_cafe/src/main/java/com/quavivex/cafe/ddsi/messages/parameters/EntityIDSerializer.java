/*
 * Serializes entity ids as Integers. Reading is delegated to EntityId_t.readEntityId.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;

import org.jboss.netty.buffer.ChannelBuffer;

public class EntityIDSerializer extends Serializer<Integer> {
	
	private static final EntityIDSerializer instance = new EntityIDSerializer();

	private EntityIDSerializer() {
	}

	public static EntityIDSerializer GetInstance() {
		return instance;
	}
	
		public Integer readValue(ChannelBuffer buf) {
		
			return new Integer( EntityId_t.readEntityId( buf ) );
			
		}

	@Override
	public void writeValue(ChannelBuffer buf, Integer value) {
		int id = value.intValue();
		// Writes the most significant byte first whatever the buffer's byte order, so 0x000001C1
		// becomes 00 00 01 C1.
		buf.writeByte( (byte) (id >> 24) );
		buf.writeByte( (byte) (id >> 16) );
		buf.writeByte( (byte) (id >> 8) );
		buf.writeByte( (byte) (id) );
	}
	

}
