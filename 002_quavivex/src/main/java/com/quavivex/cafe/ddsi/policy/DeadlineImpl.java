/*
 * Implements the Deadline QoS policy as a single period Duration that starts out infinite. The
 * with methods return a new instance and leave this one untouched, while read overwrites this
 * instance's period from a buffer. Equality and ordering both look only at the period, and the
 * period goes to and from the wire through the shared DurationSerializer.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.QosPolicy;

public class DeadlineImpl extends QoSPolicyImpl implements Deadline
{
	private static final long serialVersionUID = 5734494010273898623L;
	/**
	 * Default period; withPeriod builds a fresh instance that starts with this infinite value and
	 * then replaces it.
	 */
	private Duration period = Duration.infiniteDuration(getEnvironment());

	@Override
	public Comparable<Deadline> requestedOfferedContract() {
		return this;
	}

	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return Deadline.class;
	}

	@Override
	public int compareTo(Deadline o) {
		// Ordering follows the natural Duration order of the two periods, so a deadline of 1 s
		// compares below one of 5 s.
		return getPeriod().compareTo(o.getPeriod());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Deadline)
			return ((Deadline)o).getPeriod().equals(getPeriod());
		else
			return false;
	}

	@Override
	public int hashCode() {
		// Every instance returns the same constant hash, which stays consistent with equals
		// because equal periods always produce equal hashes.
		return PID();
	}

	@Override
	public int PID() {
		return 0x23;
	}

	@Override
	public Duration getPeriod() {
		return period;
	}

	@Override
	public Deadline withPeriod(Duration period) {
		// A new instance is returned instead of changing this one, so any holder of the original
		// keeps its old period.
		DeadlineImpl result = new DeadlineImpl();
		result.period = period;
		return result;
	}

	@Override
	public Deadline withPeriod(long period, TimeUnit unit) {
		return withPeriod(Duration.newDuration(period, unit,getEnvironment()));
	}

	@Override
	public void read(ChannelBuffer buffer) {
		period = DurationSerializer.GetInstance().readValue(buffer);
	}

	@Override
	public void write(ChannelBuffer buffer) {
		DurationSerializer.GetInstance().writeValue(buffer, getPeriod());
	}

}
