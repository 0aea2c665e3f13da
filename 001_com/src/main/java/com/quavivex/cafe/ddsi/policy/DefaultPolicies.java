/*
 * Holds one shared instance of each common QoS policy, built once when the class is first
 * initialised. The static block asks the PolicyFactory bound to the DDSIParticipantFactory service
 * environment for each policy, so that environment must be obtainable at that moment. Any
 * exception raised there surfaces as a failed class initialisation rather than at a later field
 * read.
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
	 * Not final and not set by the static block, so it stays null until some other code assigns
	 * it; the same holds for dataRepresentation and typeConsistencyEnforcement.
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
	static
	{
		// All twelve final fields are filled from this one factory, each through its own
		// no-argument call that yields one policy instance.
		PolicyFactory pFactory = PolicyFactory.getPolicyFactory(DDSIParticipantFactory.getServiceEnvironment());
		durability = pFactory.Durability();
		durabilityService = pFactory.DurabilityService();
		deadline = pFactory.Deadline();
		latencyBudget = pFactory.LatencyBudget();
		liveliness = pFactory.Liveliness();
		reliability = pFactory.Reliability();
		destinationOrder = pFactory.DestinationOrder();
		history = pFactory.History();
		resourceLimits = pFactory.ResourceLimits();
		transportPriority = pFactory.TransportPriority();
		lifespan = pFactory.Lifespan();
		ownership = pFactory.Ownership();
	}
}
