/*
 * Declares a data-reader QoS policy that carries a duration, an enabled switch and a final flag.
 * Its with-methods return a DurationPolicy carrying the changed value.
 */
package com.quavivex.cafe.ddsi.core.policy;

import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;

public interface DurationPolicy 
    extends
        QosPolicy.ForDataReader
{
    boolean isFinal();
    
    Duration getDuration();
    
    DurationPolicy withEnabled(boolean enabled);
    DurationPolicy withDuration(Duration duration);
    /**
     * The length can be given as a count plus TimeUnit instead of a Duration object.
     */
    DurationPolicy withTimeout(long timeout, TimeUnit unit);
}
