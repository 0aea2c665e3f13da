/*
 * Holds discovery data for one publication: its own key, its participant's key, the topic and type
 * names, topic data, a publisher QoS and a data-writer QoS. Writer-level policies are read from
 * the data-writer QoS, and presentation, partition and group data come from the publisher QoS.
 * Topic data sits in its own field. copyFrom overwrites the plain fields and then rebuilds both
 * QoS objects from the source's getters, while clone builds a new instance over the same
 * references.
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

public class PublicationBuiltinTopicDataImpl implements BuiltinTopicData, PublicationBuiltinTopicData {
    private static final long serialVersionUID = -8457114744072061131L;

    /**
     * Identifies this publication itself, while participantKey below identifies the participant
     * that owns it.
     */
    private BuiltinTopicKey key;
    private BuiltinTopicKey participantKey;
    private String topicName;
    private String typeName;
    /**
     * Kept apart from both QoS objects, so getTopicData returns this field and copyFrom replaces
     * it directly.
     */
    private TopicData topicData;

    // cache these qos objects
    private PublisherQos publisherQos;
    /**
     * This and the publisher QoS back nearly every policy getter, so both must be non-null before
     * any of those getters or copyFrom is called.
     */
    private DataWriterQos dataWriterQos;

    /**
     * Stores every argument as given, with no null checks and no copying.
     */
    public PublicationBuiltinTopicDataImpl(
            BuiltinTopicKey key, BuiltinTopicKey participantKey,
            String topicName, String typeName, TopicData topicData,
            PublisherQos publisherQos, DataWriterQos dataWriterQos) {

        this.key = key;
        this.participantKey = participantKey;
        this.topicName = topicName;
        this.typeName = typeName;
        this.topicData = topicData;
        this.publisherQos = publisherQos;
        this.dataWriterQos = dataWriterQos;
    }

    @Override
    public BuiltinTopicKey getKey() {
        return this.key;
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        // Every instance returns the factory's shared environment, so nothing environment-related
        // is kept per instance.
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
        // This and the other writer-level getters read the data-writer QoS on each call, so they
        // reflect whatever QoS copyFrom last installed.
        return this.dataWriterQos.getDurability();
    }

    @Override
    public DurabilityService getDurabilityService() {
        return this.dataWriterQos.getDurabilityService();
    }

    @Override
    public Deadline getDeadline() {
        return this.dataWriterQos.getDeadline();
    }

    @Override
    public LatencyBudget getLatencyBudget() {
        return this.dataWriterQos.getLatencyBudget();
    }

    @Override
    public Liveliness getLiveliness() {
        return this.dataWriterQos.getLiveliness();
    }

    @Override
    public Reliability getReliability() {
        return this.dataWriterQos.getReliability();
    }

    @Override
    public Lifespan getLifespan() {
        return this.dataWriterQos.getLifespan();
    }

    @Override
    public UserData getUserData() {
        return this.dataWriterQos.getUserData();
    }

    @Override
    public Ownership getOwnership() {
        return this.dataWriterQos.getOwnership();
    }

    @Override
    public OwnershipStrength getOwnershipStrength() {
        // Ownership strength is read only here; the subscription data has no such getter.
        return this.dataWriterQos.getOwnershipStrength();
    }

    @Override
    public DestinationOrder getDestinationOrder() {
        return this.dataWriterQos.getDestinationOrder();
    }

    @Override
    public Presentation getPresentation() {
        // Presentation, partition and group data are read from the publisher QoS, not from the
        // data-writer QoS.
        return this.publisherQos.getPresentation();
    }

    @Override
    public Partition getPartition() {
        return this.publisherQos.getPartition();
    }

    @Override
    public TopicData getTopicData() {
        // Returns the separately stored field, not a policy taken from either QoS.
        return this.topicData;
    }

    @Override
    public GroupData getGroupData() {
        return this.publisherQos.getGroupData();
    }

    @Override
    public DataRepresentation getRepresentation() {
        return this.dataWriterQos.getRepresentation();
    }

    @Override
    public TypeConsistencyEnforcement getTypeConsistency() {
        return this.dataWriterQos.getTypeConsistency();
    }

    @Override
    public void copyFrom(PublicationBuiltinTopicData src) {
        // The plain fields are replaced first. If a later src getter throws, this instance keeps
        // the new key and names but its old QoS objects.
        this.key = src.getKey();
        this.participantKey = src.getParticipantKey();
        this.topicName = src.getTopicName();
        this.typeName = src.getTypeName();
        this.topicData = src.getTopicData();

        // Only group data, partition and presentation are taken from src when deriving the new
        // publisher QoS.
        this.publisherQos = this.publisherQos.withPolicies(
            src.getGroupData(),
            src.getPartition(),
            src.getPresentation()
            );

        // The thirteen policies passed here are the ones the writer-level getters above read back,
        // so a copied instance reports the same values as src.
        this.dataWriterQos = this.dataWriterQos.withPolicies(
            src.getDurability(),
            src.getDurabilityService(),
            src.getDeadline(),
            src.getLatencyBudget(),
            src.getLiveliness(),
            src.getReliability(),
            src.getLifespan(),
            src.getUserData(),
            src.getOwnership(),
            src.getOwnershipStrength(),
            src.getDestinationOrder(),
            src.getRepresentation(),
            src.getTypeConsistency()
            );
    }

    @Override
    public PublicationBuiltinTopicData clone() {
        // The copy shares the same keys, topic data and both QoS references with this instance.
        return new PublicationBuiltinTopicDataImpl(
            this.key, this.participantKey, this.topicName, this.typeName,
            this.topicData, this.publisherQos, this.dataWriterQos
            );
    }

    /**
     * Exposes the cached QoS that the writer-level getters read from.
     */
    public DataWriterQos getDataWriterQos() {
        return this.dataWriterQos;
    }

    /**
     * Exposes the cached QoS behind the presentation, partition and group data getters.
     */
    public PublisherQos getPublisherQos() {
        return this.publisherQos;
    }

}
