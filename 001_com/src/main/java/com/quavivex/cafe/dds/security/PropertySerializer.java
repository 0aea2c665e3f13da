/*
 * Encodes a Property as two strings, key then value, through the shared StringCodec, and decodes
 * them in the same order into a new Property; GetInstance returns the single instance.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.messages.parameters.ParameterCodec;
import com.quavivex.cafe.ddsi.messages.parameters.StringCodec;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.security.Property;

public class PropertySerializer extends ParameterCodec<Property> {
	private static final PropertySerializer instance = new PropertySerializer();
	
	private PropertySerializer(){}
	
	public static PropertySerializer GetInstance(){
		return instance;
	}

	
	@Override
	public Property readValue(ChannelBuffer in) {
		Property p = new Property();
		p.key = StringCodec.getInstance().readString(in);
		p.value = StringCodec.getInstance().readString(in);
		return p;
		
	}

	@Override
	public void writeValue(ChannelBuffer out, Property value) {
		StringCodec.getInstance().writeString(out, value.key);
		// The write order must match readValue, otherwise receivers would store the value in key
		// and the key in value.
		StringCodec.getInstance().writeString(out, value.value);
		
	}


}
