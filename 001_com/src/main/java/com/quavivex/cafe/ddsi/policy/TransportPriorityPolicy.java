/*
 * Holds a single integer priority that starts at 0. withValue returns a new instance, and read
 * overwrites this one. The value goes on the wire as one four-byte integer under parameter id
 * 0x0049. Equality and hashing both use that integer.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.TransportPriority;

public class TransportPriorityPolicy extends BaseQosPolicy implements
		TransportPriority {

	private static final long serialVersionUID = 981330960544399655L;
	private int value;

	public TransportPriorityPolicy() {
		this.value = 0;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof TransportPriority) {
			if (((TransportPriority) other).getValue() == value) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the value directly, so equal priorities always produce equal hashes.
		return value;
	}

	@Override
	public int getValue() {
		return this.value;
	}

	@Override
	public TransportPriority withValue(int value) {
		final TransportPriorityPolicy qos = new TransportPriorityPolicy();
		qos.value = value;
		return qos;
	}

	@Override
	public final int getParameterId() {
		return 0x0049;
	}

	@Override
	public void read(ChannelBuffer ccb) {
		// Any int is accepted, including negative numbers.
		this.value = ccb.readInt();
		
	}

	@Override
	public void write(ChannelBuffer ccb) {
		ccb.writeInt(getValue());
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return TransportPriority.class;
	}
	
	public String toString(){
		return "\tTransportPriority: " + value;
	}

}
