/*
 * Holds the reliability QoS policy: a kind, BEST_EFFORT by default, and a maximum blocking time of
 * 100 milliseconds. The with methods copy this object through the private constructor and change
 * one field, so callers never change a shared instance. read and write handle the parameter body
 * as an enum followed by a duration, in that order. Equality, hashing and ordering use only the
 * kind.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.EnumSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;

@SuppressWarnings("rawtypes")
public class ReliabilityImpl extends QoSPolicyImpl implements Reliability {
	private static final long	serialVersionUID	= -6036466108145248700L;

	private Kind				kind;
	private Duration			maxBlockingTime;

	public ReliabilityImpl() {
		this.kind = Kind.BEST_EFFORT;
		// Duration creation needs the environment that the base class supplies through
		// getEnvironment.
		this.maxBlockingTime = Duration.newDuration(100, TimeUnit.MILLISECONDS, getEnvironment());  
	}

	/**
	 * Copies field references, so the copy and the source share the same Duration object.
	 */
	private ReliabilityImpl(Reliability qos) {
		this.kind = qos.getKind();
		this.maxBlockingTime = qos.getMaxBlockingTime();
	}

	@Override
	public Comparable<Reliability> requestedOfferedContract() {
		return this;
	}

	@Override
	public int compareTo(Reliability o) {
		return getKind().compareTo(o.getKind());
	}

	@Override
	public boolean equals(Object o) {
		// Ignores maxBlockingTime, so two policies that differ only in blocking time count as
		// equal and give the same hash.
		if (o instanceof Reliability)
			return ((Reliability) o).getKind().equals(getKind());
		return false;
	}

	@Override
	public int hashCode() {
		if (kind != null)
			return kind.hashCode();
		return 0;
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
	public Reliability withKind(final Kind kind) {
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

	@Override
	public Reliability withMaxBlockingTime(long duration, TimeUnit unit) {
		// Wraps the number and unit in a Duration and then goes through the copying overload.
		return this.withMaxBlockingTime(Duration.newDuration(duration, unit, getEnvironment()));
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
		return PID.PID_RELIABILITY;
	}

	@Override
	public void read(ChannelBuffer cb) {
		int kind = EnumSerializer.read(cb);
		// on the wire: 1 = best effort, anything else = reliable
		if (kind == 1)
			this.kind = Kind.BEST_EFFORT;
		else
			this.kind = Kind.RELIABLE;		
		// The duration comes right after the kind, matching the order in which write emits them.
		this.maxBlockingTime = DurationSerializer.GetInstance().readValue(cb);
	}

	@Override
	public void write(ChannelBuffer cb) {
		// Writes ordinal plus one. With BEST_EFFORT at ordinal 0 this sends 1, which read maps
		// back to BEST_EFFORT. With RELIABLE at ordinal 1 it sends 2, which read treats as
		// RELIABLE because it is not 1.
		EnumSerializer.write(cb, this.getKind().ordinal()+1);
		DurationSerializer.GetInstance().writeValue(cb, this.getMaxBlockingTime());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return (Class<? extends QosPolicy>) Reliability.class;
	}
}
