/*
 * Keeps a minimum-separation Duration, zero by default. withMinimumSeparation builds a new
 * instance rather than changing this one, and the long/TimeUnit overload converts using this
 * policy's environment before delegating. readFrom and writeTo exchange the value with a buffer
 * through DurationCodec.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import com.quavivex.cafe.ddsi.messages.parameters.DurationCodec;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.TimeBasedFilter;

public class TimeBasedFilterPolicy extends AbstractPolicy implements TimeBasedFilter {

    private static final long serialVersionUID = 6604605348021440007L;

    private Duration minimumSeparation;

    public TimeBasedFilterPolicy() {

        // Zero separation is the starting value until a with method or readFrom replaces it.
        this.minimumSeparation = Duration.zeroDuration(this.getEnvironment());
    }



    @Override
    public Duration getMinimumSeparation() {
        return (this.minimumSeparation);
    }




    @Override
    public TimeBasedFilter withMinimumSeparation(Duration minimumSeparation) {

        // Starts from a fresh default instance, then stores the argument as given; null is not
        // rejected.
        TimeBasedFilterPolicy instance = new TimeBasedFilterPolicy();
        instance.minimumSeparation = minimumSeparation;
        return instance;
    }

    @Override
    public TimeBasedFilter withMinimumSeparation(long timeout, TimeUnit unit) {
        return this.withMinimumSeparation(Duration.newDuration(timeout,
                                                               unit,
                                                               this.getEnvironment()));
    }

    @Override
    public final int getPolicyId() {
        return 4;
    }

    @Override
    public final void readFrom(ChannelBuffer buffer) {

        // Changes this instance in place from the current reader position, unlike the with
        // methods.
        this.minimumSeparation = DurationCodec.getInstance().readDuration(buffer);
    }

    @Override
    public final void writeTo(ChannelBuffer buffer) {

        DurationCodec.getInstance().writeDuration(buffer,
                                                  this.getMinimumSeparation());
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return TimeBasedFilter.class;
    }
}
