/*
 * Holds an on/off flag and a duration for a reader lifespan setting and encodes them as the flag,
 * three zero pad bytes and then the duration. New instances start disabled with an infinite
 * duration. The with methods copy this policy through the private constructor and change one
 * field, while readFrom overwrites both fields in place.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;

import com.quavivex.cafe.ddsi.core.policy.TimedPolicy;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanParameter;
import com.quavivex.cafe.ddsi.messages.parameters.DurationParameter;

/**
 * An implementation of the ReaderLifespan QoS Policy.
 * 
 */
public class ReaderLifespanPolicyImpl extends QosPolicyBase
        implements TimedPolicy {

    private static final long serialVersionUID = 4407284727837694537L;

    private boolean used;
    private Duration duration;

    public ReaderLifespanPolicyImpl() {
        this.used = false;
        this.duration = Duration.infiniteDuration(super.getEnvironment());
    }

    /**
     * Copies the other policy's flag and Duration reference, so a with method keeps whichever
     * field it does not set.
     */
    private ReaderLifespanPolicyImpl(TimedPolicy other) {
        this.used = other.isEnabled();
        this.duration = other.getDuration();
    }

    @Override
    public final boolean isEnabled() {
        return used;
    }

    @Override
    public final Duration getDuration() {
        return duration;
    }

    @Override
    public final TimedPolicy withEnabled(boolean used) {
        final ReaderLifespanPolicyImpl nxtQos =
                new ReaderLifespanPolicyImpl(this);

        nxtQos.used = used;
        return nxtQos;
    }

    @Override
    public final TimedPolicy withDuration(Duration duration) {
        final ReaderLifespanPolicyImpl nxtQos =
                new ReaderLifespanPolicyImpl(this);

        nxtQos.duration = duration;
        return nxtQos;
    }

    @Override
    public final TimedPolicy withTimeout(long time, TimeUnit unit) {
        // Builds the new duration from the amount and unit with the environment from
        // QosPolicyBase, and the enabled flag carries over from the copy.
        final ReaderLifespanPolicyImpl nxtQos =
                new ReaderLifespanPolicyImpl(this);
        nxtQos.duration = Duration.newDuration(time, unit, super.getEnvironment());
        return nxtQos;
    }

    @Override
    public final void readFrom(ChannelBuffer buffer) {
        used = BooleanParameter.getInstance().readBoolean(buffer);
        // These three bytes after the flag are the padding that writeTo emits as zeros, and
        // skipping them lets the duration start where writeTo put it.
        buffer.skipBytes(3);
        duration = DurationParameter.getInstance().readDuration(buffer);
    }

    @Override
    public final void writeTo(ChannelBuffer buffer) {
        BooleanParameter.getInstance().writeBoolean(buffer, this.isEnabled());
        // The number of bytes here must stay equal to the skipBytes(3) in readFrom.
        buffer.writeZero(3);
        DurationParameter.getInstance().writeDuration(buffer,
                this.getDuration());
    }

    @Override
    public final int getPolicyId() {
        return 32784;
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return TimedPolicy.class;
    }

}
