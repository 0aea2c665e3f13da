/*
 * Implements the Lifespan QoS policy as one Duration that defaults to infinite. withDuration
 * returns a new instance, while read overwrites this one from a buffer through the shared
 * DurationSerializer. Equality and hashing both follow the duration, and unlike the neighbouring
 * policies it offers no ordering.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Lifespan;
import org.omg.dds.core.policy.QosPolicy;

public class LifeSpanImpl extends QoSPolicyImpl implements
		org.omg.dds.core.policy.Lifespan {

	private static final long serialVersionUID = -4381193775715690990L;

	/**
	 * Default infinite lifespan. withDuration starts a fresh instance with this value before
	 * replacing it.
	 */
	private Duration duration = Duration.infiniteDuration(getEnvironment());

	@Override
	public boolean equals(Object o) {
		if(o instanceof Lifespan)
			return ((Lifespan)o).getDuration().equals(this.duration);
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the duration itself. Equal lifespans have equal durations and so equal hashes,
		// and a null duration stored through withDuration would fail here.
		return this.duration.hashCode();
	}

	@Override
	public Duration getDuration() {
		return this.duration;
	}

	@Override
	public Lifespan withDuration(Duration duration) {
		LifeSpanImpl result = new LifeSpanImpl();
		result.duration = duration;
		return result;
	}

	@Override
	public Lifespan withDuration(long duration, TimeUnit unit) {
		return withDuration(Duration.newDuration(duration, unit, getEnvironment()));
	}

	@Override
	public int PID() {
		return 0x2b;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		// Overwrites this instance's duration in place, unlike withDuration.
		this.duration = DurationSerializer.GetInstance().readValue(buffer);
	}

	@Override
	public void write(ChannelBuffer buffer) {
		DurationSerializer.GetInstance().writeValue(buffer, this.getDuration());

	}

	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return Lifespan.class;
	}


}
