/*
 * Binds the set codec to StringCodec, so a set of strings is written as a count followed by each
 * string and read back into a HashSet; GetInstance returns the one shared instance.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.messages.parameters.StringCodec;

import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffer;

public class StringSetSerializer extends SetSerializer<String, StringCodec> {
	private static final StringSetSerializer instance = new StringSetSerializer();
	
	private StringSetSerializer(){}
		
	public static StringSetSerializer GetInstance(){
		return instance;
	}

	@Override
	public Set<String> readValue(ChannelBuffer in) {
		return super.readValue(in, StringCodec.getInstance());
	}

	@Override
	public void writeValue(ChannelBuffer out, Set<String> value) {
		super.writeValue(out, value, StringCodec.getInstance());
	}
}
