/*
 * Wraps a single minimum-separation Duration that starts at zero. withMinimumSeparation returns a
 * new instance and leaves this one unchanged, while read replaces the stored value. All encoding
 * is handed to DurationSerializer, and the parameter id comes from the shared PID constants.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.TimeBasedFilter;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;

public class TimeBasedFilterPolicy extends QoSPolicyImpl implements
		TimeBasedFilter {

	private static final long serialVersionUID = 6604605348021440007L;
	private Duration minimumSeparation;

	public TimeBasedFilterPolicy() {
		this.minimumSeparation = Duration.zeroDuration(getEnvironment());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.omg.dds.core.policy.TimeBasedFilter#getMinimumSeparation()
	 */
	@Override
	public Duration getMinimumSeparation() {
		return this.minimumSeparation;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.omg.dds.core.policy.TimeBasedFilter#withMinimumSeparation(org.omg
	 * .dds.core.Duration)
	 */
	@Override
	public TimeBasedFilter withMinimumSeparation(Duration minimumSeparation) {
		// A fresh default instance is enough here, because the separation is the only state and it
		// is overwritten straight away.
		final TimeBasedFilterPolicy qos = new TimeBasedFilterPolicy();
		qos.minimumSeparation = minimumSeparation;
		return qos;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.omg.dds.core.policy.TimeBasedFilter#withMinimumSeparation(long,
	 * java.util.concurrent.TimeUnit)
	 */
	@Override
	public TimeBasedFilter withMinimumSeparation(long duration, TimeUnit unit) {
		// Converts the amount and unit through the environment, then goes through the Duration
		// overload.
		return withMinimumSeparation(Duration.newDuration(duration, unit,
				getEnvironment()));
	}

	@Override
	public final int PID() {
		return PID.PID_TIME_BASED_FILTER;
	}

	@Override
	public void read(ChannelBuffer ccb) {
		// The whole parameter body is taken to be one encoded Duration, and no other bytes are
		// read.
		this.minimumSeparation = DurationSerializer.GetInstance().readValue(
				ccb);
	}

	@Override
	public void write(ChannelBuffer ccb) {
		DurationSerializer.GetInstance().writeValue(ccb, getMinimumSeparation());
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return TimeBasedFilter.class;
	}
	
	/**
	 * Renders only the separation, for example a zero default shows that Duration's own string.
	 */
	public String toString(){
		return "\tTimeBasedFilter: " + " Minimum Separation = " + minimumSeparation.toString();
	}

}
