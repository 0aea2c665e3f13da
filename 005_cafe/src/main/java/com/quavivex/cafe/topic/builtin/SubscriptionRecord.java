/*
 * Describes one subscription seen in the domain: its own and its participant's keys, topic and
 * type names, topic data, and a subscriber and reader QoS pair that backs most policy getters.
 * Reader-level policies such as durability, reliability and the time-based filter come from the
 * DataReaderQos; presentation, partition and group data come from the SubscriberQos. copyFrom
 * refreshes the record from another subscription's data, and clone builds a new record over the
 * same field objects.
 */
package com.quavivex.cafe.topic.builtin;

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

import com.quavivex.cafe.ddsi.entities.data.KeyedEntity;
import com.quavivex.cafe.domain.CafeParticipantFactory;

 public final class SubscriptionRecord implements KeyedEntity, SubscriptionBuiltinTopicData 
{
    private static final long serialVersionUID = -5575073796832594769L;
 
    private BuiltinTopicKey key;
    /**
     * Key of the participant that owns this subscription, separate from the subscription's own
     * key.
     */
    private BuiltinTopicKey participantKey;
    private String topicName;
    private String typeName;
    /**
     * Topic data is held directly, not read from either QoS, so copyFrom assigns it as is.
     */
    private TopicData topicData;
    private SubscriberQos subscriberQos;
    private DataReaderQos dataReaderQos;

    public SubscriptionRecord(
            BuiltinTopicKey key, 
            BuiltinTopicKey participantKey,
            String name,
            String typeName,
            TopicData topicData,
            SubscriberQos subscriberQos,
            DataReaderQos dataReaderQos) {

        // Arguments are stored unchecked; a null QoS shows up only when a getter or copyFrom
        // dereferences it.
        this.key = key;
        this.participantKey = participantKey;
        this.topicName = name;
        this.typeName = typeName;
        this.topicData = topicData;
        this.subscriberQos = subscriberQos;
        this.dataReaderQos = dataReaderQos;
    }

    @Override
    public final BuiltinTopicKey getKey() {
        return this.key;
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        // Each call fetches the shared service environment from the participant factory instead of
        // storing one per record.
        return CafeParticipantFactory.getServiceEnvironment();
    }    
    
    @Override
    public final BuiltinTopicKey getParticipantKey() {
        return this.participantKey;
    }

    @Override
    public final String getTopicName() {
        return this.topicName;
    }

    @Override
    public final String getTypeName() {
        return this.typeName;
    }

    @Override
    public final List<String> getEquivalentTypeName() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final List<String> getBaseTypeName() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final TypeObject getType() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final Durability getDurability() {
        // Reader-backed getters like this one throw NullPointerException when dataReaderQos is
        // null.
        return this.getDataReaderQos().getDurability();
    }

    @Override
    public final Deadline getDeadline() {
        return this.getDataReaderQos().getDeadline();
    }

    @Override
    public final LatencyBudget getLatencyBudget() {
        return this.getDataReaderQos().getLatencyBudget();
    }

    @Override
    public final Liveliness getLiveliness() {
        return this.getDataReaderQos().getLiveliness();
    }

    @Override
    public final Reliability getReliability() {
        return this.getDataReaderQos().getReliability();
    }

    @Override
    public final Ownership getOwnership() {
        return this.getDataReaderQos().getOwnership();
    }

    @Override
    public final DestinationOrder getDestinationOrder() {
        return this.getDataReaderQos().getDestinationOrder();
    }

    @Override
    public final UserData getUserData() {
        return this.getDataReaderQos().getUserData();
    }

    @Override
    public final TimeBasedFilter getTimeBasedFilter() {
        // Unlike PublicationRecord, this record exposes the time-based filter, read from the
        // reader QoS.
        return this.getDataReaderQos().getTimeBasedFilter();
    }

    @Override
    public final Presentation getPresentation() {
        // Presentation, partition and group data answer from the subscriber QoS, not the reader
        // QoS.
        return this.getSubscriberQos().getPresentation();
    }

    @Override
    public final Partition getPartition() {
        return this.getSubscriberQos().getPartition();
    }

    @Override
    public final TopicData getTopicData() {
        return this.topicData;
    }

    @Override
    public final GroupData getGroupData() {
        return this.getSubscriberQos().getGroupData();
    }

    @Override
    public final DataRepresentation getRepresentation() {
        return this.getDataReaderQos().getRepresentation();
    }

    @Override
    public final TypeConsistencyEnforcement getTypeConsistency() {
        return this.getDataReaderQos().getTypeConsistency();
    }

    @Override
    public final void copyFrom(SubscriptionBuiltinTopicData data) {
        // Key, participant key, names and topic data are replaced outright from data.
        this.key = data.getKey();
        this.participantKey = data.getParticipantKey();
        this.topicName = data.getTopicName();
        this.typeName = data.getTypeName();
        this.topicData = data.getTopicData();

        // The current SubscriberQos must be non-null, as withPolicies is called on it with the
        // three subscriber-level policies; its result becomes the new field.
        this.subscriberQos = this.getSubscriberQos().withPolicies(
            data.getGroupData(),
            data.getPartition(),
            data.getPresentation());
        
        // Eleven reader-level policies follow the same way; durability service, lifespan and
        // ownership strength are not part of this set, unlike the writer side. Because the
        // subscriber QoS is replaced first, a throw here leaves it already changed.
        this.dataReaderQos = this.getDataReaderQos().withPolicies(
            data.getDurability(),
            data.getDeadline(),
            data.getLatencyBudget(),
            data.getLiveliness(),
            data.getReliability(),
            data.getOwnership(),
            data.getDestinationOrder(),
            data.getUserData(),
            data.getTimeBasedFilter(),
            data.getRepresentation(),
            data.getTypeConsistency());
    }
    
    @Override
    public final SubscriptionBuiltinTopicData clone() {
        // The new record shares the key, topic data and QoS objects with this one, since the
        // constructor only stores references.
        return new SubscriptionRecord(
            key, 
            participantKey, 
            topicName, 
            typeName, 
            topicData, 
            subscriberQos, 
            dataReaderQos);
    }    

    /**
     * Private accessors through which every policy getter and copyFrom reads the QoS fields.
     */
    private DataReaderQos getDataReaderQos() {
        return dataReaderQos;
    }

    private SubscriberQos getSubscriberQos() {
        return subscriberQos;
    }    
 

}
