/*
 * Carries a reliability kind and a maximum blocking time, which default to BEST_EFFORT and 100 ms.
 * Each with method copies this object and changes one field, while read refills this instance.
 * Equality, hashing and ordering consider only the kind, so the blocking time never affects a
 * comparison. Both fields are sent on the wire, with the kind first.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;

public class ReliabilityPolicy extends BaseQosPolicy implements Reliability {
	private static final long serialVersionUID = -6036466108145248700L;
	private Kind kind;
	private Duration maxBlockingTime;

	public ReliabilityPolicy() {
		this.kind = Reliability.Kind.BEST_EFFORT;
		this.maxBlockingTime = Duration.newDuration(100L,
				TimeUnit.MILLISECONDS, getEnvironment());

	}

	/**
	 * Copies both fields, with the blocking time as the same reference, so each with method alters
	 * just one.
	 */
	private ReliabilityPolicy(Reliability other) {
		this.kind = other.getKind();
		this.maxBlockingTime = other.getMaxBlockingTime();
	}

	@Override
	public Comparable<Reliability> requestedOfferedContract() {
		return this;
	}

	private int compareKind(Reliability other) {
		return getKind().compareTo(other.getKind());
	}

	/**
	 * Two policies with the same kind but different blocking times count as equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof Reliability) {
			return ((Reliability) other).getKind().equals(this.getKind());
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (kind != null) {
			return kind.hashCode();
		}
		return 0;
	}

	@Override
	public Kind getKind() {
		return this.kind;
	}

	@Override
	public Duration getMaxBlockingTime() {
		return this.maxBlockingTime;
	}

	@Override
	public Reliability withKind(Kind kind) {
		final ReliabilityPolicy qos = new ReliabilityPolicy(this);
		qos.kind = kind;
		return qos;
	}

	@Override
	public Reliability withMaxBlockingTime(Duration maxBlockingTime) {
		final ReliabilityPolicy qos = new ReliabilityPolicy(this);
		qos.maxBlockingTime = maxBlockingTime;
		return qos;
	}

	@Override
	public Reliability withMaxBlockingTime(long duration, TimeUnit unit) {
		// Builds the Duration against this policy's environment and then delegates to the Duration
		// overload.
		return withMaxBlockingTime(Duration.newDuration(duration, unit,
				getEnvironment()));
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
	public final int getParameterId() {
		return 0x001a;
	}

	// On the wire the kind is encoded as 1 for best effort and 2 for reliable.
	@Override
	public void read(ChannelBuffer ccb) {
		int flags = ccb.readInt();
		// Only 1 reads as BEST_EFFORT. Zero and every other value become RELIABLE.
		if (flags == 1) {
			this.kind = Reliability.Kind.BEST_EFFORT;
		} else {
			this.kind = Reliability.Kind.RELIABLE;
		}
		maxBlockingTime = DurationSerializer.getInstance().readDuration(ccb);
	}

	@Override
	public void write(ChannelBuffer ccb) {
		// Shifts the ordinal by one, so BEST_EFFORT (ordinal 0) becomes 1 and RELIABLE (ordinal 1)
		// becomes 2, matching what read expects.
		ccb.writeInt(getKind().ordinal() + 1);
		DurationSerializer.getInstance().writeDuration(ccb,
				getMaxBlockingTime());
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return Reliability.class;
	}

	public String toString() {
		return "\tReliability: " + "Kind = " + kind.toString()
				+ ", MaxBlockingTime = " + maxBlockingTime.toString();
	}

	/**
	 * Compares by kind only and throws ClassCastException for anything that is not a Reliability.
	 */
	@Override
	public int compareTo(Object arg0) {
		Reliability other = (Reliability) arg0;
		return compareKind(other);
	}

}
