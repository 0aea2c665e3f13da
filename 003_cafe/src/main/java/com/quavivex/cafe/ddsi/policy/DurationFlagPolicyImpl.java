/*
 * Pairs a boolean flag with a Duration behind the DurationPolicy interface. The private copy
 * constructor carries both fields over, and each with method copies this object and changes one
 * field. On the wire the flag comes first, then three zero bytes, then the duration, and readFrom
 * consumes them in the same order.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import com.quavivex.cafe.ddsi.core.policy.DurationPolicy;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanCodec;
import com.quavivex.cafe.ddsi.messages.parameters.DurationCodec;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;

public class DurationFlagPolicyImpl extends AbstractPolicy implements DurationPolicy {

    private static final long serialVersionUID = 4407284727837694537L;

    private boolean used;
    private Duration duration;

    public DurationFlagPolicyImpl() {

        // Starts disabled, with an infinite duration.
        this.used = false;
        this.duration = Duration.infiniteDuration(this.getEnvironment());
    }

    /**
     * Copies the flag through isFinal and the duration reference through getDuration; the Duration
     * object is shared, not cloned.
     */
    private DurationFlagPolicyImpl(DurationPolicy instance) {

        this.used = instance.isFinal();
        this.duration = instance.getDuration();
    }

    @Override
    public final boolean isFinal() {
        return this.used;
    }

    @Override
    public final Duration getDuration() {
        return this.duration;
    }

    @Override
    public final DurationPolicy withEnabled(boolean enabled) {

        // Copying first lets the untouched field carry over, and the original keeps its values.
        DurationFlagPolicyImpl instance = new DurationFlagPolicyImpl(this);
        instance.used = enabled;
        return instance;
    }

    @Override
    public final DurationPolicy withDuration(Duration duration) {

        DurationFlagPolicyImpl instance = new DurationFlagPolicyImpl(this);
        instance.duration = duration;
        return instance;
    }

    @Override
    public final DurationPolicy withTimeout(long timeout, TimeUnit unit) {

        DurationFlagPolicyImpl instance = new DurationFlagPolicyImpl(this);
        // Built with this policy's environment, the same environment used for the default infinite
        // duration.
        instance.duration =
                Duration.newDuration(timeout, unit, this.getEnvironment());
        return instance;
    }

    @Override
    public final void readFrom(ChannelBuffer buffer) {

        this.used = BooleanCodec.getInstance().readBoolean(buffer);
        // Skips the three zero bytes that writeTo emits after the flag, so the duration is read
        // from where writeTo put it; the two methods must stay in step.
        buffer.skipBytes(3);
        this.duration = DurationCodec.getInstance().readDuration(buffer);
    }

    @Override
    public final void writeTo(ChannelBuffer buffer) {

        BooleanCodec.getInstance().writeBoolean(buffer, this.used);
        buffer.writeZero(3);
        DurationCodec.getInstance().writeDuration(buffer, this.duration);
    }

    @Override
    public final int getPolicyId() {
        return 32784;
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return DurationPolicy.class;
    }
}
