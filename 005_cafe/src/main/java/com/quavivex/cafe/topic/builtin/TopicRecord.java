/*
 * Describes one topic seen in the domain: its key, name, type name and a single TopicQos from
 * which all policy getters read, topic data included. copyFrom overwrites it from another topic's
 * data and clone makes a new record over the same objects.
 */
package com.quavivex.cafe.topic.builtin;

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

import com.quavivex.cafe.ddsi.entities.data.KeyedEntity;
import com.quavivex.cafe.domain.CafeParticipantFactory;

 public final class TopicRecord implements KeyedEntity, TopicBuiltinTopicData 
{
    private static final long serialVersionUID = 3003393142347169911L;

    /**
     * Key read by TopicKeyFactory, which packs the first three ints of its value into a
     * ByteKeyHash.
     */
    private BuiltinTopicKey key;
    private String name;
    private String typeName;
    /**
     * The only QoS held; unlike the publication and subscription records, topic data comes from
     * here instead of a separate field.
     */
    private TopicQos topicQos;
 
    public TopicRecord(
            BuiltinTopicKey key,
            String name,
            String typeName,
            TopicQos topicQos) {

        // Values are stored unchecked, so a null topicQos surfaces only when a policy getter or
        // copyFrom dereferences it.
        this.key = key;
        this.name = name;
        this.typeName = typeName;
        this.topicQos = topicQos;
    }
    

    @Override
    public final BuiltinTopicKey getKey() { 
        return this.key; 
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        // Each call returns the shared environment from the participant factory; the record stores
        // none.
        return CafeParticipantFactory.getServiceEnvironment();
    }
    	
    @Override
    public final String getName() {
        return this.name;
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
        // This and every other policy getter read through topicQos and throw NullPointerException
        // when it is null.
        return this.getTopicQos().getDurability();
    }

    @Override
    public final DurabilityService getDurabilityService() {
        return this.getTopicQos().getDurabilityService();
    }

    @Override
    public final Deadline getDeadline() {
        return this.getTopicQos().getDeadline();
    }

    @Override
    public final LatencyBudget getLatencyBudget() {
        return this.getTopicQos().getLatencyBudget();
    }

    @Override
    public final Liveliness getLiveliness() {
        return this.getTopicQos().getLiveliness();
    }

    @Override
    public final Reliability getReliability() {
        return this.getTopicQos().getReliability();
    }

    @Override
    public final TransportPriority getTransportPriority() {
        return this.getTopicQos().getTransportPriority();
    }

    @Override
    public final Lifespan getLifespan() {
        return this.getTopicQos().getLifespan();
    }

    @Override
    public final DestinationOrder getDestinationOrder() {
        return this.getTopicQos().getDestinationOrder();
    }

    @Override
    public final History getHistory() {
        return this.getTopicQos().getHistory();
    }

    @Override
    public final ResourceLimits getResourceLimits() {
        return this.getTopicQos().getResourceLimits();
    }

    @Override
    public final Ownership getOwnership() {
        return this.getTopicQos().getOwnership();
    }

    @Override
    public final TopicData getTopicData() {
        // Topic data is part of TopicQos here, so copyFrom changes it through withPolicies rather
        // than by assignment.
        return this.getTopicQos().getTopicData();
    }

    @Override
    public final DataRepresentation getRepresentation() {
        return this.getTopicQos().getRepresentation();
    }

    @Override
    public final TypeConsistencyEnforcement getTypeConsistency() {
        return this.getTopicQos().getTypeConsistency();
    }
    
    @Override
    public final void copyFrom(TopicBuiltinTopicData data) {
        // Identity fields are replaced outright, so the record now stands for the topic described
        // by data.
        this.key = data.getKey();
        this.name = data.getName();
        this.typeName = data.getTypeName();

        // Fifteen policies, topic data among them, are applied to the current TopicQos via
        // withPolicies, so the current QoS must be non-null; the result replaces the field. The
        // key and names are already overwritten, so a failure here leaves a record with the new
        // identity and the old QoS.
        this.topicQos = this.getTopicQos().withPolicies(
            data.getDurability(),
            data.getDurabilityService(),
            data.getDeadline(),
            data.getLatencyBudget(),
            data.getLiveliness(),
            data.getReliability(),
            data.getTransportPriority(),
            data.getLifespan(),
            data.getDestinationOrder(),
            data.getHistory(),
            data.getResourceLimits(),
            data.getOwnership(),
            data.getTopicData(),
            data.getRepresentation(),
            data.getTypeConsistency());
    }
    
    @Override
    public final TopicBuiltinTopicData clone() {
        // The clone shares the key and TopicQos objects, since the constructor only stores the
        // references it gets.
        return new TopicRecord(key, name, typeName, topicQos);
    }

    /**
     * Private accessor through which all policy getters and copyFrom reach the QoS.
     */
    private TopicQos getTopicQos() {
        return topicQos;
    }
    

}
