/*
 * Declares a data-reader QoS policy holding a set of key names and a flag for whether that key
 * list is used.
 */
package com.quavivex.cafe.ddsi.core.policy;

import java.util.Collection;
import java.util.Set;

import org.omg.dds.core.policy.QosPolicy;

public interface SubscriptionKey extends
        QosPolicy.ForDataReader
{
    boolean isKeyListUsed();
    Set<String> getKeyList();
    
    SubscriptionKey withKeyListUsed(boolean keyListUsed);
    SubscriptionKey withKeyList(Collection<String> keyList);
    /**
     * Varargs overload, so names can be passed directly rather than wrapped in a Collection.
     */
    SubscriptionKey withKeyList(String ...keyList);
}
