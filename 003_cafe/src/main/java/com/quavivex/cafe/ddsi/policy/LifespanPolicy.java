/*
 * Wraps a lifespan Duration that stays infinite until withDuration or readFrom sets it. Each with
 * call builds a fresh LifespanPolicy instead of changing this one, and the duration travels
 * through the shared DurationCodec in both directions. Equality depends only on the duration.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import com.quavivex.cafe.ddsi.messages.parameters.DurationCodec;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Lifespan;
import org.omg.dds.core.policy.QosPolicy;

public class LifespanPolicy extends AbstractPolicy implements Lifespan {

    private static final long serialVersionUID = -4381193775715690990L;

    private Duration duration;

    public LifespanPolicy(){
        super();
        this.duration = Duration.infiniteDuration(this.getEnvironment());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Lifespan) {
            // The other object may be any Lifespan implementation; only its duration is compared
            // with this field.
            return ((Lifespan)o).getDuration().equals(this.duration);
        } else {
            return false;
        }
    }

    @Override
    public Duration getDuration() {
        return this.duration;
    }

    @Override
    public Lifespan withDuration(Duration duration) {

        LifespanPolicy instance = new LifespanPolicy();
        instance.duration = duration;
        return instance;
    }

    @Override
    public Lifespan withDuration(long timeout, TimeUnit unit) {
        // Converts the timeout using this policy's environment, then delegates to the Duration
        // overload.
        return this.withDuration(Duration.newDuration(timeout, unit, this.getEnvironment()));
    }

    @Override
    public final int getPolicyId() {
        return 43;
    }

    @Override
    public final void readFrom(ChannelBuffer buffer) {

        // Replaces the duration in place, so unlike the with methods this changes the receiver.
        this.duration = DurationCodec.getInstance().readDuration(buffer);
    }

    @Override
    public final void writeTo(ChannelBuffer buffer) {

        DurationCodec.getInstance().writeDuration(buffer, this.getDuration());
    }


    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return Lifespan.class;
    }
}
