/*
 * Declares a data-reader QoS policy pairing a name with an enabled flag, using chainable
 * with-methods.
 */
package com.quavivex.cafe.ddsi.core.policy;

import org.omg.dds.core.policy.QosPolicy;

public interface Share extends
        QosPolicy.ForDataReader
{
    String getName();
    boolean isEnabled();
    
    Share withName(String name);
    Share withEnabled(boolean enabled);
}
