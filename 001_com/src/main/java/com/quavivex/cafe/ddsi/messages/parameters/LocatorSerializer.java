/*
 * Bridges the ParameterCodec interface to Locator, which owns its own wire layout. Reading calls
 * Locator.readLocator on the buffer, and writing calls the locator's own write method. This class
 * adds no bytes of its own, so a layout change belongs in Locator.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.entities.struct.Locator;

import org.jboss.netty.buffer.ChannelBuffer;

public final class LocatorSerializer extends ParameterCodec {

    private static final LocatorSerializer INSTANCE = new LocatorSerializer();

    private LocatorSerializer() {
    }

    public static LocatorSerializer getInstance() {
        return INSTANCE;
    }

    private static Locator readLocator(ChannelBuffer buffer) {
        return Locator.readLocator(buffer);
    }

    private static void writeLocator(ChannelBuffer buffer, Locator value) {
        value.write(buffer);
    }

    @Override
    public final void writeValue(ChannelBuffer buffer, Object value) {
        ((Locator) value).write(buffer);
    }

    @Override
    public final Object readValue(ChannelBuffer buffer) {
        return Locator.readLocator(buffer);
    }
}
