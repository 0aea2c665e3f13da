/*
 * Adapts EntityLocators to the Serializer interface. Reading calls EntityLocators.read, and
 * writing calls the value's own write method, so EntityLocators defines the whole wire layout.
 * getInstance hands out one shared instance.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.entities.struct.EntityLocators;

import org.jboss.netty.buffer.ChannelBuffer;

public final class StructEntrySerializer extends Serializer {

    private static final StructEntrySerializer INSTANCE = new StructEntrySerializer();

    private StructEntrySerializer() {
    }

    public static StructEntrySerializer getInstance() {
        return INSTANCE;
    }

    private static EntityLocators readStructEntry(ChannelBuffer buffer) {
        return EntityLocators.read(buffer);
    }

    private static void writeStructEntry(ChannelBuffer buffer, EntityLocators value) {
        value.write(buffer);
    }

    @Override
    public final void writeValue(ChannelBuffer buffer, Object value) {
        ((EntityLocators) value).write(buffer);
    }

    @Override
    public final Object readValue(ChannelBuffer buffer) {
        return EntityLocators.read(buffer);
    }
}
