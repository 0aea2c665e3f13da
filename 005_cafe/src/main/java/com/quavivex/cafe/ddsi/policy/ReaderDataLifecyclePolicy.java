/*
 * Holds two purge delays and an invalid-sample visibility setting, which default to infinite
 * delays and MINIMUM_INVALID_SAMPLES. Each with method copies the instance through the private
 * constructor and changes one field on the copy. writeTo emits both durations followed by the
 * visibility ordinal, while readFrom reads the visibility only when the parameter length stored
 * just before the payload shows it is there.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import com.quavivex.cafe.ddsi.messages.parameters.DurationParameter;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.ReaderDataLifecycle;

public class ReaderDataLifecyclePolicy extends QosPolicyBase implements ReaderDataLifecycle
{
    
    private static final long serialVersionUID = -499056920780169396L;
    /**
     * These fields have package access, so other classes in this package can read or set them
     * directly.
     */
    Duration autoPurgeNoWriterSamplesDelay;
    Duration autoPurgeDisposedSamplesDelay;
    
    InvalidSampleVisibility invalidSampleVisibility;
    
    public ReaderDataLifecyclePolicy()
    {
        super();
        this.autoPurgeNoWriterSamplesDelay = Duration.infiniteDuration(getEnvironment());
        this.autoPurgeDisposedSamplesDelay = Duration.infiniteDuration(getEnvironment());
        this.invalidSampleVisibility = InvalidSampleVisibility.MINIMUM_INVALID_SAMPLES;
    }
    
    /**
     * The copy shares the source's Duration references, and its environment field comes from the
     * base initialiser rather than from the source.
     */
    private ReaderDataLifecyclePolicy(ReaderDataLifecyclePolicy policy)
    {
        this.autoPurgeNoWriterSamplesDelay = policy.getAutoPurgeNoWriterSamplesDelay();
        this.autoPurgeDisposedSamplesDelay = policy.getAutoPurgeDisposedSamplesDelay();
        this.invalidSampleVisibility = policy.invalidSampleVisibility;
    }
    
    @Override
    public Duration getAutoPurgeNoWriterSamplesDelay()
    {
        return autoPurgeNoWriterSamplesDelay;
    }
    
    @Override
    public Duration getAutoPurgeDisposedSamplesDelay()
    {
        return autoPurgeDisposedSamplesDelay;
    }
    
    private InvalidSampleVisibility getInvalidSampleVisibility()
    {
        return invalidSampleVisibility;
    }
    
    @Override
    public ReaderDataLifecycle withAutoPurgeNoWriterSamplesDelay(Duration delay)
    {
        ReaderDataLifecyclePolicy self = new ReaderDataLifecyclePolicy(this);
        self.autoPurgeNoWriterSamplesDelay = delay;
        return self;
    }

    @Override
    public ReaderDataLifecycle withAutoPurgeNoWriterSamplesDelay(long delay, TimeUnit unit)
    {
        ReaderDataLifecyclePolicy self = new ReaderDataLifecyclePolicy(this);
        // Builds the Duration in this policy's environment directly, without going through the
        // Duration overload.
        self.autoPurgeNoWriterSamplesDelay = Duration.newDuration(delay, unit, getEnvironment());
        return self;
    }
    
    @Override
    public ReaderDataLifecycle withAutoPurgeDisposedSamplesDelay(Duration disposedLifespan)
    {
        ReaderDataLifecyclePolicy self = new ReaderDataLifecyclePolicy(this);
        self.autoPurgeDisposedSamplesDelay = disposedLifespan;
        return self;
    }

    @Override
    public ReaderDataLifecycle withAutoPurgeDisposedSamplesDelay(long delay, TimeUnit unit)
    {
        ReaderDataLifecyclePolicy self = new ReaderDataLifecyclePolicy(this);
        self.autoPurgeDisposedSamplesDelay = Duration.newDuration(delay, unit, getEnvironment());
        return self;
    }

    private ReaderDataLifecycle withInvalidSampleVisibility(InvalidSampleVisibility invalidSampleVisibility)
    {
        ReaderDataLifecyclePolicy self = new ReaderDataLifecyclePolicy(this);
        self.invalidSampleVisibility = invalidSampleVisibility;
        return self;
    }
    
    @Override
    public final void readFrom(ChannelBuffer buffer)
    {
        // parameter length precedes the payload; the visibility kind is only present in the longer form
        short length = buffer.getShort(buffer.readerIndex() - 2);
        // The length lookup above reads at an absolute index and leaves the reader index
        // unchanged, so reading starts at the first duration.
        this.autoPurgeNoWriterSamplesDelay = DurationParameter.getInstance().readDuration(buffer);
        this.autoPurgeDisposedSamplesDelay = DurationParameter.getInstance().readDuration(buffer);
        // 0x14 is 20 bytes, room for the two durations plus a 4-byte visibility int; with any
        // other length the visibility keeps its current value, which is MINIMUM_INVALID_SAMPLES on
        // a fresh instance.
        if (length == 0x14)
        {
            switch (buffer.readInt())
            {
                // These values follow the enum ordinals that writeTo sends (0, 1, 2), so 1 and any
                // unknown value both decode to MINIMUM_INVALID_SAMPLES.
                case 0: this.invalidSampleVisibility = InvalidSampleVisibility.NO_INVALID_SAMPLES; break;
                case 2: this.invalidSampleVisibility = InvalidSampleVisibility.ALL_INVALID_SAMPLES; break;
                default: this.invalidSampleVisibility = InvalidSampleVisibility.MINIMUM_INVALID_SAMPLES; break;
            }
        }
    }

    @Override
    public final void writeTo(ChannelBuffer buffer)
    {
        DurationParameter.getInstance().writeDuration(buffer, autoPurgeNoWriterSamplesDelay);
        DurationParameter.getInstance().writeDuration(buffer, autoPurgeDisposedSamplesDelay);
        // The visibility int is written every time, after both durations.
        buffer.writeInt(invalidSampleVisibility.ordinal());
    }

    @Override
    public final int getPolicyId()
    {
        return 0x8002;
    }
    
	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return ReaderDataLifecycle.class;
	}

    /**
     * Declaration order is the wire encoding, because writeTo sends ordinal() and readFrom maps 0
     * and 2 by position; reordering the constants changes the bytes.
     */
    public static enum InvalidSampleVisibility
    {
        NO_INVALID_SAMPLES,

        MINIMUM_INVALID_SAMPLES,

        ALL_INVALID_SAMPLES;
        
        /**
         * Returns a fresh array of the constants, in declaration order.
         */
        private static InvalidSampleVisibility[] valuesCopy()
        {
            return values().clone();
        }
        
        /**
         * Enum.valueOf throws IllegalArgumentException for a name that matches no constant and
         * NullPointerException for null.
         */
        private static InvalidSampleVisibility fromName(String name)
        {
            return Enum.valueOf(InvalidSampleVisibility.class, name);
        }
    }
}
