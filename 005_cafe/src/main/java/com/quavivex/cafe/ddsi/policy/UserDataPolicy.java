/*
 * Holds an opaque byte value, which the instance initializer sets to empty, and encodes it as a
 * 32-bit length followed by the bytes. withValue copies a slice of the caller's array into a new
 * policy, and readFrom replaces the value in place.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.UserData;

/**
 * An implementation of the {@link UserData} QoS Policy.
 * 
 */
public class UserDataPolicy extends QosPolicyBase
        implements UserData {

    private static final long serialVersionUID = 9194943285682005482L;
    private byte[] value;

    {
        value = new byte[0];
    }

    @Override
    public byte[] getValue() {
        return this.value;
    }

    @Override
    public UserData withValue(byte[] value, int offset, int length) {
        final UserDataPolicy nxtQos = new UserDataPolicy();

        // A negative length makes the allocation throw, and a range past the end of the source
        // makes arraycopy throw, so in both cases no policy is returned.
        nxtQos.value = new byte[length];
        System.arraycopy(value, offset, nxtQos.value, 0, length);
        return nxtQos;
    }

    @Override
    public final int getPolicyId() {
        return 44;
    }

    @Override
    public final void readFrom(ChannelBuffer buffer) {
        final int length = buffer.readInt();
        // Checks the declared length against the readable bytes before allocating. For example, a
        // length of 8 with only 5 bytes left throws instead of reading a short value.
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
        return UserData.class;
    }

}
