/*
 * Holds the settings of one built-in data reader as a mutable value. The constructor fills every
 * field, the getters hand the values back unchanged, copyFrom overwrites all of them from another
 * CMDataReaderData, and clone builds a new instance from the current values. Both copying paths
 * copy references only, so the History, ResourceLimits and policy objects end up shared between
 * source and copy. The service environment is not stored but is asked of DDSIParticipantFactory on
 * each call.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.CMDataReaderData;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.core.policy.NamedPolicy;
import com.quavivex.cafe.ddsi.core.policy.PartitionPolicy;
import com.quavivex.cafe.ddsi.core.policy.TimedPolicy;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.ReaderDataLifecycle;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.topic.BuiltinTopicKey;

public final class BuiltinReaderData implements CMDataReaderData, KeyedEntity {

    private static final long serialVersionUID = 5589679815966840111L;
    /**
     * Fields are not final because copyFrom replaces each of them in place after construction.
     */
    private BuiltinTopicKey key;
    private int subscriberId;
    private String name;
    private History history;
    private ResourceLimits resourceLimits;
    private ReaderDataLifecycle readerDataLifecycle;
    private PartitionPolicy subscriptionKeys;
    private TimedPolicy readerLifespan;
    private NamedPolicy share;
    
    /**
     * Takes each argument as is, with no null checks, so a null policy passed here comes straight
     * back from its getter.
     */
    public BuiltinReaderData(BuiltinTopicKey key,
                             int subscriberId,
                             String name,
                             History history,
                             ResourceLimits resourceLimits,
                             ReaderDataLifecycle readerDataLifecycle,
                             PartitionPolicy subscriptionKeys,
                             TimedPolicy readerLifespan,
                             NamedPolicy share) {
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
    public final BuiltinTopicKey getKey() {
        return key;
    }

    @Override
    public final int getSubscriberId() {
        return subscriberId;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final History getHistory() {
        return history;
    }

    @Override
    public final ResourceLimits getResourceLimits() {
        return resourceLimits;
    }

    @Override
    public final ReaderDataLifecycle getReaderDataLifecycle() {
        return readerDataLifecycle;
    }

    @Override
    public final PartitionPolicy getSubscriptionKeys() {
        return subscriptionKeys;
    }

    @Override
    public final TimedPolicy getReaderLifespan() {
        return readerLifespan;
    }

    @Override
    public final NamedPolicy getShare() {
        return share;
    }

    /**
     * Looks the environment up on every call instead of keeping it in a field, so copyFrom and
     * clone have nothing to carry for it.
     */
    @Override
    public final ServiceEnvironment getEnvironment() {
        return DDSIParticipantFactory.getServiceEnvironment();
    }

    /**
     * Reads the nine values through other's getters and assigns them one by one; a null other
     * throws NullPointerException at the first getter, before any field has changed.
     */
    @Override
    public final void copyFrom(CMDataReaderData other) {
        this.key = other.getKey();
        this.subscriberId = other.getSubscriberId();
        this.name = other.getName();
        this.history = other.getHistory();
        this.resourceLimits = other.getResourceLimits();
        this.readerDataLifecycle = other.getReaderDataLifecycle();
        this.subscriptionKeys = other.getSubscriptionKeys();
        this.readerLifespan = other.getReaderLifespan();
        this.share = other.getShare();
    }

    /**
     * Passes the current field references to the constructor, so the result is a separate holder
     * whose policy objects are the same instances as this one's.
     */
    @Override
    public final CMDataReaderData clone() {
        return new BuiltinReaderData(key,
                                     subscriberId,
                                     name,
                                     history,
                                     resourceLimits,
                                     readerDataLifecycle,
                                     subscriptionKeys,
                                     readerLifespan,
                                     share);
    }
}
