package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.OwnershipStrength;
import org.omg.dds.core.policy.QosPolicy;

/**
 * The Ownership strength QoS. It is specified as an integer value and the
 * default value is 0.
 * 
 */
public class OwnershipStrengthPolicy extends AbstractPolicy implements
		OwnershipStrength {
	private static final long serialVersionUID = -8965646129921421861L;
	private int value = 0;
	
	/**
	 * Get the value of the receiving OwnershipStrength object
	 */
	@Override
	public int getValue() {
		return this.value;
	}

	/**
	 * Return a new OwnershipStrength object with the given value
	 */
	@Override
	public OwnershipStrength withValue(int value) {
		// A fresh policy is enough because value is the only state. This object is not changed.
		OwnershipStrengthPolicy policy = new OwnershipStrengthPolicy();
		policy.value = value;
		return policy;
	}	

	@Override
	public final int getPolicyId() {
		return 6;
	}

	@Override
	public final void readFrom(ChannelBuffer buffer) {
		// The strength travels as a single int under policy id 6.
		this.value = buffer.readInt();
	}

	@Override
	public final void writeTo(ChannelBuffer buffer) {
		buffer.writeInt(this.getValue());
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return OwnershipStrength.class;
	}
}
