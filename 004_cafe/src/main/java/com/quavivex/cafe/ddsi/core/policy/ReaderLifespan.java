/*
 * Declares a data-reader QoS policy made of a used flag and a duration, read through getters and
 * set through with-methods that return the policy so calls can be chained.
 */
package com.quavivex.cafe.ddsi.core.policy;

import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;

public interface ReaderLifespan extends
        QosPolicy.ForDataReader
{
    boolean isUsed();
    Duration getDuration();
    
    ReaderLifespan withUsed(boolean isUsed);
    ReaderLifespan withDuration(Duration duration);
    /**
     * Overload that takes a length and its TimeUnit instead of a Duration object.
     */
    ReaderLifespan withDuration(long duration, TimeUnit unit);
}
