/*
 * Singleton serializer for sets of strings; it binds the generic set layout to the shared string
 * element serializer.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.messages.parameters.StringSerializer;

import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffer;

public class StringSetSerializer extends SetSerializer<String, StringSerializer> {

    private static final StringSetSerializer instance = new StringSetSerializer();

    /**
     * Private, so every caller shares the one instance from GetInstance.
     */
    private StringSetSerializer() {}

    public static StringSetSerializer GetInstance() {
        return instance;
    }
    
	@Override
	public Set<String> readValue(ChannelBuffer buf) {
		return readValue(buf, StringSerializer.GetInstance());
	}

	@Override
	public void writeValue(ChannelBuffer buf, Set<String> val) {
		writeValue(buf, val, StringSerializer.GetInstance());
	}
    
}
