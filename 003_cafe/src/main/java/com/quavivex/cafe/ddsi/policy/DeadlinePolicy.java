/*
 * Holds a deadline period, infinite by default. The with methods build new instances, and
 * readFrom/writeTo move the period to and from a Netty buffer through the shared DurationCodec.
 * Both equality and ordering depend only on the period, and requestedOfferedContract returns the
 * policy itself as its own comparable.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import com.quavivex.cafe.ddsi.messages.parameters.DurationCodec;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.QosPolicy;

public class DeadlinePolicy extends AbstractPolicy implements Deadline {

    private static final long serialVersionUID = 5734494010273898623L;

    private Duration period;

    public DeadlinePolicy() {
        super();
        // The policy carries the infinite duration until withPeriod or readFrom replaces it.
        this.period = Duration.infiniteDuration(this.getEnvironment());
    }

    @Override
    public Comparable<Deadline> requestedOfferedContract() {
        return this;
    }

    private int comparePeriod(Deadline o) {
        return this.getPeriod().compareTo(o.getPeriod());
    }

    @Override
    public boolean equals(Object o) {

        if (o instanceof Deadline) {
            return ((Deadline) o).getPeriod().equals(this.getPeriod());
        }
        return false;
    }

    @Override
    public final int getPolicyId() {
        return 35;
    }

    @Override
    public Duration getPeriod() {
        return this.period;
    }

    @Override
    public Deadline withPeriod(Duration period) {

        // Builds a new policy and leaves this one untouched; the given Duration is stored as
        // passed, and a null argument is not rejected here.
        DeadlinePolicy instance = new DeadlinePolicy();
        instance.period = period;
        return instance;
    }

    @Override
    public Deadline withPeriod(long timeout, TimeUnit unit) {

        // Converts timeout and unit using this policy's environment, then delegates, so both
        // overloads share one construction path.
        return this.withPeriod(Duration.newDuration(timeout,
                                                    unit,
                                                    this.getEnvironment()));
    }

    @Override
    public final void readFrom(ChannelBuffer buffer) {
        // Overwrites the period in place from the current reader position; the codec decides how
        // many bytes are consumed.
        this.period = DurationCodec.getInstance().readDuration(buffer);
    }

    @Override
    public final void writeTo(ChannelBuffer buffer) {

        DurationCodec.getInstance().writeDuration(buffer, this.getPeriod());
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return Deadline.class;
    }

    @Override
    public int compareTo(Object o) {
        // The cast is unchecked, so an argument that is not a Deadline throws ClassCastException;
        // the result is Duration.compareTo on the two periods.
        Deadline other = (Deadline) o;
        return this.getPeriod().compareTo(other.getPeriod());
    }

}
