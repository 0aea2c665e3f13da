/*
 * Topic QoS that is itself a HashMap keyed by policy interface class, so map equality, hashing and
 * serialization come from HashMap. The constructor fills 15 keys. Three of them, TopicData,
 * DataRepresentation and TypeConsistencyEnforcement, get null, and the rest get the
 * DefaultPolicies values. Each getter reads its own key and casts the value. withPolicy replaces
 * the entry under the class reported by QosPolicyBase.getPolicyClass and returns this. Calls
 * therefore chain and change this object in place.
 */
package com.quavivex.cafe.topic;

import com.quavivex.cafe.ddsi.policy.DefaultPolicies;
import com.quavivex.cafe.ddsi.policy.QosPolicyBase;
import com.quavivex.cafe.domain.CafeParticipantFactory;

import java.util.HashMap;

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
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.QosPolicy.ForTopic;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.TopicData;
import org.omg.dds.core.policy.TransportPriority;
import org.omg.dds.core.policy.TypeConsistencyEnforcement;
import org.omg.dds.topic.TopicQos;

public final class TopicQosImpl extends HashMap<Class<? extends ForTopic>, ForTopic>
	implements TopicQos
{
	private static final long serialVersionUID = -5335108201132068142L;

	/**
	 * Resolved once when the class loads, so the factory's service environment must be obtainable
	 * by then; every instance shares this factory.
	 */
	private static final PolicyFactory policyFactory =
			PolicyFactory.getPolicyFactory(CafeParticipantFactory.getServiceEnvironment());

	/**
	 * HashMap accepts null values, so the three null entries still exist as keys and their getters
	 * return null.
	 */
	public TopicQosImpl()
	{
		put(TopicData.class, null);
		// The DefaultPolicies field references are stored directly, so each new instance starts
		// with the same policy objects.
		put(Durability.class, DefaultPolicies.durability);
		put(DurabilityService.class, DefaultPolicies.durabilityService);
		put(Deadline.class, DefaultPolicies.deadline);
		put(LatencyBudget.class, DefaultPolicies.latencyBudget);
		put(Liveliness.class, DefaultPolicies.liveliness);
		put(Reliability.class, DefaultPolicies.reliability);
		put(DestinationOrder.class, DefaultPolicies.destinationOrder);
		put(History.class, DefaultPolicies.history);
		put(ResourceLimits.class, DefaultPolicies.resourceLimits);
		put(TransportPriority.class, DefaultPolicies.transportPriority);
		put(Lifespan.class, DefaultPolicies.lifespan);
		put(Ownership.class, DefaultPolicies.ownership);
		put(DataRepresentation.class, null);
		put(TypeConsistencyEnforcement.class, null);
	}

	private <POLICY extends ForTopic> POLICY getPolicy(Class<POLICY> clazz)
	{
		return (POLICY)super.get(clazz);
	}

	@Override
	public final PolicyFactory getPolicyFactory()
	{
		return policyFactory;
	}

	@Override
	public final ServiceEnvironment getEnvironment()
	{
		return CafeParticipantFactory.getServiceEnvironment();
	}

	@Override
	public final TopicData getTopicData()
	{
		// Casting null succeeds, so this returns null until a TopicData policy is set.
		return (TopicData)super.get(TopicData.class);
	}

	@Override
	public final Durability getDurability()
	{
		return (Durability)super.get(Durability.class);
	}

	@Override
	public final DurabilityService getDurabilityService()
	{
		return (DurabilityService)super.get(DurabilityService.class);
	}

	@Override
	public final Deadline getDeadline()
	{
		return (Deadline)super.get(Deadline.class);
	}

	@Override
	public final LatencyBudget getLatencyBudget()
	{
		return (LatencyBudget)super.get(LatencyBudget.class);
	}

	@Override
	public final Liveliness getLiveliness()
	{
		return (Liveliness)super.get(Liveliness.class);
	}

	@Override
	public final Reliability getReliability()
	{
		return (Reliability)super.get(Reliability.class);
	}

	@Override
	public final DestinationOrder getDestinationOrder()
	{
		return (DestinationOrder)super.get(DestinationOrder.class);
	}

	@Override
	public final History getHistory()
	{
		return (History)super.get(History.class);
	}

	@Override
	public final ResourceLimits getResourceLimits()
	{
		return (ResourceLimits)super.get(ResourceLimits.class);
	}

	@Override
	public final TransportPriority getTransportPriority()
	{
		return (TransportPriority)super.get(TransportPriority.class);
	}

	@Override
	public final Lifespan getLifespan()
	{
		return (Lifespan)super.get(Lifespan.class);
	}

	@Override
	public final Ownership getOwnership()
	{
		return (Ownership)super.get(Ownership.class);
	}

	/**
	 * Like getTopicData, this and getTypeConsistency return null until a policy for their key is
	 * added.
	 */
	@Override
	public final DataRepresentation getRepresentation()
	{
		return (DataRepresentation)super.get(DataRepresentation.class);
	}

	@Override
	public final TypeConsistencyEnforcement getTypeConsistency()
	{
		return (TypeConsistencyEnforcement)super.get(TypeConsistencyEnforcement.class);
	}

	@Override
	public final TopicQos withPolicy(ForTopic policy)
	{
		// A null policy is ignored and the map is returned unchanged.
		if (policy != null) {
			if (policy instanceof QosPolicyBase) {
				// The key comes from getPolicyClass rather than the object's runtime class, so an
				// implementation object replaces the entry under its interface, for example the
				// Durability key that getDurability reads.
				Class<?> policyType = ((QosPolicyBase)policy).getPolicyClass();
				try {
					// asSubclass throws ClassCastException when the reported class is not a
					// ForTopic subtype, and that is wrapped below.
					put(policyType.asSubclass(ForTopic.class), policy);
				} catch (ClassCastException e) {
					throw new RuntimeException("Internal Error: unable to add "
							+ "policy " + policy.getClass().getName(), e);
				}
			} else {
				// Only policies derived from QosPolicyBase can be added; any other implementation
				// is rejected.
				throw new RuntimeException("The specified policy (" + policy +
						") is not compatible (not implemented by Vortex Cafe).");
			}
		}
		return this;
	}

	@Override
	public final TopicQos withPolicies(ForTopic... policies)
	{
		// Policies are applied in order, so a later policy of the same class overwrites an earlier
		// one, and null elements are skipped.
		for (ForTopic p : policies) {
			withPolicy(p);
		}
		return this;
	}

}
