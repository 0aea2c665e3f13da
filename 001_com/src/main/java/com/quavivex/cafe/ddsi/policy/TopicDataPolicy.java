/*
 * Stores topic data as an opaque byte array that starts empty. On the wire it is a four-byte
 * length followed by that many bytes. Equality compares the array contents, and withValue builds a
 * new policy from a slice of the caller's array.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.TopicData;

public class TopicDataPolicy extends BaseQosPolicy implements TopicData {
	private static final long serialVersionUID = -4546352216977190310L;
	private byte[] value;

	public TopicDataPolicy() {
		this.value = new byte[0];
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof TopicData) {
			return Arrays.equals(((TopicData) other).getValue(), this.value);
		}
		return false;
	}

	/**
	 * Hashes by the first byte only, so {5, 9} and {5, 1} both hash to 5. Equal arrays always
	 * share a first byte, so this agrees with equals.
	 */
	@Override
	public int hashCode() {
		if (value != null && value.length > 0) {
			return value[0];
		}
		return 0;
	}

	/**
	 * Returns the stored array itself, so any change a caller makes to it shows up in this policy.
	 */
	@Override
	public byte[] getValue() {
		return this.value;
	}

	@Override
	public TopicData withValue(byte[] value, int offset, int length) {
		final TopicDataPolicy qos = new TopicDataPolicy();
		qos.value = new byte[length];
		// Copies length bytes starting at offset, so {1, 2, 3, 4} with offset 1 and length 2 gives
		// {2, 3}. A range outside the source makes arraycopy throw.
		System.arraycopy(value, offset, qos.value, 0, length);
		return qos;
	}

	@Override
	public final int getParameterId() {
		return 0x002e;
	}

	@Override
	public void read(ChannelBuffer ccb) {
		int size = ccb.readInt();
		// Rejects a negative length or one longer than the remaining bytes before allocating, so a
		// bad prefix cannot trigger a huge allocation or a partial read.
		if (size < 0 || size > ccb.readableBytes()) {
			throw new IndexOutOfBoundsException("TopicData length " + size
					+ " exceeds readable bytes " + ccb.readableBytes());
		}
		this.value = new byte[size];
		ccb.readBytes(this.value);
	}

	@Override
	public void write(ChannelBuffer ccb) {
		ccb.writeInt(getValue().length);
		ccb.writeBytes(getValue());
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return TopicData.class;
	}
	
	public String toString(){
		StringBuffer out = new StringBuffer("\tTopicData: ");
		for (byte b : value){
			// %x prints a negative byte as unsigned, so -1 appears as "ff".
			out.append(String.format("%x ", b));
		}
		return out.toString();
	}

}
