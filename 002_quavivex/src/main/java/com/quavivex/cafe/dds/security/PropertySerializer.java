/*
 * Writes a Property as its key string followed by its value string, and reads them back in the
 * same order into a new Property through the shared string serializer.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.messages.parameters.Serializer;
import com.quavivex.cafe.ddsi.messages.parameters.StringSerializer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.security.Property;

public class PropertySerializer extends Serializer<Property> {

    private static final PropertySerializer instance = new PropertySerializer();

    private PropertySerializer() {
    }

    public static PropertySerializer GetInstance() {
        return instance;
    }

    @Override
    public Property readValue(ChannelBuffer buf) {
        // Each read returns a fresh Property, so callers can keep or add it to a set without it
        // being overwritten.
        Property property = new Property();
        property.key = StringSerializer.GetInstance().readValue(buf);
        property.value = StringSerializer.GetInstance().readValue(buf);
        return property;
    }

    @Override
    public void writeValue(ChannelBuffer buf, Property value) {
        StringSerializer.GetInstance().writeValue(buf, value.key);
        StringSerializer.GetInstance().writeValue(buf, value.value);
    }

}
