/*
 * Holds a reliability kind and a maximum blocking time, BEST_EFFORT and 100 milliseconds by
 * default, and encodes them as a 32-bit kind code followed by the duration. The with methods copy
 * this policy through the private constructor and replace one field, so the other carries over,
 * while readFrom overwrites both in place. Equality and ordering use only the kind.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;

import com.quavivex.cafe.ddsi.messages.parameters.DurationParameter;

/**
 * An implementation of the {@link Reliability} QoS Policy.
 * 
 */
public class ReliabilityPolicy extends QosPolicyBase
        implements Reliability {

    private static final long serialVersionUID = -6036466108145248700L;
    private Kind kind;
    private Duration maxBlockingTime;

    public ReliabilityPolicy() {
        this.kind = Kind.BEST_EFFORT;
        this.maxBlockingTime = Duration.newDuration(100, TimeUnit.MILLISECONDS,
                getEnvironment());
    }

    /**
     * Copies both fields by reference so a with method keeps the value it does not set.
     */
    private ReliabilityPolicy(Reliability other) {
        this.kind = other.getKind();
        this.maxBlockingTime = other.getMaxBlockingTime();
    }

    @Override
    public Comparable<Reliability> requestedOfferedContract() {
        return this;
    }

    private int compareKind(Reliability other) {
        return this.getKind().compareTo(other.getKind());
    }

    @Override
    public boolean equals(Object o){
        if (o instanceof Reliability) {
            // The blocking time plays no part, so two policies with the same kind but different
            // times compare equal.
            return ((Reliability)o).getKind().equals(this.getKind());
        }
        return false;
    }

    @Override
    public Kind getKind() {
        return kind;
    }

    @Override
    public Duration getMaxBlockingTime() {
        return maxBlockingTime;
    }

    @Override
    public Reliability withKind(Kind kind) {
        final ReliabilityPolicy nxtQos = new ReliabilityPolicy(this);

        nxtQos.kind = kind;
        return nxtQos;
    }

    @Override
    public Reliability withMaxBlockingTime(Duration maxBlockingTime) {
        final ReliabilityPolicy nxtQos = new ReliabilityPolicy(this);

        nxtQos.maxBlockingTime = maxBlockingTime;
        return nxtQos;
    }

    @Override
    public Reliability withMaxBlockingTime(long time, TimeUnit unit) {
        // Converts the amount and unit with the environment from QosPolicyBase, then reuses the
        // Duration overload so the kind is kept.
        return this.withMaxBlockingTime(
                Duration.newDuration(time, unit, getEnvironment()));
    }

    @Override
    public Reliability withBestEffort() {
        return this.withKind(Kind.BEST_EFFORT);
    }

    @Override
    public Reliability withReliable() {
        return this.withKind(Kind.RELIABLE);
    }

    @Override
    public final int getPolicyId() {
        return 26;
    }

    @Override
    public final void readFrom(ChannelBuffer buffer) {
        final int k = buffer.readInt();

        // Code 1 means BEST_EFFORT and every other value, 0 included, means RELIABLE. The duration
        // is read whatever the code is.
        if (k == 1) {
            kind = Kind.BEST_EFFORT;
        } else {
            kind = Kind.RELIABLE;
        }
        maxBlockingTime = DurationParameter.getInstance().readDuration(buffer);
    }

    @Override
    public final void writeTo(ChannelBuffer buffer) {
        // Writes the ordinal plus one, so the kind with ordinal 0 goes out as 1, which readFrom
        // reads back as BEST_EFFORT.
        buffer.writeInt(getKind().ordinal()+1);
        DurationParameter.getInstance().writeDuration(buffer,
                this.getMaxBlockingTime());
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return Reliability.class;
    }

    @Override
    public int compareTo(Object other) {
        // An argument that is not a Reliability throws ClassCastException, and the order follows
        // the Kind enum.
        final Reliability otherPolicy = (Reliability) other;

        return this.getKind().compareTo(otherPolicy.getKind());
    }

}
