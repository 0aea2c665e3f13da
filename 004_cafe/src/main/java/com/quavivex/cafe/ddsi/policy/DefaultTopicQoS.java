/*
 * Builds one shared set of default topic QoS policies once, when the class is first initialised. A
 * PolicyFactory is fetched for the environment that DDSIParticipantFactory.getServiceEnvironment
 * returns. Each default is that factory's no-argument instance of the policy, so the values are
 * whatever the factory's defaults are. Three fields are left null, so any caller reading them must
 * handle null.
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

/**
 * Helper class to deal with all default (Topic) QoS parameters.
 */
public class DefaultTopicQoS {

    /**
     * Built-in Topic QoS Parameters
     */
    public static final TopicData defaultTopicData;
    public static final Durability defaultDurability;
    public static final DurabilityService defaultDurabilityService;
    public static final Deadline defaultDeadLine;
    public static final LatencyBudget defaultLatencyBudget;
    public static final Liveliness defaultLiveliness;
    public static final Reliability defaultReliability;
    public static final DestinationOrder defaultDestinationOrder;
    public static final History defaultHistory;
    public static final ResourceLimits defaultResourceLimits;
    public static final TransportPriority defaultTransportPriority;
    public static final Lifespan defaultLifespan;
    public static final Ownership defaultOwnership;
    public static final DataRepresentation defaultDataRepresentation;
    public static final TypeConsistencyEnforcement defaultTypeConsistencyEnforcement;

    static {
        // Runs during class initialisation. If this lookup or any factory call throws, the class
        // fails to initialise and every later use of it fails as well, so the service environment
        // must be obtainable before any default is read.
        PolicyFactory policyFactory = PolicyFactory.getPolicyFactory(DDSIParticipantFactory.getServiceEnvironment());

        // Null rather than an empty policy. DataRepresentation and TypeConsistencyEnforcement
        // below are null as well.
        defaultTopicData = null; // N/A
        defaultDurability = policyFactory.Durability();
        defaultDurabilityService = policyFactory.DurabilityService();
        defaultDeadLine = policyFactory.Deadline();
        defaultLatencyBudget = policyFactory.LatencyBudget();
        defaultLiveliness = policyFactory.Liveliness();
        defaultReliability = policyFactory.Reliability();
        defaultDestinationOrder = policyFactory.DestinationOrder();
        defaultHistory = policyFactory.History();
        defaultResourceLimits = policyFactory.ResourceLimits();
        defaultTransportPriority = policyFactory.TransportPriority();
        defaultLifespan = policyFactory.Lifespan();
        defaultOwnership = policyFactory.Ownership();
        defaultDataRepresentation = null;
        defaultTypeConsistencyEnforcement = null;

    }

}
