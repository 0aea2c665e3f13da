/*
 * Holds one lifespan duration, infinite by default, and reads or writes it through
 * DurationParameter. Each withDuration returns a new instance, while readFrom overwrites the
 * duration of the instance it is called on.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import com.quavivex.cafe.ddsi.messages.parameters.DurationParameter;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Lifespan;
import org.omg.dds.core.policy.QosPolicy;

public class LifespanPolicy extends QosPolicyBase implements Lifespan
{
	private static final long serialVersionUID = -4381193775715690990L;
	
	private Duration duration;
	
	public LifespanPolicy(){
		this.duration = Duration.infiniteDuration(getEnvironment());
	}
	
	/**
	 * Check whether the contents of {@code this} are the same as {@code obj}.
	 * <p>
	 * @param obj the {@code Object} to compare with.
	 * @return {@code true} if the contents are the same.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Equality rests only on the duration, so any Lifespan with an equal duration matches,
		// whatever its class.
		if (obj instanceof Lifespan)
			return ((Lifespan)obj).getDuration().equals(this.duration);
		else
			return false;
	}
	
	@Override
	public Duration getDuration() {
		return this.duration;
	}

	@Override
	public Lifespan withDuration(Duration duration) {
		// A new default instance is made first, and its infinite duration is then replaced by the
		// one passed in.
		LifespanPolicy policy = new LifespanPolicy();
		policy.duration = duration;
		return policy;
	}

	@Override
	public Lifespan withDuration(long duration, TimeUnit unit) {
		// Builds the Duration in this policy's environment from the count and unit, then delegates
		// to the Duration overload.
		return withDuration(Duration.newDuration(duration, unit, getEnvironment()));
	}

	@Override
	public final int getPolicyId() {
		return 0x2B;
	}

	@Override
	public final void readFrom(ChannelBuffer buff) {
		duration = DurationParameter.getInstance().readDuration(buff);
	}

	@Override
	public final void writeTo(ChannelBuffer buff) {
		DurationParameter.getInstance().writeDuration(buff, this.getDuration());
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass()
       {
		return Lifespan.class;
	}

}
