/*
 * Reads and writes a set of string key/value pairs as a count followed by each pair, supplying the
 * shared PropertySerializer to the generic set code.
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
    public Set<Property> readValue(ChannelBuffer buffer) {
        // Elements that compare equal collapse into one, because the base method collects into a
        // HashSet.
        return super.readValue(buffer, PropertySerializer.GetInstance());
    }

    @Override
    public void writeValue( ChannelBuffer buffer, Set<Property> val ) {
        super.writeValue(buffer, val, PropertySerializer.GetInstance());
    }

}
