/*
 * Encodes a string key/value pair as two consecutive strings, key first, using the shared string
 * codec for both. PropertySetSerializer passes this singleton for each element.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.messages.parameters.ParameterCodec;
import com.quavivex.cafe.ddsi.messages.parameters.StringParameter;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.security.Property;

public class PropertySerializer extends ParameterCodec<Property> {

    private static final PropertySerializer instance = new PropertySerializer();

    private PropertySerializer() {
    }

    public static PropertySerializer GetInstance() {
        return instance;
    }
    
    @Override
    public Property readValue(ChannelBuffer buffer) {
        Property val = new Property();

        // Both fields use the same format, so reading the value before the key would swap them
        // without any error.
        val.key = StringParameter.getInstance().readString(buffer);
        val.value = StringParameter.getInstance().readString(buffer);
        return val;
    }
    
    @Override
    public void writeValue( ChannelBuffer buffer, Property val ) {
        StringParameter.getInstance().writeString(buffer, val.key);
        StringParameter.getInstance().writeString(buffer, val.value);
    }    
}
