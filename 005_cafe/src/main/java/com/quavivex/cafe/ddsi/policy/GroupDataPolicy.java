/*
 * QoS policy with id 45 carrying an opaque byte array, empty by default. On the wire it is a
 * 4-byte length followed by that many bytes. withValue returns a new instance, and readFrom
 * replaces this one's array.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.GroupData;
import org.omg.dds.core.policy.QosPolicy;

public class GroupDataPolicy extends QosPolicyBase implements GroupData {

	private static final long serialVersionUID = 5815810167718342164L;
	
	private byte[] value = new byte[0];

	@Override
	public final int getPolicyId() {
		return 45;
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return GroupData.class;
	}

	@Override
	public byte[] getValue() {
		// Returns the internal array itself, so a caller writing into it changes this policy.
		return value;
	}

	@Override
	public GroupData withValue(final byte[] src, final int offset, final int length) {
		GroupDataPolicy policy;
		
		policy = new GroupDataPolicy();
		policy.value = new byte[length];
		// Copies the range so that later changes to src do not reach the policy; arraycopy throws
		// if offset plus length runs past src.
		System.arraycopy(src, offset, policy.value, 0, length);
		return policy; 
	}
	@Override
    public final void readFrom(final ChannelBuffer buffer) {
		int length = buffer.readInt();
		// The length is checked before allocating, so a negative length or one past the readable
		// bytes throws instead of allocating; the int has already been consumed when this happens.
		if (length < 0 || length > buffer.readableBytes()) {
			throw new IndexOutOfBoundsException("Invalid group data length: " + length);
		}
		value = new byte[length];
		buffer.readBytes(value);
    }

    @Override
    public final void writeTo(final ChannelBuffer buffer) {
    	buffer.writeInt(this.getValue().length);
    	buffer.writeBytes(this.getValue());
    }

}
