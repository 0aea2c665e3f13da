package com.quavivex.cafe.ddsi.core.policy;

import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;

/**
 * Reader policy that pairs a duration with a continuous flag.
 */
public interface DurationPolicy extends QosPolicy.ForDataReader
{
    /**
     * Returns whether the policy is continuous.
     */
    public boolean isContinuous();

    /**
     * Returns the duration.
     */
    public Duration getDuration();

    /**
     * Sets whether the policy is continuous.
     */
    public DurationPolicy setContinuous(boolean continuous);

    /**
     * Sets the duration.
     */
    public DurationPolicy setDuration(Duration duration);
    /**
     * Same as setDuration(Duration), but takes the amount and its unit separately.
     */
    public DurationPolicy setDuration(long duration, TimeUnit unit);

}
