/*
 * Holds an opaque byte value, empty by default, and encodes it as a 32-bit length followed by that
 * many bytes. withValue copies a slice of the caller's array into a new policy, and equals
 * compares the contents byte by byte.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.TopicData;

/**
 * An implementation of the {@link TopicData} QoS Policy.
 * 
 */
public class TopicDataPolicy extends QosPolicyBase
        implements TopicData {

    private static final long serialVersionUID = -4546352216977190310L;
    private byte[] value = new byte[0];

    @Override
    public boolean equals(Object o){
        if (o instanceof TopicData) {
            return Arrays.equals(((TopicData)o).getValue(),this.value);
        }
        return false;
    }

    @Override
    public byte[] getValue() {
        return this.value;
    }

    @Override
    public TopicData withValue(byte[] value, int offset, int length) {
        final TopicDataPolicy nxtQos = new TopicDataPolicy();

        // Copies length bytes starting at offset, so later changes to the caller's array do not
        // reach the new policy. For example, offset 2 and length 3 on a 6-byte array take indexes
        // 2 to 4.
        nxtQos.value = new byte[length];
        System.arraycopy(value, offset, nxtQos.value, 0, length);
        return nxtQos;
    }

    @Override
    public final int getPolicyId() {
        return 46;
    }

    @Override
    public final void readFrom(ChannelBuffer buffer) {
        final int length = buffer.readInt();
        // Rejects a negative length, or one longer than what remains, before the array is
        // allocated. For example, a length of 10 with 4 readable bytes throws.
        if (length < 0 || length > buffer.readableBytes()) {
            throw new IndexOutOfBoundsException("Invalid length: " + length
                    + ", readable bytes: " + buffer.readableBytes());
        }
        value = new byte[length];
        buffer.readBytes(value);
    }

    @Override
    public final void writeTo(ChannelBuffer buffer) {
        buffer.writeInt(getValue().length);
        buffer.writeBytes(this.getValue());
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return TopicData.class;
    }

}
