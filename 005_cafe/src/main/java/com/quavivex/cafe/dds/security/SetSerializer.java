/*
 * Generic codec for sets. It writes a 32-bit count followed by each element through the supplied
 * element codec, and reads the elements back into a new HashSet.
 */
package com.quavivex.cafe.dds.security;

import java.util.HashSet;
import java.util.Set;

import com.quavivex.cafe.ddsi.messages.parameters.ParameterCodec;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class SetSerializer<T,S extends ParameterCodec<T>> extends ParameterCodec<Set<T>> {

    public Set<T> readValue(ChannelBuffer buffer, S parameterCodec) {
        int length = buffer.readInt();

        Set<T> result = new HashSet<T>();
        // A count of zero or below yields an empty set. Equal elements are kept once, so the
        // result can hold fewer entries than the count on the wire.
        for (int i = 0; i < length; i++) {
            result.add(parameterCodec.readValue(buffer));
        }

        return result;
    }

    public void writeValue( ChannelBuffer buffer, Set<T> value, S parameterCodec ) {
        if (value == null) {
            buffer.writeInt(0);
        } else {
            buffer.writeInt(value.size());
            for (T val : value) {
                parameterCodec.writeValue(buffer, val);
            }
        }
    }
}
