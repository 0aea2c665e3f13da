/*
 * Holds topic QoS as a HashMap keyed by policy interface class, with each policy as the value. The
 * constructor fills in fifteen default policies taken from the static fields of DefaultTopicQoS,
 * so every new instance starts with the same default objects. The typed getters look up the entry
 * under the matching class and cast it. withPolicy and withPolicies change this same map and
 * return this, so chained calls all build up one object rather than producing copies.
 */
package com.quavivex.cafe.topic;

import com.quavivex.cafe.ddsi.policy.DefaultTopicQoS;
import com.quavivex.cafe.ddsi.policy.QoSPolicyImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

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
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.QosPolicy.ForTopic;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.TopicData;
import org.omg.dds.core.policy.TransportPriority;
import org.omg.dds.core.policy.TypeConsistencyEnforcement;
import org.omg.dds.topic.TopicQos;

public class TopicQoSImpl extends HashMap<Class<? extends QosPolicy.ForTopic>, ForTopic> implements TopicQos{

	/** The default serial version UID. */
	private static final long serialVersionUID = -5335108201132068142L;

	/**
	 * Resolved once, when the class is loaded, from the shared service environment; every instance
	 * returns this same factory.
	 */
	private static final PolicyFactory policyFactory = PolicyFactory.getPolicyFactory(DomainParticipantFactoryImpl.getServiceEnvironment());

	public TopicQoSImpl(){
		super();

		// Each default is keyed by its policy interface class, which is the same key the typed
		// getters and withPolicy use, so a later policy of the same kind replaces the default.
		super.put(TopicData.class, DefaultTopicQoS.defaultTopicData);
		super.put(Durability.class, DefaultTopicQoS.defaultDurability);
		super.put(DurabilityService.class, DefaultTopicQoS.defaultDurabilityService);
		super.put(Deadline.class, DefaultTopicQoS.defaultDeadLine);
		super.put(LatencyBudget.class, DefaultTopicQoS.defaultLatencyBudget);
		super.put(Liveliness.class, DefaultTopicQoS.defaultLiveliness);
		super.put(Reliability.class, DefaultTopicQoS.defaultReliability);
		super.put(DestinationOrder.class, DefaultTopicQoS.defaultDestinationOrder);
		super.put(History.class, DefaultTopicQoS.defaultHistory);
		super.put(ResourceLimits.class, DefaultTopicQoS.defaultResourceLimits);
		super.put(TransportPriority.class, DefaultTopicQoS.defaultTransportPriority);
		super.put(Lifespan.class, DefaultTopicQoS.defaultLifespan);
		super.put(Ownership.class, DefaultTopicQoS.defaultOwnership);
		super.put(DataRepresentation.class, DefaultTopicQoS.defaultDataRepresentation);
		super.put(TypeConsistencyEnforcement.class, DefaultTopicQoS.defaultTypeConsistencyEnforcement);
	}

	@Override
	public <POLICY extends ForTopic> POLICY get(
			Class<POLICY> id) {
		// The cast is unchecked because of erasure, so a value stored under the wrong key fails
		// only where the caller uses the result; a missing key returns null.
		return (POLICY)super.get(id);
	}

	@Override
	public PolicyFactory getPolicyFactory() {
		return TopicQoSImpl.policyFactory;
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();		
	}

	@Override
	public TopicData getTopicData() {
		// Because this class is a public HashMap, an entry removed through the map methods makes
		// its getter return null instead of a default.
		return (TopicData)super.get(TopicData.class); 
	}

	@Override
	public Durability getDurability() {
		return (Durability)super.get(Durability.class);
	}

	@Override
	public DurabilityService getDurabilityService() {
		return (DurabilityService)super.get(DurabilityService.class);
	}

	@Override
	public Deadline getDeadline() {
		return (Deadline)super.get(Deadline.class);
	}

	@Override
	public LatencyBudget getLatencyBudget() {
		return (LatencyBudget)super.get(LatencyBudget.class);
	}

	@Override
	public Liveliness getLiveliness() {
		return (Liveliness)super.get(Liveliness.class);
	}

	@Override
	public Reliability getReliability() {
		return (Reliability)super.get(Reliability.class);
	}

	@Override
	public DestinationOrder getDestinationOrder() {
		return (DestinationOrder)super.get(DestinationOrder.class);
	}

	@Override
	public History getHistory() {
		return (History)super.get(History.class);
	}

	@Override
	public ResourceLimits getResourceLimits() {
		return (ResourceLimits)super.get(ResourceLimits.class);
	}

	@Override
	public TransportPriority getTransportPriority() {
		return (TransportPriority)super.get(TransportPriority.class);
	}

	@Override
	public Lifespan getLifespan() {
		return (Lifespan)super.get(Lifespan.class);
	}

	@Override
	public Ownership getOwnership() {
		return (Ownership)super.get(Ownership.class);
	}

	@Override
	public DataRepresentation getRepresentation() {
		return (DataRepresentation)super.get(DataRepresentation.class);
	}

	@Override
	public TypeConsistencyEnforcement getTypeConsistency() {
		return (TypeConsistencyEnforcement)super.get(TypeConsistencyEnforcement.class);
	}

	@Override
	public TopicQos withPolicy(ForTopic policy) {
		// A null policy is ignored, and the map is returned unchanged.
		if(policy != null) {
			if (policy instanceof QoSPolicyImpl) {
				// The key comes from the policy's reported policy class, not its runtime class.
				// For example, an implementation object that reports Reliability.class replaces
				// the entry under Reliability.class, which is where getReliability looks.
				Class<? extends QosPolicy> policyClass = ((QoSPolicyImpl) policy).getPolicyClass();
				try{
					// asSubclass throws ClassCastException when the reported class is not a topic
					// policy; the exception is wrapped with the policy's class name and nothing is
					// stored.
					super.put(policyClass.asSubclass(ForTopic.class), policy);
				} catch (ClassCastException e) {
					throw new RuntimeException("Internal Error: unable to add policy "+policy.getClass().getName(), e);
				}
			} else {
				// Policies that do not extend QoSPolicyImpl are rejected, because this map can
				// only key entries by the class that QoSPolicyImpl reports.
				throw new RuntimeException("The specified policy (" + policy +
						") is not compatible (not implemented by Vortex Cafe).");
			}
		}
		return this;
	}

	@Override
	public TopicQos withPolicies(ForTopic... policy) {
		// Policies are applied in array order, so when two share a policy class the later one
		// wins; null elements are skipped by withPolicy, but a null array throws
		// NullPointerException in the loop.
		for (ForTopic onePolicy : policy) {
			withPolicy(onePolicy);
		}
		return this;
	}

}
