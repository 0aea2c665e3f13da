/*
 * Reads and writes a set of key/binary-value pairs by handing the shared element codec to the
 * generic logic in SetSerializer, which writes a count and then each element.
 */
package com.quavivex.cafe.dds.security;

import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.security.BinaryProperty;

public class BinaryPropertySetSerializer extends SetSerializer<BinaryProperty, BinaryPropertySerializer> {

    private static final BinaryPropertySetSerializer instance = new BinaryPropertySetSerializer();

    private BinaryPropertySetSerializer() {
    }

    public static BinaryPropertySetSerializer GetInstance() {
        return instance;
    }
    
    @Override
    public Set<BinaryProperty> readValue(ChannelBuffer buffer) {
        // The base method collects into a HashSet, so elements that compare equal collapse into
        // one.
        return super.readValue(buffer, BinaryPropertySerializer.GetInstance());
    }

    @Override
    public void writeValue( ChannelBuffer buffer, Set<BinaryProperty> val ) {
        super.writeValue(buffer, val, BinaryPropertySerializer.GetInstance());
    }

}
