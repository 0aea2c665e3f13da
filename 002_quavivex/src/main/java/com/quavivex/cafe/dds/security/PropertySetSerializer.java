/*
 * Binds the generic set serializer to Property elements, passing the single PropertySerializer
 * instance for each element on both read and write; the set framing comes from SetSerializer.
 */
package com.quavivex.cafe.dds.security;

import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.security.Property;

public class PropertySetSerializer extends SetSerializer<Property, PropertySerializer> {

    private static final PropertySetSerializer instance = new PropertySetSerializer();

    private PropertySetSerializer() {
    }

    public static PropertySetSerializer GetInstance() {
        return instance;
    }

    @Override
    public Set<Property> readValue(ChannelBuffer buf) {
    	return readValue(buf, PropertySerializer.GetInstance());
    }

	@Override
	public void writeValue(ChannelBuffer buf, Set<Property> value) {
		writeValue(buf, value, PropertySerializer.GetInstance());
	}
}
