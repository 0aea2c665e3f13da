/*
 * Describes a topic read-only by its names, type description, subscription keys, key hash and QoS
 * policy list.
 */
package com.quavivex.cafe.ddsi;

import com.quavivex.cafe.ddsi.core.policy.SubscriptionKey;

import java.util.List;

import org.omg.dds.core.policy.QosPolicy;

public interface TopicData {

    String getTopicName();
    
    String getTypeName();
    
    String getTypeDescription();
    
    SubscriptionKey getSubscriptionKeys();
    
    KeyHash_t getKeyHash();
    
    List<QosPolicy> getQoS();
    
}
