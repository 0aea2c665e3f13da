/*
 * Holds the topic-data QoS policy as an opaque byte array, empty by default. On the wire it is a
 * 32-bit length followed by that many bytes. read checks the length before allocating.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.PID;

import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.TopicData;

public class TopicDataImpl extends QoSPolicyImpl implements TopicData {
	private static final long	serialVersionUID	= -4546352216977190310L;
	private byte[]				value;

	public TopicDataImpl(){
		this.value = new byte[0];
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof TopicData)
			return Arrays.equals(((TopicData) o).getValue(), value);
		return false;
	}

	@Override
	public int hashCode() {
		if (value != null && value.length > 0){
			// Uses only the first byte. Equal arrays share it, so this stays consistent with the
			// Arrays.equals comparison.
			return value[0];
		}
		return 0;
	}

	@Override
	public byte[] getValue() {
		// Returns the internal array itself, so changes made by the caller show up in this policy.
		return value;
	}

	@Override
	public TopicData withValue(byte[] value, int offset, int length) {
		TopicDataImpl result = new TopicDataImpl();
		result.value = new byte[length];
		// Copies a slice. For example, a 10-byte source with offset 2 and length 3 yields a new
		// 3-byte array holding source indexes 2 to 4.
		System.arraycopy(value, offset, result.value, 0, length);
		return result;
	}

	@Override
	public int PID() {
		return PID.PID_TOPIC_DATA;
	}

	@Override
	public void read(ChannelBuffer cb) {
		int length = cb.readInt();
		// A negative length, or one larger than the bytes left, is rejected before allocation. For
		// example, a length of 100 with 20 readable bytes throws instead of trying to read past
		// the buffer.
		if (length < 0 || length > cb.readableBytes()) {
			throw new IndexOutOfBoundsException("Invalid topic data length: " + length + " (readable bytes: "
					+ cb.readableBytes() + ")");
		}
		this.value = new byte[length];
		cb.readBytes(this.value);
	}

	@Override
	public void write(ChannelBuffer cb) {
		cb.writeInt(this.getValue().length);
		cb.writeBytes(this.getValue());
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends QosPolicy> getPolicyClass()  {
		return (Class<? extends QosPolicy>) TopicData.class;
	}
}
