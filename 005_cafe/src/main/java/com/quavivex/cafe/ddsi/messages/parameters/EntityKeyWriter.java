/*
 * Singleton codec for an EntityKey: a 12-byte GUID prefix followed by the entity id, which
 * EntityKind reads and writes.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.EntityKind;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Used to de/serialize a 12-byte GUID prefix followed by an entity id.
 */
public final class EntityKeyWriter extends ParameterCodec {

    private final static EntityKeyWriter instance = new EntityKeyWriter();

    private EntityKeyWriter() {
        // empty
    }

    public static EntityKeyWriter getInstance() {
        return instance;
    }

    private static EntityKey readBytesAndInt(ChannelBuffer data) {
        byte[] guidPrefix = new byte[12];
        data.readBytes(guidPrefix);
        int entityId = EntityKind.readInt(data);
        return new EntityKey(guidPrefix, entityId);
    }

    private static void writeBytesAndInt(ChannelBuffer data, EntityKey value) {
        data.writeBytes(value.getGuidPrefix());
        EntityKind.writeInt(data, value.getEntityId());
    }

    @Override
    public final void writeValue(ChannelBuffer data, Object value) {
        EntityKey key = (EntityKey) value;
        // The whole prefix array is written with no length. Reading always takes 12 bytes, so a
        // prefix of any other size shifts every field that follows.
        data.writeBytes(key.getGuidPrefix());
        EntityKind.writeInt(data, key.getEntityId());
    }

    @Override
    public final Object readValue(ChannelBuffer data) {
        // A new array is filled on each read, so the returned key does not share storage with the
        // buffer.
        byte[] guidPrefix = new byte[12];
        data.readBytes(guidPrefix);
        int entityId = EntityKind.readInt(data);
        return new EntityKey(guidPrefix, entityId);
    }
}
