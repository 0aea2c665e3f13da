/*
 * Holds the transport-priority QoS policy as a single int, 0 by default. withValue returns a new
 * object, and the wire form is that one int. Equality and hashing both use the int directly.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.PID;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.TransportPriority;

public class TransportPriorityImpl extends QoSPolicyImpl implements TransportPriority {
	private static final long	serialVersionUID	= 981330960544399655L;
	private int					value;

	public TransportPriorityImpl(){
		this.value = 0;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof TransportPriority)
			return ((TransportPriority) o).getValue() == value;
		return false;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public TransportPriority withValue(int value) {
		TransportPriorityImpl result = new TransportPriorityImpl();
		result.value = value;
		return result;
	}

	@Override
	public int PID() {
		return PID.PID_TRANSPORT_PRIORITY;
	}

	@Override
	public void read(ChannelBuffer cb) {
		// Reads one 32-bit int and stores it unchecked, so any value, negative included, is
		// accepted.
		this.value = cb.readInt();
	}

	@Override
	public void write(ChannelBuffer cb) {
		cb.writeInt(this.getValue());
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return (Class<? extends QosPolicy>) TransportPriority.class;
	}
}
