/*
 * Holds a reliability kind and a maximum blocking time, BEST_EFFORT with 100 milliseconds by
 * default, and serialises them as an int followed by a DurationCodec duration. The with methods
 * copy both fields into a new policy through the private constructor and change one, while
 * readFrom overwrites this instance. equals and compareTo look only at the kind, so two policies
 * differing only in blocking time count as equal.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;

import com.quavivex.cafe.ddsi.messages.parameters.DurationCodec;

public class ReliabilityPolicy extends AbstractPolicy implements Reliability {
	private static final long	serialVersionUID	= -6036466108145248700L;
	private Kind kind;
	private Duration maxBlockingTime;
	
	public ReliabilityPolicy() {
		kind = Kind.BEST_EFFORT;
		maxBlockingTime = Duration.newDuration(100, TimeUnit.MILLISECONDS, getEnvironment());
	}

	/**
	 * Shares other's Duration reference rather than building a new one.
	 */
	private ReliabilityPolicy(Reliability other) {
		kind = other.getKind();
		maxBlockingTime = other.getMaxBlockingTime();
	}
	
	@Override
	public Comparable<Reliability> requestedOfferedContract() {
		return this;
	}
	
	private int compareReliability(Reliability otherReliability) {
		return getKind().compareTo(otherReliability.getKind());
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof Reliability) {
			return ((Reliability)o).getKind().equals(getKind());
		} else {
			return false;
		}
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
	public Reliability withKind(Kind value) {
		ReliabilityPolicy r = new ReliabilityPolicy(this);
		r.kind = value;
		return r;
	}

	@Override
	public Reliability withMaxBlockingTime(Duration value) {
		ReliabilityPolicy r = new ReliabilityPolicy(this);
		r.maxBlockingTime = value;
		return r;
	}

	@Override
	public Reliability withMaxBlockingTime(long maxBlockingTime, TimeUnit unit) {
		return withMaxBlockingTime(
			Duration.newDuration(maxBlockingTime, unit, getEnvironment())
		);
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
	public final int getPolicyId() {
		return 26;
	}

	@Override
	public final void readFrom(ChannelBuffer is) {
		// Only 1 decodes to BEST_EFFORT; every other value, including 0 and 2, decodes to
		// RELIABLE, and the blocking time is read after the kind.
		int i = is.readInt();
		if(i == 1) {
			kind = Kind.BEST_EFFORT;
		} else {
			kind = Kind.RELIABLE;
		}
		maxBlockingTime = DurationCodec.getInstance().readDuration(is);
	}

	@Override
	public final void writeTo(ChannelBuffer os) {
		// Adds one to the ordinal, so if BEST_EFFORT has ordinal 0 the value written is 1, the
		// value readFrom expects for it.
		os.writeInt(getKind().ordinal() + 1);
		DurationCodec.getInstance().writeDuration(os, getMaxBlockingTime());
	}
	
	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return Reliability.class;
	}


	@Override
	public int compareTo(Object o) {
		Reliability r = (Reliability) o;
		return getKind().compareTo(r.getKind());
	}
}
