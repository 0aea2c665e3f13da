/*
 * Builds process-wide default QoS policy values once, when the class is first loaded. The static
 * initializer gets the policy factory for the participant factory's service environment and keeps
 * one instance of each of twelve policy kinds in final static fields.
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

public final class DefaultPolicies {
    
    /**
     * This field is not final and is not assigned below, as is also true of dataRepresentation and
     * typeConsistencyEnforcement, so it reads null until some caller writes it; code that reads it
     * must handle null.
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
    
    static {
        
        // This runs during class initialization. If obtaining the environment or factory fails,
        // the first access to any field surfaces that as ExceptionInInitializerError, and later
        // accesses fail with NoClassDefFoundError.
        PolicyFactory f = PolicyFactory.getPolicyFactory(DDSIParticipantFactory.getServiceEnvironment());
        
        /* Default policies as created by the service environment's policy factory. */
        durability = f.Durability();
        durabilityService = f.DurabilityService();
        deadline = f.Deadline();
        latencyBudget = f.LatencyBudget();
        liveliness = f.Liveliness();
        reliability = f.Reliability();
        destinationOrder = f.DestinationOrder();
        history = f.History();
        resourceLimits = f.ResourceLimits();
        transportPriority = f.TransportPriority();
        lifespan = f.Lifespan();
        ownership = f.Ownership();
    }
}
