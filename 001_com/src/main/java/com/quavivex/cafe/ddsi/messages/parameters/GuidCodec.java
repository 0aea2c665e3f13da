/*
 * Reads and writes a GUID_t as a 12-byte prefix copied verbatim, followed by a four-byte entity id
 * handled by EntityKind's reader and writer. Both directions must keep this prefix-then-id order.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.entities.struct.EntityKind;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

import org.jboss.netty.buffer.ChannelBuffer;

public final class GuidCodec extends ParameterCodec {

	private static final GuidCodec instance = new GuidCodec();

	private GuidCodec() {
	}

	public static GuidCodec getInstance() {
		return instance;
	}

	private static GUID_t readGuid(ChannelBuffer buffer) {
		byte[] prefix = new byte[12];
		buffer.readBytes(prefix);
		int entityId = EntityKind.readEntityId(buffer);
		return new GUID_t(prefix, entityId);
	}

	private static void writeGuid(ChannelBuffer buffer, GUID_t value) {
		buffer.writeBytes(value.getGuidPrefix());
		EntityKind.writeEntityId(buffer, value.getEntityId());
	}

	public final void writeValue(ChannelBuffer buffer, Object value) {
		GUID_t entityId=(GUID_t)value;
		buffer.writeBytes(entityId.getGuidPrefix());
		EntityKind.writeEntityId(buffer, entityId.getEntityId());
	}

	public final Object readValue(ChannelBuffer buffer) {
		// The prefix array is always twelve bytes, so each GUID takes sixteen bytes in all, and
		// all sixteen must be readable.
		byte[] prefix = new byte[12];
		buffer.readBytes(prefix);
		int entityId = EntityKind.readEntityId(buffer);
		GUID_t guid = new GUID_t(prefix, entityId);
		return guid;
	}

}
