/*
 * Holds the group-data policy as an opaque byte array and moves it to and from a Netty buffer as a
 * 4-byte length followed by the raw bytes. withValue builds a new policy, while read overwrites
 * this one in place.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.PID;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.GroupData;
import org.omg.dds.core.policy.QosPolicy;

/**
 * GROUP_DATA QoS policy implementation class
 *
 */
public class GroupDataImpl extends QoSPolicyImpl implements GroupData {
	private static final long serialVersionUID = 5815810167718342164L;
	private byte []value = new byte[0];

    @Override
    public int PID(){
        return PID.PID_GROUP_DATA;
    }


	@Override
	public byte[] getValue() {
		// Returns the internal array itself, so a caller who edits it changes this policy.
		return this.value;
	}

	@Override
	public GroupData withValue(byte[] value, int offset, int length) {
		GroupDataImpl result = new GroupDataImpl();
		result.value = new byte[length];
		// Copies only value[offset, offset+length) into a fresh array; out-of-range bounds make
		// System.arraycopy throw.
		System.arraycopy(value, offset, result.value, 0, length);
		return result;
	}


    @Override
    public void read(ChannelBuffer buffer) {
        int length = buffer.readInt();
        // Checked before allocating: length 8 with only 5 readable bytes throws, and so does any
        // negative length.
        if (length < 0 || length > buffer.readableBytes()) {
            throw new IndexOutOfBoundsException("Invalid group data length: " + length);
        }
        this.value = new byte[length];
        buffer.readBytes(this.value);
    }

    @Override
    public void write(ChannelBuffer buffer) {
        buffer.writeInt(this.getValue().length);
        buffer.writeBytes(this.getValue());
    }

    @Override
    public Class<? extends QosPolicy> getPolicyClass() {
        return GroupData.class;
    }


}
