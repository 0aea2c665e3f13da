/*
 * Describes one publication seen in the domain: its own and its participant's keys, topic and type
 * names, topic data, and a publisher and writer QoS pair from which most policy getters read.
 * Writer-level policies such as durability, reliability and ownership strength come from the
 * DataWriterQos, while presentation, partition and group data come from the PublisherQos. copyFrom
 * refreshes everything from another publication's data, and clone builds a new record sharing the
 * same field objects.
 */
package com.quavivex.cafe.topic.builtin;

import java.util.List;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.DataRepresentation;
import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.DurabilityService;
import org.omg.dds.core.policy.GroupData;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.Lifespan;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.OwnershipStrength;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.Presentation;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.TopicData;
import org.omg.dds.core.policy.TypeConsistencyEnforcement;
import org.omg.dds.core.policy.UserData;
import org.omg.dds.pub.DataWriterQos;
import org.omg.dds.pub.PublisherQos;
import org.omg.dds.topic.BuiltinTopicKey;
import org.omg.dds.topic.PublicationBuiltinTopicData;
import org.omg.dds.type.typeobject.TypeObject;

import com.quavivex.cafe.ddsi.entities.data.KeyedEntity;
import com.quavivex.cafe.domain.CafeParticipantFactory;

 public final class PublicationRecord implements KeyedEntity, PublicationBuiltinTopicData 
{
    private static final long serialVersionUID = -8457114744072061131L;

    private BuiltinTopicKey key;
    /**
     * Key of the participant that owns this publication, kept apart from the publication's own
     * key.
     */
    private BuiltinTopicKey participantKey;
    private String topicName;
    private String typeName;
    /**
     * Topic data is stored on its own rather than read from either QoS, so copyFrom sets it
     * directly.
     */
    private TopicData topicData;
    private PublisherQos publisherQos;
    private DataWriterQos dataWriterQos;

    public PublicationRecord(
            BuiltinTopicKey key,
            BuiltinTopicKey participantKey,
            String name,
            String typeName,
            TopicData topicData,
            PublisherQos publisherQos,
            DataWriterQos dataWriterQos) {

        // References are kept as given; nothing is checked, so a null QoS only fails later when a
        // getter or copyFrom reaches through it.
        this.key = key;
        this.participantKey = participantKey;
        this.topicName = name;
        this.typeName = typeName;
        this.topicData = topicData;
        this.publisherQos = publisherQos;
        this.dataWriterQos = dataWriterQos;
    }

    @Override
    public final BuiltinTopicKey getKey() {
        return this.key;
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        // The environment is not stored per record; each call asks the participant factory for the
        // shared one.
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
        // Reads through the writer QoS; this and the other writer-backed getters throw
        // NullPointerException if dataWriterQos is null.
        return this.getDataWriterQos().getDurability();
    }

    @Override
    public final DurabilityService getDurabilityService() {
        return this.getDataWriterQos().getDurabilityService();
    }

    @Override
    public final Deadline getDeadline() {
        return this.getDataWriterQos().getDeadline();
    }

    @Override
    public final LatencyBudget getLatencyBudget() {
        return this.getDataWriterQos().getLatencyBudget();
    }

    @Override
    public final Liveliness getLiveliness() {
        return this.getDataWriterQos().getLiveliness();
    }

    @Override
    public final Reliability getReliability() {
        return this.getDataWriterQos().getReliability();
    }

    @Override
    public final Lifespan getLifespan() {
        return this.getDataWriterQos().getLifespan();
    }

    @Override
    public final UserData getUserData() {
        return this.getDataWriterQos().getUserData();
    }

    @Override
    public final Ownership getOwnership() {
        return this.getDataWriterQos().getOwnership();
    }

    @Override
    public final OwnershipStrength getOwnershipStrength() {
        return this.getDataWriterQos().getOwnershipStrength();
    }

    @Override
    public final DestinationOrder getDestinationOrder() {
        return this.getDataWriterQos().getDestinationOrder();
    }

    @Override
    public final Presentation getPresentation() {
        // Group-level policies are answered by the publisher QoS, not the writer QoS.
        return this.getPublisherQos().getPresentation();
    }

    @Override
    public final Partition getPartition() {
        return this.getPublisherQos().getPartition();
    }

    @Override
    public final TopicData getTopicData() {
        return this.topicData;
    }

    @Override
    public final GroupData getGroupData() {
        return this.getPublisherQos().getGroupData();
    }

    @Override
    public final DataRepresentation getRepresentation() {
        return this.getDataWriterQos().getRepresentation();
    }

    @Override
    public final TypeConsistencyEnforcement getTypeConsistency() {
        return this.getDataWriterQos().getTypeConsistency();
    }

    @Override
    public final void copyFrom(PublicationBuiltinTopicData data) {
        // Identity and names are taken as they come, so after this call the record stands for the
        // publication in data, not the one it held.
        this.key = data.getKey();
        this.participantKey = data.getParticipantKey();
        this.topicName = data.getTopicName();
        this.typeName = data.getTypeName();
        this.topicData = data.getTopicData();

        // The three publisher-level policies replace those in the current PublisherQos; the
        // current one must be non-null since withPolicies is called on it, and the result becomes
        // the field.
        this.publisherQos = this.getPublisherQos().withPolicies(
            data.getGroupData(),
            data.getPartition(),
            data.getPresentation());
        
        // Thirteen writer-level policies go into the current DataWriterQos the same way; the
        // publisher QoS is rebuilt first, so if this step throws, the publisher part is already
        // changed.
        this.dataWriterQos = this.getDataWriterQos().withPolicies(
            data.getDurability(),
            data.getDurabilityService(),
            data.getDeadline(),
            data.getLatencyBudget(),
            data.getLiveliness(),
            data.getReliability(),
            data.getLifespan(),
            data.getUserData(),
            data.getOwnership(),
            data.getOwnershipStrength(),
            data.getDestinationOrder(),
            data.getRepresentation(),
            data.getTypeConsistency());
    }
    
    @Override
    public final PublicationBuiltinTopicData clone() {
        // The constructor stores references, so the clone shares key, QoS and topic data objects
        // with this record; a later copyFrom on either reassigns fields and does not touch the
        // other.
        return new PublicationRecord(
            key, 
            participantKey, 
            topicName, 
            typeName, 
            topicData, 
            publisherQos, 
            dataWriterQos);
    }

    /**
     * Private accessors used by the policy getters and copyFrom, so every QoS read goes through
     * one place.
     */
    private DataWriterQos getDataWriterQos() {
        return this.dataWriterQos;
    }

    private PublisherQos getPublisherQos() {
        return this.publisherQos;
    }
   

}
