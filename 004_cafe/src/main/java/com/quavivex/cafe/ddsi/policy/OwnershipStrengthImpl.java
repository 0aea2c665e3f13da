/*
 * Holds the ownership-strength policy as a plain int, zero by default, written and read as a
 * single 4-byte integer. withValue returns a new policy, while read overwrites this one.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.PID;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.OwnershipStrength;
import org.omg.dds.core.policy.QosPolicy;

/**
 * OWNERSHIP_STRENGTH QoS policy implementation class
 * 
 *
 */
public class OwnershipStrengthImpl extends QoSPolicyImpl implements OwnershipStrength {
	private static final long serialVersionUID = -8965646129921421861L;
	private int value = 0;
	@Override
	public int getValue() {
		return this.value;
	}

	@Override
	public OwnershipStrength withValue(int value) {
		// Any int is accepted, including negative values, and the original instance is left
		// unchanged.
		OwnershipStrengthImpl result = new OwnershipStrengthImpl();
		result.value = value;
		return result;
	}

    @Override
    public int PID() {
        return PID.PID_OWNERSHIP_STRENGTH;
    }

    @Override
    public void read(ChannelBuffer buffer) {
        // Takes the next 4 bytes as the strength with no range check, so every value round-trips
        // unchanged.
        this.value = buffer.readInt();
    }

    @Override
    public void write(ChannelBuffer buffer) {
        buffer.writeInt(this.getValue());
    }

    @Override
    public Class<? extends QosPolicy> getPolicyClass() {
        return OwnershipStrength.class;
    }
}
