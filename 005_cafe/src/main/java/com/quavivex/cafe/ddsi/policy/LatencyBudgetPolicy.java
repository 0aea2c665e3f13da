/*
 * Wraps a single duration that defaults to zero; each withDuration returns a new instance instead
 * of changing this one. Ordering compares the other policy's duration with this one's, and
 * readFrom and writeTo move the duration through DurationParameter.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import com.quavivex.cafe.ddsi.messages.parameters.DurationParameter;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.QosPolicy;

public class LatencyBudgetPolicy extends QosPolicyBase implements LatencyBudget
{
    private static final long serialVersionUID = -6843428771228966545L;
    private Duration duration;
    
    public LatencyBudgetPolicy()
    {
        super();
        this.duration = Duration.zeroDuration(getEnvironment());
    }
    
    @Override
    public Comparable<LatencyBudget> requestedOfferedContract()
    {
        return this;
    }

    /**
     * Compare the {@code duration} of {@code obj} with the {@code duration} of {@code this}.
     * 
     * @param obj LatencyBudget to compare with.
     * @return the result of comparing the duration of {@code obj} to the duration of {@code this}
     */
    private int compareDuration(LatencyBudget obj)
    {
        // The argument order is the reverse of a plain this-first comparison: with this at 10 ms
        // and obj at 5 ms, the result is negative.
        Duration objval = obj.getDuration();
        return objval.compareTo(this.getDuration());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof LatencyBudget)
            return ((LatencyBudget)obj).getDuration().equals(this.getDuration());
        return false;
        
    }

    @Override
    public Duration getDuration()
    {
        return duration;
    }

    @Override
    public LatencyBudget withDuration(Duration duration)
    {
        // A fresh default instance receives the duration, so its environment comes from the base
        // initialiser, not from this object.
        LatencyBudgetPolicy policy = new LatencyBudgetPolicy();
        policy.duration = duration;
        return policy;
    }

    @Override
    public LatencyBudget withDuration(long duration, TimeUnit unit)
    {
        return withDuration(Duration.newDuration(duration, unit, getEnvironment()));
    }

    @Override
    public final int getPolicyId()
    {
        return 0x27;
    }

    @Override
    public final void readFrom(ChannelBuffer buff)
    {
        // Unlike the with methods, this replaces the duration of the instance it is called on.
        duration = DurationParameter.getInstance().readDuration(buff);
    }

    @Override
    public final void writeTo(ChannelBuffer buff)
    {
        DurationParameter.getInstance().writeDuration(buff, getDuration());
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass()
    {
        return LatencyBudget.class;
    }

    @Override
    public int compareTo(Object other)
    {
        // Fails with ClassCastException when other is not a LatencyBudget; with this at 10 ms and
        // other at 20 ms the result is positive, so longer budgets sort first.
        return ((LatencyBudget)other).getDuration().compareTo(this.getDuration());
    }

}
