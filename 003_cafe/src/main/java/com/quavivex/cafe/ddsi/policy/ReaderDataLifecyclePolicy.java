/*
 * Holds two purge delays and an invalid-sample visibility setting. Every with method copies this
 * object through the private copy constructor and changes one field, so the receiver keeps its
 * values. writeTo sends both durations and then the visibility ordinal as an int. readFrom
 * consumes both durations and reads the visibility int only when the short just before the start
 * of its data equals 20.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import com.quavivex.cafe.ddsi.messages.parameters.DurationCodec;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.ReaderDataLifecycle;

public class ReaderDataLifecyclePolicy extends AbstractPolicy implements
        ReaderDataLifecycle {

    private static final long serialVersionUID = -499056920780169396L;

    /**
     * These fields are package-private, so code in this package can assign them without going
     * through the with methods.
     */
    Duration                  autoPurgeNoWriterSamplesDelay;
    Duration                  autoPurgeDisposedSamplesDelay;

    InvalidSampleVisibility   invalidSampleVisibility;

    public ReaderDataLifecyclePolicy() {

        // Both delays default to infinite, and visibility defaults to MINIMUM_INVALID_SAMPLES.
        this.autoPurgeNoWriterSamplesDelay =
                Duration.infiniteDuration(this.getEnvironment());
        this.autoPurgeDisposedSamplesDelay =
                Duration.infiniteDuration(this.getEnvironment());
        this.invalidSampleVisibility =
                InvalidSampleVisibility.MINIMUM_INVALID_SAMPLES;
    }

    /**
     * Copies the three field references; each with method then assigns a new value to the copy's
     * field only.
     */
    private ReaderDataLifecyclePolicy(ReaderDataLifecyclePolicy other) {

        this.autoPurgeNoWriterSamplesDelay =
                other.getAutoPurgeNoWriterSamplesDelay();
        this.autoPurgeDisposedSamplesDelay =
                other.getAutoPurgeDisposedSamplesDelay();
        this.invalidSampleVisibility = other.getInvalidSampleVisibility();
    }

    @Override
    public Duration getAutoPurgeNoWriterSamplesDelay() {
        return this.autoPurgeNoWriterSamplesDelay;
    }

    @Override
    public Duration getAutoPurgeDisposedSamplesDelay() {
        return this.autoPurgeDisposedSamplesDelay;
    }

    private InvalidSampleVisibility getInvalidSampleVisibility() {
        return this.invalidSampleVisibility;
    }

    @Override
    public ReaderDataLifecycle withAutoPurgeNoWriterSamplesDelay(
            Duration autoPurgeNoWriterSamplesDelay) {

        ReaderDataLifecyclePolicy instance =
                new ReaderDataLifecyclePolicy(this);
        instance.autoPurgeNoWriterSamplesDelay = autoPurgeNoWriterSamplesDelay;
        return instance;
    }

    @Override
    public ReaderDataLifecycle withAutoPurgeNoWriterSamplesDelay(long timeout,
                                                                 TimeUnit unit) {

        ReaderDataLifecyclePolicy instance =
                new ReaderDataLifecyclePolicy(this);
        instance.autoPurgeNoWriterSamplesDelay =
                Duration.newDuration(timeout, unit, this.getEnvironment());
        return instance;
    }

    @Override
    public ReaderDataLifecycle withAutoPurgeDisposedSamplesDelay(
            Duration autoPurgeDisposedSamplesDelay) {

        ReaderDataLifecyclePolicy instance =
                new ReaderDataLifecyclePolicy(this);
        instance.autoPurgeDisposedSamplesDelay =
                autoPurgeDisposedSamplesDelay;
        return instance;
    }

    @Override
    public ReaderDataLifecycle withAutoPurgeDisposedSamplesDelay(long timeout,
                                                                 TimeUnit unit) {

        ReaderDataLifecyclePolicy instance =
                new ReaderDataLifecyclePolicy(this);
        instance.autoPurgeDisposedSamplesDelay =
                Duration.newDuration(timeout, unit, this.getEnvironment());
        return instance;
    }

    /**
     * Follows the same copy-then-set pattern as the public with methods, applied to the visibility
     * field.
     */
    private ReaderDataLifecycle withInvalidSampleVisibility(InvalidSampleVisibility invalidSampleVisibility) {

        ReaderDataLifecyclePolicy instance =
                new ReaderDataLifecyclePolicy(this);
        instance.invalidSampleVisibility = invalidSampleVisibility;
        return instance;
    }

    @Override
    public final void readFrom(ChannelBuffer buffer) {

        // getShort is absolute, so the reader index does not move; the value comes from the two
        // bytes immediately before where this policy's data begins, and a reader index below 2
        // throws IndexOutOfBoundsException.
        final short pid =
                buffer.getShort(buffer.readerIndex()
                        - 2);

        this.autoPurgeNoWriterSamplesDelay =
                DurationCodec.getInstance().readDuration(buffer);
        this.autoPurgeDisposedSamplesDelay =
                DurationCodec.getInstance().readDuration(buffer);

        // For any other value no further bytes are consumed, and invalidSampleVisibility keeps its
        // current value.
        if (pid == 20) {
            // 0, 1 and 2 map to the constants in declaration order, matching the ordinal writeTo
            // emits; an unknown value falls back to MINIMUM_INVALID_SAMPLES.
            switch (buffer.readInt()) {
                case 0:
                    this.invalidSampleVisibility =
                            InvalidSampleVisibility.NO_INVALID_SAMPLES;
                    break;
                case 1:
                    this.invalidSampleVisibility =
                            InvalidSampleVisibility.MINIMUM_INVALID_SAMPLES;
                    break;
                case 2:
                    this.invalidSampleVisibility =
                            InvalidSampleVisibility.ALL_INVALID_SAMPLES;
                    break;
                default:
                    this.invalidSampleVisibility =
                            InvalidSampleVisibility.MINIMUM_INVALID_SAMPLES;
            }
        }

    }

    @Override
    public final void writeTo(ChannelBuffer buffer) {

        DurationCodec.getInstance().writeDuration(buffer,
                                                  this.autoPurgeNoWriterSamplesDelay);
        DurationCodec.getInstance().writeDuration(buffer,
                                                  this.autoPurgeDisposedSamplesDelay);
        // Appends the visibility ordinal after the two durations whatever short preceded the data
        // when this value was read.
        buffer.writeInt(this.invalidSampleVisibility.ordinal());
    }

    @Override
    public final int getPolicyId() {
        return 32770;
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return ReaderDataLifecycle.class;
    }

    /**
     * Declaration order is part of the wire format: writeTo sends ordinal(), and readFrom maps 0,
     * 1 and 2 back in this order.
     */
    public enum InvalidSampleVisibility {

       NO_INVALID_SAMPLES,
       MINIMUM_INVALID_SAMPLES,
       ALL_INVALID_SAMPLES;

       /**
        * Returns a clone of values(), so a caller can change the array without affecting the enum.
        */
       private static InvalidSampleVisibility[] copyValues() {
           return values().clone();
       }

       private static InvalidSampleVisibility fromString(String state) {
           // Looks a constant up by its exact name; an unknown name throws
           // IllegalArgumentException, and a null name throws NullPointerException.
           return valueOf(InvalidSampleVisibility.class, state);
       }
    }

}
