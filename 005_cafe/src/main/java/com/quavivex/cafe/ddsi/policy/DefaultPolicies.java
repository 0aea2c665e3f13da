/*
 * Holds one shared default instance of most DDS QoS policy types, built once from the policy
 * factory of the participant factory's service environment when the class is first initialised.
 * Callers read these static fields instead of building their own defaults.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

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
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.TopicData;
import org.omg.dds.core.policy.TransportPriority;
import org.omg.dds.core.policy.TypeConsistencyEnforcement;

public final class DefaultPolicies
{
    /**
     * Not assigned in this class, so it stays null until other code sets it; the same holds for
     * dataRepresentation and typeConsistencyEnforcement below.
     */
    public static TopicData topicData;
    public static final Durability durability;
    public static final DurabilityService durabilityService;
    public static final Deadline deadline;
    public static final LatencyBudget latencyBudget;
    public static final Liveliness liveliness;
    public static final Reliability reliability;
    public static final DestinationOrder destinationOrder;
    public static final History history;
    public static final ResourceLimits resourceLimits;
    public static final TransportPriority transportPriority;
    public static final Lifespan lifespan;
    public static final Ownership ownership;
    public static DataRepresentation dataRepresentation;
    public static TypeConsistencyEnforcement typeConsistencyEnforcement;

    /**
     * Runs once, when the class is initialised; an exception thrown by the environment or factory
     * lookup surfaces as an ExceptionInInitializerError on first use of the class.
     */
    static
    {
        // All twelve final fields are filled from this one factory, so every default shares the
        // same service environment.
        PolicyFactory policyFactory = PolicyFactory.getPolicyFactory(DDSIParticipantFactory.getServiceEnvironment());
        durability = policyFactory.Durability();
        durabilityService = policyFactory.DurabilityService();
        deadline = policyFactory.Deadline();
        latencyBudget = policyFactory.LatencyBudget();
        liveliness = policyFactory.Liveliness();
        reliability = policyFactory.Reliability();
        destinationOrder = policyFactory.DestinationOrder();
        history = policyFactory.History();
        resourceLimits = policyFactory.ResourceLimits();
        transportPriority = policyFactory.TransportPriority();
        lifespan = policyFactory.Lifespan();
        ownership = policyFactory.Ownership();
    }
}
