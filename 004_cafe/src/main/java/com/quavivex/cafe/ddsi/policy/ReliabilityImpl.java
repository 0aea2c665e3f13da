/*
 * Holds the reliability kind and maximum blocking time, defaulting to best effort with a 100 ms
 * limit. Ordering and equality look only at the kind: compareTo orders by the Kind enum, and
 * equals accepts any Reliability with the same kind whatever its blocking time. Each with* method
 * returns a modified copy, and read() and write() encode the kind and then the duration.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.EnumSerializer;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;

public class ReliabilityImpl extends QoSPolicyImpl implements Reliability {

	private static final long serialVersionUID = -6036466108145248700L;

	private Kind kind;
	private Duration maxBlockingTime;

	public ReliabilityImpl() {
		kind = Kind.BEST_EFFORT;
		maxBlockingTime = Duration.newDuration(100, TimeUnit.MILLISECONDS, getEnvironment());
	}

	private ReliabilityImpl(Reliability qos) {
		kind = qos.getKind();
		maxBlockingTime = qos.getMaxBlockingTime();
	}

	/**
	 * Offers this policy itself as the comparable used when matching requested against offered
	 * values.
	 */
	@Override
	public Comparable<Reliability> requestedOfferedContract() {
		return this;
	}

	@Override
	public int compareTo(Reliability o) {
		return this.getKind().compareTo(o.getKind());
	}

	@Override
	public Kind getKind() {
		return kind;
	}

	@Override
	public Duration getMaxBlockingTime() {
		return maxBlockingTime;
	}

	@Override
	public Reliability withKind(Kind kind) {
		ReliabilityImpl result = new ReliabilityImpl(this);
		result.kind = kind;
		return result;
	}

	@Override
	public Reliability withMaxBlockingTime(Duration maxBlockingTime) {
		ReliabilityImpl result = new ReliabilityImpl(this);
		result.maxBlockingTime = maxBlockingTime;
		return result;
	}

	/**
	 * Converts the amount and unit into a Duration in this policy's environment, then delegates to
	 * the Duration overload.
	 */
	@Override
	public Reliability withMaxBlockingTime(long maxBlockingTime,
			TimeUnit unit) {
		return withMaxBlockingTime(Duration.newDuration(maxBlockingTime,unit,getEnvironment()));
	}

	@Override
	public Reliability withBestEffort() {
		return withKind(Kind.BEST_EFFORT);
	}

	@Override
	public Reliability withReliable() {
		return withKind(Kind.RELIABLE);
	}

	@Override
	public int PID() {
		// Returns a fixed numeric parameter id rather than a PID constant.
		return 26;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		// write() sends the ordinal plus one; here 1 becomes BEST_EFFORT, and any other code,
		// including unexpected ones, becomes RELIABLE.
		int kind = EnumSerializer.read(buffer);
		
		if (kind == 1)
			this.kind = Kind.BEST_EFFORT;
		else
			this.kind = Kind.RELIABLE;
		
		maxBlockingTime = DurationSerializer.GetInstance().readValue(buffer);
	}

	@Override
	public void write(ChannelBuffer buffer) {
		EnumSerializer.write(buffer,getKind().ordinal() + 1);
		DurationSerializer.GetInstance().writeValue(buffer,getMaxBlockingTime());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Reliability)
			return ((Reliability)o).getKind().equals(getKind());
		return false;
	}
	
	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return Reliability.class;
	}
}
