/*
 * Group-data QoS policy carrying a byte array. It is encoded as a four-byte length followed by the
 * raw bytes, with no trailing padding.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.GroupData;
import org.omg.dds.core.policy.QosPolicy;

public class GroupDataPolicy extends BaseQosPolicy implements GroupData {

	private static final long serialVersionUID = 5815810167718342164L;
	private byte[] value = new byte[0];
	
	public GroupDataPolicy() {
	}
	
	@Override
	public final int getParameterId() {
		return 0x002d;
	}

	@Override
	public byte[] getValue() {
		// Returns the internal array itself, so changes a caller makes show up in this policy.
		return value;
	}

	@Override
	public GroupData withValue(byte[] value, int offset, int length) {
		GroupDataPolicy newPolicy = new GroupDataPolicy();
		newPolicy.value = new byte[length];
		// Copies only the given range of value; a range outside the source array throws.
		System.arraycopy(value, offset, newPolicy.value, 0, length);
		return newPolicy;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		int length = buffer.readInt();
		// The check runs before allocating, so a negative or oversized length, such as 1000 with
		// 10 bytes left, fails without creating a large array.
		if (length < 0 || length > buffer.readableBytes()) {
			throw new IndexOutOfBoundsException("GroupData length " + length
					+ " exceeds readable bytes " + buffer.readableBytes());
		}
		this.value = new byte[length];
		buffer.readBytes(this.value);
	}

	@Override
	public void write(ChannelBuffer buffer) {
		buffer.writeInt(getValue().length);
		buffer.writeBytes(getValue());
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return GroupData.class;
	}
	
	@Override
	public String toString(){
		String ret = "\tGroupData: ";
		if(this.value == null || this.value.length == 0){
			ret += "Empty";
		}else{
			ret += "Not Empty";
		}
		return ret;
	}
}
