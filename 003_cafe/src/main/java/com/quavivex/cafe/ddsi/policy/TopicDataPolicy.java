/*
 * Holds an opaque byte array, empty by default, encoded as a four-byte length followed by that
 * many bytes. withValue copies a slice into a new policy, readFrom replaces this instance's array,
 * and equals compares contents.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.TopicData;

public class TopicDataPolicy extends AbstractPolicy implements TopicData {
	private static final long	serialVersionUID	= -4546352216977190310L;
	private byte[] value = new byte[0];

	@Override
	public boolean equals(Object o) {
		if(o instanceof TopicData) {
			return Arrays.equals(((TopicData)o).getValue(), value);
		} else {
			return false;
		}
	}
	
	@Override
	public byte[] getValue() {
		// Returns the internal array itself, so changes a caller makes to it show up in this
		// policy.
		return value;
	}

	@Override
	public TopicData withValue(byte[] value, int start, int length) {
		TopicDataPolicy td = new TopicDataPolicy();
		td.value = new byte[length];
		System.arraycopy(value, start, td.value, 0, length);
		return td;
	}

	@Override
	public final int getPolicyId() {
		return 46;
	}

	@Override
	public final void readFrom(ChannelBuffer is) {
		int length = is.readInt();
		// Rejects a negative length or one larger than what remains, for example 100 with 40
		// readable bytes, before any array is allocated.
		if(length < 0 || length > is.readableBytes()) {
			throw new IndexOutOfBoundsException("Invalid length " + length + ", readable bytes: " + is.readableBytes());
		}
		value = new byte[length];
		is.readBytes(value);
	}

	@Override
	public final void writeTo(ChannelBuffer os) {
		os.writeInt(getValue().length);
		os.writeBytes(getValue());
	}
	
	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return TopicData.class;
	}
}
