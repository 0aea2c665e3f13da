/*
 * Holds one minimum separation duration, zero by default, and reads and writes it on a Netty
 * buffer through DurationParameter. Setting it through either with method gives a new policy,
 * while readFrom replaces it in place.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.TimeBasedFilter;

import com.quavivex.cafe.ddsi.messages.parameters.DurationParameter;

/**
 * An implementation of the {@link TimeBasedFilter} QoS Policy.
 * 
 */
public class TimeBasedFilterPolicy extends QosPolicyBase
        implements TimeBasedFilter {

    private static final long serialVersionUID = 6604605348021440007L;
    private Duration minimumSeparation = Duration.zeroDuration(getEnvironment());

    @Override
    public Duration getMinimumSeparation() {
        return minimumSeparation;
    }

    @Override
    public TimeBasedFilter withMinimumSeparation(Duration minimumSeparation) {
        // A fresh instance is enough because minimumSeparation is the only field.
        final TimeBasedFilterPolicy nxtQos = new TimeBasedFilterPolicy();

        nxtQos.minimumSeparation = minimumSeparation;
        return nxtQos;
    }

    @Override
    public TimeBasedFilter withMinimumSeparation(long time, TimeUnit unit) {
        // Builds the Duration from the amount and unit with the environment from QosPolicyBase,
        // then reuses the Duration overload.
        return this.withMinimumSeparation(
                Duration.newDuration(time, unit, getEnvironment()));
    }

    @Override
    public final int getPolicyId() {
        return 4;
    }

    @Override
    public final void readFrom(ChannelBuffer buffer) {
        // Reads back exactly what writeTo writes, so both must go through the same
        // DurationParameter encoding.
        minimumSeparation = DurationParameter.getInstance().readDuration(buffer);
    }

    @Override
    public final void writeTo(ChannelBuffer buffer) {
        DurationParameter.getInstance().writeDuration(
                buffer, this.getMinimumSeparation());
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return TimeBasedFilter.class;
    }

}
