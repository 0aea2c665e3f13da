/*
 * Encodes and decodes a key/binary-value pair as a string followed by a length-prefixed byte
 * sequence. One shared instance is reached through GetInstance, and reads consume the fields in
 * the same order that writes emit them.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.messages.parameters.ParameterCodec;
import com.quavivex.cafe.ddsi.messages.parameters.StringParameter;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.security.BinaryProperty;

public class BinaryPropertySerializer extends ParameterCodec<BinaryProperty> {

    private static final BinaryPropertySerializer instance = new BinaryPropertySerializer();

    private BinaryPropertySerializer() {
    }

    public static BinaryPropertySerializer GetInstance() {
        return instance;
    }

    @Override
    public BinaryProperty readValue(ChannelBuffer buffer) {
        BinaryProperty val = new BinaryProperty();

        // The key must be read before the value because the wire layout puts the string first; any
        // other order would misparse the buffer.
        val.key = StringParameter.getInstance().readString(buffer);
        val.value = BytesSerializer.GetInstance().readValue(buffer);
        return val;
    }
    
    @Override
    public void writeValue( ChannelBuffer buffer, BinaryProperty val ) {
        StringParameter.getInstance().writeString(buffer, val.key);
        BytesSerializer.GetInstance().writeValue(buffer, val.value);
    }

}
