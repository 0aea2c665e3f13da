/*
 * Holds an opaque byte array as a group-data QoS policy, sent as a four-byte length followed by
 * the raw bytes with nothing after them.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.GroupData;
import org.omg.dds.core.policy.QosPolicy;

public class GroupDataPolicy extends AbstractPolicy implements GroupData {
    private static final long serialVersionUID = 5815810167718342164L;
    private byte[] value = new byte[0];

    @Override
    public final int getPolicyId() {
        return 45;
    }

    @Override
    public byte[] getValue() {
        // Returns the internal array itself, so a caller's changes alter this policy.
        return value;
    }

    @Override
    public GroupData withValue(byte[] value, int offset, int length) {
        GroupDataPolicy copy = new GroupDataPolicy();
        copy.value = new byte[length];
        System.arraycopy(value, offset, copy.value, 0, length);
        return copy;
    }

    @Override
    public final void readFrom(ChannelBuffer source) {
        int size = source.readInt();
        // Checks the length before allocating, so a bad length cannot force a huge array: length 3
        // with 3 bytes left reads them, with 2 left it throws.
        if (size < 0 || size > source.readableBytes()) {
            throw new IndexOutOfBoundsException("Invalid group data length: " + size);
        }
        value = new byte[size];
        source.readBytes(value);
    }

    @Override
    public final void writeTo(ChannelBuffer destination) {
        destination.writeInt(getValue().length);
        destination.writeBytes(getValue());
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return GroupData.class;
    }

}
