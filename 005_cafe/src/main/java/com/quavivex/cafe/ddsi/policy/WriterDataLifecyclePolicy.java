/*
 * Holds a writer lifecycle setting: an auto-dispose flag, on by default, and two delays for
 * purging suspended samples and unregistering instances, both infinite by default. It is encoded
 * as the flag, three zero bytes and the two durations, and readFrom also accepts a shorter form
 * that carries only the flag and the padding. The public with method copies this policy through
 * the private constructor and changes only the flag, so the delays carry over.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.WriterDataLifecycle;

import com.quavivex.cafe.ddsi.messages.parameters.BooleanParameter;
import com.quavivex.cafe.ddsi.messages.parameters.DurationParameter;

/**
 * An implementation of the {@link WriterDataLifecycle} QoS Policy.
 * 
 */
public class WriterDataLifecyclePolicy extends QosPolicyBase
        implements WriterDataLifecycle {

    private static final long serialVersionUID = 4041392486014481733L;
    /**
     * These fields are package-private, so other classes in this package can read or set them
     * directly without going through the with methods.
     */
    boolean autDisposeUnregisteredInstances;
    Duration autoPurgeSuspendedSamplesDelay;
    Duration autoUnregisterInstanceDelay = Duration.infiniteDuration(getEnvironment());

    public WriterDataLifecyclePolicy() {
        autDisposeUnregisteredInstances = true;
        autoPurgeSuspendedSamplesDelay = Duration.infiniteDuration(getEnvironment());
        autoUnregisterInstanceDelay = Duration.infiniteDuration(getEnvironment());
    }

    /**
     * Copies the flag and both Duration references, so a with method changes one field and keeps
     * the rest.
     */
    private WriterDataLifecyclePolicy(WriterDataLifecyclePolicy other) {
        this.autDisposeUnregisteredInstances =
                other.isAutDisposeUnregisteredInstances();
        this.autoPurgeSuspendedSamplesDelay =
                other.autoPurgeSuspendedSamplesDelay;
        this.autoUnregisterInstanceDelay = other.autoUnregisterInstanceDelay;

    }

    @Override
    public boolean isAutDisposeUnregisteredInstances() {
        return autDisposeUnregisteredInstances;
    }

    private Duration getAutoPurgeSuspendedSamplesDelay() {
        return autoPurgeSuspendedSamplesDelay;
    }

    private Duration getAutoUnregisterInstanceDelay() {
        return autoUnregisterInstanceDelay;
    }

    @Override
    public WriterDataLifecycle withAutDisposeUnregisteredInstances(
            boolean autDisposeUnregisteredInstances) {
        final WriterDataLifecyclePolicy nxtQos =
                new WriterDataLifecyclePolicy(this);

        nxtQos.autDisposeUnregisteredInstances =
                autDisposeUnregisteredInstances;
        return nxtQos;
    }

    private WriterDataLifecycle withAutoPurgeSuspendedSamplesDelay(
            Duration autoPurgeSuspendedSamplesDelay) {
        final WriterDataLifecyclePolicy nxtQos =
                new WriterDataLifecyclePolicy(this);

        nxtQos.autoPurgeSuspendedSamplesDelay =
                autoPurgeSuspendedSamplesDelay;
        return nxtQos;
    }

    private WriterDataLifecycle withAutoPurgeSuspendedSamplesDelay(long time,
            TimeUnit unit) {
        final WriterDataLifecyclePolicy nxtQos =
                new WriterDataLifecyclePolicy(this);

        nxtQos.autoPurgeSuspendedSamplesDelay =
                Duration.newDuration(time, unit, getEnvironment());
        return nxtQos;
    }

    private WriterDataLifecycle withAutoUnregisterInstanceDelay(
            Duration autoUnregisterInstanceDelay) {
        final WriterDataLifecyclePolicy nxtQos =
                new WriterDataLifecyclePolicy(this);

        nxtQos.autoUnregisterInstanceDelay = autoUnregisterInstanceDelay;
        return nxtQos;
    }

    private WriterDataLifecycle withAutoUnregisterInstanceDelay(long time,
            TimeUnit unit) {
        final WriterDataLifecyclePolicy nxtQos =
                new WriterDataLifecyclePolicy(this);

        nxtQos.autoUnregisterInstanceDelay =
                Duration.newDuration(time, unit, getEnvironment());
        return nxtQos;
    }

    @Override
    public final void readFrom(ChannelBuffer buffer) {
        // Peeks, without moving the reader index, at the 16-bit value in the two bytes just before
        // the current position, which must already have been read past. With a reader index below
        // 2 this read throws.
        short length = buffer.getShort(buffer.readerIndex() - 2);
        autDisposeUnregisteredInstances =
                BooleanParameter.getInstance().readBoolean(buffer);
        // Skips the three padding bytes that writeTo puts after the flag.
        buffer.skipBytes(3);
        // Only a value of 20 means both durations follow. For any other value they are not read
        // and keep what this instance already held, such as the infinite defaults on a new policy.
        if (length == 20) {
        	autoPurgeSuspendedSamplesDelay =
                    DurationParameter.getInstance().readDuration(buffer);
            autoUnregisterInstanceDelay =
                    DurationParameter.getInstance().readDuration(buffer);        	
        	
        }
    }

    @Override
    public final void writeTo(ChannelBuffer buffer) {
        BooleanParameter.getInstance().writeBoolean(buffer,
                autDisposeUnregisteredInstances);
        // These zero bytes are the padding that readFrom skips.
        buffer.writeByte(0);
        buffer.writeByte(0);
        buffer.writeByte(0);
        // Both durations are always written, but readFrom reads them back only when the 16-bit
        // value before the policy is 20, so whatever writes that value must make it agree.
        DurationParameter.getInstance().writeDuration(buffer,
                autoPurgeSuspendedSamplesDelay);
        DurationParameter.getInstance().writeDuration(buffer,
                autoUnregisterInstanceDelay);
    }

    @Override
    public final int getPolicyId() {
        return 32771;
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return WriterDataLifecycle.class;
    }

}
