/*
 * Holds a data reader's discovery data as fixed references: its key, subscriber id, name, history,
 * resource limits, reader data lifecycle and three extension policies. The values are supplied
 * once through the constructor and read back through getters. copyFrom can later replace every one
 * of them from another CMDataReaderData. clone builds a second instance around the same objects.
 * No field is validated, so nulls pass through unchanged.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.CMDataReaderData;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.core.policy.ReaderLifespan;
import com.quavivex.cafe.ddsi.core.policy.Share;
import com.quavivex.cafe.ddsi.core.policy.SubscriptionKey;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.ReaderDataLifecycle;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.topic.BuiltinTopicKey;

public class CMDataReaderDataImpl implements BuiltinTopicData, CMDataReaderData {
    @SuppressWarnings("compatibility:5589679815966840111")
    private static final long serialVersionUID = 5589679815966840111L;

    private BuiltinTopicKey key;
    private int subscriberId;
    private String name;
    private History history;
    private ResourceLimits resourceLimits;
    private ReaderDataLifecycle readerDataLifecycle;

    /**
     * The three policies below come from this library's own policy package rather than the
     * standard DDS policy set, and they are carried exactly like the standard ones.
     */
    private SubscriptionKey subscriptionKeys;
    private ReaderLifespan readerLifespan;
    private Share share;

    public CMDataReaderDataImpl(BuiltinTopicKey key, int subscriberId, String name, History history,
                                ResourceLimits resourceLimits, ReaderDataLifecycle readerDataLifecycle, SubscriptionKey subscriptionKeys,
                                ReaderLifespan readerLifespan, Share share) {
        this.key = key;
        this.subscriberId = subscriberId;
        this.name = name;
        this.history = history;
        this.resourceLimits = resourceLimits;
        this.readerDataLifecycle = readerDataLifecycle;

        this.subscriptionKeys = subscriptionKeys;
        this.readerLifespan = readerLifespan;
        this.share = share;
    }

    @Override
    public BuiltinTopicKey getKey() {
        return key;
    }

    @Override
    public int getSubscriberId() {
        return subscriberId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public History getHistory() {
        return history;
    }

    @Override
    public ResourceLimits getResourceLimits() {
        return resourceLimits;
    }

    @Override
    public ReaderDataLifecycle getReaderDataLifecycle() {
        return readerDataLifecycle;
    }

    @Override
    public SubscriptionKey getSubscriptionKeys() {
        return subscriptionKeys;
    }

    @Override
    public ReaderLifespan getReaderLifespan() {
        return readerLifespan;
    }

    @Override
    public Share getShare() {
        return share;
    }

    /**
     * Every instance returns the factory-wide service environment, so this value is not part of
     * the copied or cloned state.
     */
    @Override
    public ServiceEnvironment getEnvironment() {
        return DDSIParticipantFactory.getServiceEnvironment();
    }

    @Override
    public void copyFrom(CMDataReaderData src) {
        // Copies the source's references field by field, all nine, so afterwards both objects
        // share the same policy objects; mutating one policy through either object is visible
        // through the other.
        this.key = src.getKey();
        this.subscriberId = src.getSubscriberId();
        this.name = src.getName();
        this.history = src.getHistory();
        this.resourceLimits = src.getResourceLimits();
        this.readerDataLifecycle = src.getReaderDataLifecycle();

        this.subscriptionKeys = src.getSubscriptionKeys();
        this.readerLifespan = src.getReaderLifespan();
        this.share = src.getShare();
    }

    @Override
    public CMDataReaderData clone() {
        // A shallow copy: the new instance wraps the same key, name and policy objects through the
        // full constructor, so nothing is deep-copied.
        return new CMDataReaderDataImpl(this.key, this.subscriberId, this.name, this.history, this.resourceLimits,
                this.readerDataLifecycle, this.subscriptionKeys, this.readerLifespan, this.share);
    }
}
