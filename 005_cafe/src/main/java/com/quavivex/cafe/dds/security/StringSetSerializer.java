/*
 * Reads and writes a set of strings as a count followed by each string, passing the shared string
 * codec to the generic set methods.
 */
package com.quavivex.cafe.dds.security;

import java.util.Set;

import com.quavivex.cafe.ddsi.messages.parameters.StringParameter;

import org.jboss.netty.buffer.ChannelBuffer;

public class StringSetSerializer extends SetSerializer<String, StringParameter> {

    private static final StringSetSerializer instance = new StringSetSerializer();

    private StringSetSerializer() {
    }

    public static StringSetSerializer GetInstance() {
        return instance;
    }

    @Override
    public Set<String> readValue(ChannelBuffer buffer) {
        return super.readValue(buffer, StringParameter.getInstance());
    }

    @Override
    public void writeValue( ChannelBuffer buffer, Set<String> value ) {
        // A null set is written as count 0 and reads back as an empty set.
        super.writeValue(buffer, value, StringParameter.getInstance());
    }

}
