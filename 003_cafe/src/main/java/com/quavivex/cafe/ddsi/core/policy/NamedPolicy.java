/*
 * Declares a data-reader QoS policy holding a name and an enabled flag, each set through a
 * with-method.
 */
package com.quavivex.cafe.ddsi.core.policy;

import org.omg.dds.core.policy.QosPolicy;

public interface NamedPolicy 
    extends 
        QosPolicy.ForDataReader
{
    String getName();
    boolean isEnabled();
    
    NamedPolicy withName(String name);
    NamedPolicy withEnabled(boolean enabled);
}
