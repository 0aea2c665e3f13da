/*
 * Implements the LatencyBudget QoS policy as one Duration that defaults to zero. withDuration
 * returns a new instance, while read overwrites this one from a buffer through the shared
 * DurationSerializer. Equality looks only at the duration, and the ordering is the reverse of
 * Duration order.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.QosPolicy;

public class LatencyBudgetImpl extends QoSPolicyImpl implements LatencyBudget
{
	private static final long serialVersionUID = -6843428771228966545L;
	/**
	 * Default zero budget; withDuration creates an instance with this value and then replaces it.
	 */
	private Duration duration = Duration.zeroDuration(getEnvironment());

	@Override
	public Comparable<LatencyBudget> requestedOfferedContract() {
		return this;
	}

	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return LatencyBudget.class;
	}

	@Override
	public int compareTo(LatencyBudget o) {
		// The operands are swapped, so a shorter budget compares greater. For example, a 10 ms
		// budget compared with a 50 ms one gives a positive result.
		return o.getDuration().compareTo(this.getDuration());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof LatencyBudget)
			return ((LatencyBudget)o).getDuration().equals(this.getDuration());
		else
			return false;
	}

	@Override
	public int hashCode() {
		// Every instance shares the PID as its hash, which is consistent with equals.
		return this.PID();
	}

	@Override
	public Duration getDuration() {
		return this.duration ;
	}

	@Override
	public LatencyBudget withDuration(Duration duration) {
		LatencyBudgetImpl result = new LatencyBudgetImpl();
		result.duration = duration;
		return result;
	}

	@Override
	public LatencyBudget withDuration(long duration, TimeUnit unit) {
		// Builds a Duration from the long and unit, then delegates to the Duration overload.
		return withDuration(Duration.newDuration(duration, unit,getEnvironment()));
	}

	@Override
	public int PID() {
		return 0x27;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		this.duration = DurationSerializer.GetInstance().readValue(buffer);
	}

	@Override
	public void write(ChannelBuffer buffer) {
		DurationSerializer.GetInstance().writeValue(buffer, this.getDuration());
	}
}
