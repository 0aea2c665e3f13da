/*
 * Base for serializers of sets. It writes a 32-bit element count at 4-byte alignment, followed by
 * each element through a supplied element serializer, and reads the same layout back into a
 * HashSet.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.messages.parameters.Serializer;

import java.util.HashSet;
import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class SetSerializer<T, S extends Serializer<T>> extends Serializer<Set<T>> {

    public Set<T> readValue(ChannelBuffer buf, S elemSerializer) {
        readAlignment(buf, 4);
        int length = buf.readInt();
        // A count larger than the bytes still readable is rejected before any element is read or
        // the set is allocated.
        if (length > buf.readableBytes()) {
            throw new IndexOutOfBoundsException("Set length " + length
                    + " exceeds readable bytes " + buf.readableBytes());
        }
        // Duplicate elements read from the buffer collapse into one entry, so the returned set can
        // hold fewer items than the count read.
        Set<T> val = new HashSet<T>();
        for (int i = 0; i < length; i++) {
            T t = elemSerializer.readValue(buf);
            val.add(t);
        }
        return val;
    }

    public void writeValue(ChannelBuffer buf, Set<T> val, S elemSerializer) {
        writeAlignment(buf, 4);
        // A null set is written as count zero, so it reads back as an empty set, not null.
        if (val == null) {
            buf.writeInt(0);
        } else {
            buf.writeInt(val.size());
            for (T t : val) {
                elemSerializer.writeValue(buf, t);
            }
        }
    }
}
