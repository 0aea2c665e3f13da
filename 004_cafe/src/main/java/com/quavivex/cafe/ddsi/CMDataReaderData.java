package com.quavivex.cafe.ddsi;

import com.quavivex.cafe.ddsi.core.policy.ReaderLifespan;
import com.quavivex.cafe.ddsi.core.policy.Share;
import com.quavivex.cafe.ddsi.core.policy.SubscriptionKey;

import java.io.Serializable;

import org.omg.dds.core.DDSObject;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.ReaderDataLifecycle;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.topic.BuiltinTopicKey;

/**
 * The Builtin Subscription has the following characteristics:
 *
 * <ul>
 * <li>QoS: the same QoS as the built-in Publication and Subscription Topics.
 * </li>
 * <li>Key: BuiltinTopicKey_t.
 * </li>
 * <li>Data type: DataReaderData.
 * </li>
 * </ul>
 *
 * DataReaderData is an extension of
 * {@link org.omg.dds.topic.SubscriptionBuiltinTopicData} that is used internally.
 *
 */
public interface CMDataReaderData extends
        Cloneable,
        Serializable,
        DDSObject
{
    /**
     * Identity of this reader as a built-in topic key; the built-in subscription data is keyed on
     * it.
     */
    public BuiltinTopicKey getKey();

    public int getSubscriberId();

    public String getName();

    /**
     * Get the history QoS policy.
     */
    public History getHistory();

    /**
     * Get the resource limits QoS policy.
     */
    public ResourceLimits getResourceLimits();

    /**
     * Get the reader data lifecycle QoS policy.
     */
    public ReaderDataLifecycle getReaderDataLifecycle();
    
    public SubscriptionKey getSubscriptionKeys();
    public ReaderLifespan getReaderLifespan();
    public Share getShare();

    /**
     * Takes every value from other into this object, so one instance can be refreshed in place.
     */
    public void copyFrom(
            CMDataReaderData  other);

    /**
     * Narrows Object.clone to this type and makes it public, so callers need no cast.
     */
    CMDataReaderData clone();
}
