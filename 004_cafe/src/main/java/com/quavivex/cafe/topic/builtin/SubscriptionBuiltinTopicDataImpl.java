/*
 * Holds discovery data for one subscription: its own key, its participant's key, the topic and
 * type names, topic data, a subscriber QoS and a data-reader QoS. Reader-level policies come from
 * the data-reader QoS, and presentation, partition and group data from the subscriber QoS, while
 * topic data stays in a separate field. copyFrom rewrites the plain fields and then derives both
 * QoS objects from the source's getters. clone creates a new instance over the same references.
 */
package com.quavivex.cafe.topic.builtin;

import com.quavivex.cafe.ddsi.entities.data.BuiltinTopicData;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import java.util.List;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.DataRepresentation;
import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.GroupData;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.Presentation;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.TimeBasedFilter;
import org.omg.dds.core.policy.TopicData;
import org.omg.dds.core.policy.TypeConsistencyEnforcement;
import org.omg.dds.core.policy.UserData;
import org.omg.dds.sub.DataReaderQos;
import org.omg.dds.sub.SubscriberQos;
import org.omg.dds.topic.BuiltinTopicKey;
import org.omg.dds.topic.SubscriptionBuiltinTopicData;
import org.omg.dds.type.typeobject.TypeObject;

public class SubscriptionBuiltinTopicDataImpl implements BuiltinTopicData, SubscriptionBuiltinTopicData {
    private static final long serialVersionUID = -5575073796832594769L;

    /**
     * Identifies this subscription, while participantKey names the participant that owns it.
     */
    private BuiltinTopicKey key;
    private BuiltinTopicKey participantKey;
    private String topicName;
    private String typeName;
    /**
     * Not part of either QoS, so copyFrom assigns it directly instead of merging it.
     */
    private TopicData topicData;

    // cache the subscriber and datareader qos objects
    private SubscriberQos subscriberQos;
    /**
     * Both QoS objects are dereferenced by the policy getters and by copyFrom, so neither may be
     * null when those are called.
     */
    private DataReaderQos dataReaderQos;

    /**
     * Keeps each argument exactly as passed, without validation or copying.
     */
    public SubscriptionBuiltinTopicDataImpl(
            BuiltinTopicKey key, BuiltinTopicKey participantKey,
            String topicName, String typeName, TopicData topicData,
            SubscriberQos subscriberQos, DataReaderQos dataReaderQos) {

        this.key = key;
        this.participantKey = participantKey;
        this.topicName = topicName;
        this.typeName = typeName;
        this.topicData = topicData;
        this.subscriberQos = subscriberQos;
        this.dataReaderQos = dataReaderQos;
    }

    @Override
    public BuiltinTopicKey getKey() {
        return this.key;
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        // The environment is fetched from the factory's static getter on every call.
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    @Override
    public BuiltinTopicKey getParticipantKey() {
        return this.participantKey;
    }

    @Override
    public String getTopicName() {
        return this.topicName;
    }

    @Override
    public String getTypeName() {
        return this.typeName;
    }

    @Override
    public List<String> getEquivalentTypeName() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public List<String> getBaseTypeName() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public TypeObject getType() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Durability getDurability() {
        // Reader-level getters read the data-reader QoS on each call, so a QoS replaced by
        // copyFrom is seen at once.
        return this.dataReaderQos.getDurability();
    }

    @Override
    public Deadline getDeadline() {
        return this.dataReaderQos.getDeadline();
    }

    @Override
    public LatencyBudget getLatencyBudget() {
        return this.dataReaderQos.getLatencyBudget();
    }

    @Override
    public Liveliness getLiveliness() {
        return this.dataReaderQos.getLiveliness();
    }

    @Override
    public Reliability getReliability() {
        // Unlike its neighbours, this looks the policy up by class through the QoS's generic get
        // instead of a named getter.
        return this.dataReaderQos.get(Reliability.class);
    }

    @Override
    public Ownership getOwnership() {
        return this.dataReaderQos.getOwnership();
    }

    @Override
    public DestinationOrder getDestinationOrder() {
        return this.dataReaderQos.getDestinationOrder();
    }

    @Override
    public UserData getUserData() {
        return this.dataReaderQos.getUserData();
    }

    @Override
    public TimeBasedFilter getTimeBasedFilter() {
        // Time-based filter appears only in the subscription data and is read from the data-reader
        // QoS.
        return this.dataReaderQos.getTimeBasedFilter();
    }

    @Override
    public Presentation getPresentation() {
        // Presentation, partition and group data are read from the subscriber QoS rather than the
        // data-reader QoS.
        return this.subscriberQos.getPresentation();
    }

    @Override
    public Partition getPartition() {
        return this.subscriberQos.getPartition();
    }

    @Override
    public TopicData getTopicData() {
        // Returns the stored field directly; neither QoS holds this value.
        return this.topicData;
    }

    @Override
    public GroupData getGroupData() {
        return this.subscriberQos.getGroupData();
    }

    @Override
    public DataRepresentation getRepresentation() {
        return this.dataReaderQos.getRepresentation();
    }

    @Override
    public TypeConsistencyEnforcement getTypeConsistency() {
        return this.dataReaderQos.getTypeConsistency();
    }

    @Override
    public void copyFrom(SubscriptionBuiltinTopicData src) {
        // Plain fields change first, so a src getter that throws during the QoS steps leaves new
        // keys and names beside the old QoS objects.
        this.key = src.getKey();
        this.participantKey = src.getParticipantKey();
        this.topicName = src.getTopicName();
        this.typeName = src.getTypeName();
        this.topicData = src.getTopicData();

        // The subscriber QoS receives only group data, partition and presentation from src.
        this.subscriberQos = this.subscriberQos.withPolicies(
            src.getGroupData(),
            src.getPartition(),
            src.getPresentation()
            );

        // These eleven policies match the reader-level getters above, so a copied instance reads
        // back what src reported.
        this.dataReaderQos = this.dataReaderQos.withPolicies(
            src.getDurability(),
            src.getDeadline(),
            src.getLatencyBudget(),
            src.getLiveliness(),
            src.getReliability(),
            src.getOwnership(),
            src.getDestinationOrder(),
            src.getUserData(),
            src.getTimeBasedFilter(),
            src.getRepresentation(),
            src.getTypeConsistency()
            );
    }

    @Override
    public SubscriptionBuiltinTopicData clone() {
        // Key, topic data and both QoS references are shared with the new instance, not
        // duplicated.
        return new SubscriptionBuiltinTopicDataImpl(
            this.key, this.participantKey, this.topicName, this.typeName,
            this.topicData, this.subscriberQos, this.dataReaderQos
            );
    }

    /**
     * Exposes the cached QoS behind the reader-level getters.
     */
    public DataReaderQos getDataReaderQos() {
        return this.dataReaderQos;
    }

    /**
     * Exposes the cached QoS behind the presentation, partition and group data getters.
     */
    public SubscriberQos getSubscriberQos() {
        return this.subscriberQos;
    }

}
