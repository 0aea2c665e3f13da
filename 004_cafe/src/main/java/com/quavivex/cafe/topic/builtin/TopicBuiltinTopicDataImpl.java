/*
 * Holds discovery data for one topic: a built-in topic key, the topic and type names, and a single
 * topic QoS that backs every policy getter, topic data included. copyFrom replaces the key and
 * names and then derives a new QoS from fifteen of the source's policies. clone builds a new
 * instance over the same key, names and QoS reference.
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
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.Lifespan;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.TopicData;
import org.omg.dds.core.policy.TransportPriority;
import org.omg.dds.core.policy.TypeConsistencyEnforcement;
import org.omg.dds.topic.BuiltinTopicKey;
import org.omg.dds.topic.TopicBuiltinTopicData;
import org.omg.dds.topic.TopicQos;
import org.omg.dds.type.typeobject.TypeObject;

public class TopicBuiltinTopicDataImpl implements BuiltinTopicData, TopicBuiltinTopicData {
    private static final long serialVersionUID = 3003393142347169911L;

    private BuiltinTopicKey key;
    /**
     * Topic name, exposed through getName rather than the getTopicName used by the publication and
     * subscription data.
     */
    private String name;
    private String typeName;

    // cache the topic qos
    private TopicQos topicQos;

    /**
     * Stores the QoS reference as given; every policy getter and copyFrom dereference it, so it
     * must not be null.
     */
    public TopicBuiltinTopicDataImpl(BuiltinTopicKey key, String name, String typeName, TopicQos topicQos) {
        this.key = key;
        this.name = name;
        this.typeName = typeName;
        this.topicQos = topicQos;
    }

    @Override
    public BuiltinTopicKey getKey() {
        return this.key;
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        // Comes from the factory's static getter rather than from a stored field.
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    @Override
    public String getName() {
        return this.name;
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
        // Each policy getter reads the topic QoS afresh, so values change as soon as copyFrom
        // installs a new QoS.
        return this.topicQos.getDurability();
    }

    @Override
    public DurabilityService getDurabilityService() {
        return this.topicQos.getDurabilityService();
    }

    @Override
    public Deadline getDeadline() {
        return this.topicQos.getDeadline();
    }

    @Override
    public LatencyBudget getLatencyBudget() {
        return this.topicQos.getLatencyBudget();
    }

    @Override
    public Liveliness getLiveliness() {
        return this.topicQos.getLiveliness();
    }

    @Override
    public Reliability getReliability() {
        return this.topicQos.getReliability();
    }

    @Override
    public TransportPriority getTransportPriority() {
        // Transport priority, history and resource limits are read only by this topic data, not by
        // the publication or subscription data.
        return this.topicQos.getTransportPriority();
    }

    @Override
    public Lifespan getLifespan() {
        return this.topicQos.getLifespan();
    }

    @Override
    public DestinationOrder getDestinationOrder() {
        return this.topicQos.getDestinationOrder();
    }

    @Override
    public History getHistory() {
        return this.topicQos.getHistory();
    }

    @Override
    public ResourceLimits getResourceLimits() {
        return this.topicQos.getResourceLimits();
    }

    @Override
    public Ownership getOwnership() {
        return this.topicQos.getOwnership();
    }

    @Override
    public TopicData getTopicData() {
        // Topic data comes from the QoS here, whereas the publication and subscription data keep
        // it in a separate field.
        return this.topicQos.getTopicData();
    }

    @Override
    public DataRepresentation getRepresentation() {
        return this.topicQos.getRepresentation();
    }

    @Override
    public TypeConsistencyEnforcement getTypeConsistency() {
        return this.topicQos.getTypeConsistency();
    }

    @Override
    public void copyFrom(TopicBuiltinTopicData src) {
        // Key and names are overwritten before the QoS is derived, so a src getter that throws
        // afterwards leaves new names with the old QoS.
        this.key = src.getKey();
        this.name = src.getName();
        this.typeName = src.getTypeName();

        // All fifteen policies the getters above expose are passed, topic data among them, so
        // topic data from src ends up inside the new QoS.
        this.topicQos = this.topicQos.withPolicies(
            src.getDurability(),
            src.getDurabilityService(),
            src.getDeadline(),
            src.getLatencyBudget(),
            src.getLiveliness(),
            src.getReliability(),
            src.getTransportPriority(),
            src.getLifespan(),
            src.getDestinationOrder(),
            src.getHistory(),
            src.getResourceLimits(),
            src.getOwnership(),
            src.getTopicData(),
            src.getRepresentation(),
            src.getTypeConsistency()
            );
    }

    @Override
    public TopicBuiltinTopicData clone() {
        // The copy shares this instance's key, names and QoS reference.
        return new TopicBuiltinTopicDataImpl(this.key, this.name, this.typeName, this.topicQos);
    }

    public TopicQos getTopicQos() {
        // Exposes the single QoS object that backs every policy getter.
        return this.topicQos;
    }

}
