/*
 * Holds a single int priority, 0 by default, written and read as one four-byte int with no
 * validation. withValue returns a new policy instead of changing this one, readFrom sets the value
 * on this instance, and equals compares just that int.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.TransportPriority;

public class TransportPriorityPolicy extends AbstractPolicy implements TransportPriority {
	private static final long	serialVersionUID	= 981330960544399655L;
	private int value = 0;
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof TransportPriority) {
			if(((TransportPriority)o).getValue() == value) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public TransportPriority withValue(int value) {
		// Builds a fresh instance since the int is the only state to carry over.
		TransportPriorityPolicy tpp = new TransportPriorityPolicy();
		tpp.value = value;
		return tpp;
	}
	
	@Override
	public final int getPolicyId() {
		return 73;
	}

	@Override
	public final void readFrom(ChannelBuffer is) {
		this.value = is.readInt();
	}

	@Override
	public final void writeTo(ChannelBuffer os) {
		os.writeInt(getValue());
	}
	
	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return TransportPriority.class;
	}

}
