/*
 * Holds a latency-budget Duration, zero by default. The with methods return new instances, and
 * readFrom/writeTo carry the duration through DurationCodec. Both compareTo and compareDuration
 * compare the other policy's duration against this one, so a larger budget orders before a smaller
 * one.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import com.quavivex.cafe.ddsi.messages.parameters.DurationCodec;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.QosPolicy;

public class LatencyBudgetPolicy extends AbstractPolicy implements LatencyBudget {

    private static final long serialVersionUID = -6843428771228966545L;

    private Duration duration;

    public LatencyBudgetPolicy() {
        super();
        // Starts at zero duration, unlike the infinite defaults used by the deadline and lifespan
        // policies here.
        this.duration = Duration.zeroDuration(this.getEnvironment());
    }

    @Override
    public Comparable<LatencyBudget> requestedOfferedContract() {
        return this;
    }

    private int compareDuration(LatencyBudget o) {
        return o.getDuration().compareTo(this.getDuration());
    }

    @Override
    public boolean equals(Object o) {

        if (o instanceof LatencyBudget) {
            // Equality uses only the duration, so it agrees with compareTo returning zero for
            // equal durations.
            return ((LatencyBudget) o).getDuration().equals(this.getDuration());
        }
        return false;
    }

    @Override
    public Duration getDuration() {
        return this.duration;
    }

    @Override
    public LatencyBudget withDuration(Duration duration) {

        LatencyBudgetPolicy instance = new LatencyBudgetPolicy();
        instance.duration = duration;
        return instance;
    }

    @Override
    public LatencyBudget withDuration(long timeout, TimeUnit unit) {
        return this.withDuration(Duration.newDuration(timeout, unit,
                                                      this.getEnvironment()));
    }

    @Override
    public final int getPolicyId() {
        return 39;
    }

    @Override
    public final void readFrom(ChannelBuffer buffer) {
        this.duration = DurationCodec.getInstance().readDuration(buffer);
    }

    @Override
    public final void writeTo(ChannelBuffer buffer) {
        DurationCodec.getInstance().writeDuration(buffer, this.getDuration());
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return LatencyBudget.class;
    }

    @Override
    public int compareTo(Object o) {
        LatencyBudget other = (LatencyBudget) o;
        // For example, if this policy is 10 ms and the other is 5 ms, the result is
        // 5.compareTo(10) < 0, so this policy orders before the other.
        return other.getDuration().compareTo(this.getDuration());
    }
}
