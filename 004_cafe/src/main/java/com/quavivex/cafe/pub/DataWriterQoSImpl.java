/*
 * Holds a data writer's QoS as a map from each policy interface class to its policy object, filled
 * with one entry per writer policy when built. The typed getters and the generic get only read
 * that map. withPolicy and withPolicies leave the receiver as it was: they copy it through the
 * private constructor, which reads every policy back through the getters, then overwrite entries
 * in the copy. A configured QoS is therefore built by chaining calls from a default instance.
 */
package com.quavivex.cafe.pub;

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
import org.omg.dds.core.policy.OwnershipStrength;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.TransportPriority;
import org.omg.dds.core.policy.TypeConsistencyEnforcement;
import org.omg.dds.core.policy.UserData;
import org.omg.dds.core.policy.WriterDataLifecycle;
import org.omg.dds.pub.DataWriterQos;

public class DataWriterQoSImpl extends HashMap<Class<? extends QosPolicy.ForDataWriter> , QosPolicy.ForDataWriter> implements DataWriterQos {

	private static final long serialVersionUID = 4962721225901656501L;

	/**
	 * Static fields initialise in textual order, so this factory must stay above the defaults
	 * built from it. It is taken from the same service environment that getEnvironment returns.
	 */
	private static final PolicyFactory policyFactory = PolicyFactory.getPolicyFactory(DomainParticipantFactoryImpl.getServiceEnvironment());
	
	/**
	 * Shared defaults: every instance made by the public constructor holds these same objects, not
	 * copies of them.
	 */
	private static final Durability defaultDurability = policyFactory.Durability();
	private static final DurabilityService defaultDurabilityService = policyFactory.DurabilityService();
	private static final Deadline defaultDeadline = policyFactory.Deadline();
	private static final LatencyBudget defaultLatencyBudget = policyFactory.LatencyBudget();
	private static final Liveliness defaultLiveliness = policyFactory.Liveliness();
	/**
	 * Reliability is the one default changed from what the factory returns; it is switched to
	 * reliable.
	 */
	private static final Reliability defaultReliability = policyFactory.Reliability().withReliable();
	private static final DestinationOrder defaultDestinationOrder = policyFactory.DestinationOrder();
	private static final History defaultHistory = policyFactory.History();
	private static final ResourceLimits defaultResourceLimits = policyFactory.ResourceLimits();
	private static final TransportPriority defaultTransportPriority = policyFactory.TransportPriority();
	private static final Lifespan defaultLifespan = policyFactory.Lifespan();
	private static final UserData defaultUserData = policyFactory.UserData();
	private static final Ownership defaultOwnership = policyFactory.Ownership();
	private static final OwnershipStrength defaultOwnershipStrength = policyFactory.OwnershipStrength();
	private static final WriterDataLifecycle defaultWriterDataLifecycle = policyFactory.WriterDataLifecycle();
	/**
	 * These two start as null entries, so getRepresentation and getTypeConsistency return null on
	 * a default instance.
	 */
	private static final DataRepresentation defaultDataRepresentation = null;
	private static final TypeConsistencyEnforcement defaultTypeConsistencyEnforcement = null;
	
	/**
	 * One entry per writer policy, 17 in all, each keyed by the policy's interface class so the
	 * typed getters below can find it.
	 */
	public DataWriterQoSImpl() {
		put(Durability.class, defaultDurability);
		put(DurabilityService.class, defaultDurabilityService);
		put(Deadline.class, defaultDeadline);
		put(LatencyBudget.class, defaultLatencyBudget);
		put(Liveliness.class, defaultLiveliness);
		put(Reliability.class, defaultReliability);
		put(DestinationOrder.class, defaultDestinationOrder);
		put(History.class, defaultHistory);
		put(ResourceLimits.class, defaultResourceLimits);
		put(TransportPriority.class, defaultTransportPriority);
		put(Lifespan.class, defaultLifespan);
		put(UserData.class, defaultUserData);
		put(Ownership.class, defaultOwnership);
		put(OwnershipStrength.class, defaultOwnershipStrength);
		put(WriterDataLifecycle.class, defaultWriterDataLifecycle);
		put(DataRepresentation.class, defaultDataRepresentation);
		put(TypeConsistencyEnforcement.class, defaultTypeConsistencyEnforcement);
	}
	
	/**
	 * Used by withPolicy and withPolicies. The map is new but the values are the same policy
	 * references the source's getters return, so replacing entries in the copy never touches the
	 * source.
	 */
	private DataWriterQoSImpl(DataWriterQos dataWriterQoS) {
		put(Durability.class, dataWriterQoS.getDurability());
		put(DurabilityService.class, dataWriterQoS.getDurabilityService());
		put(Deadline.class, dataWriterQoS.getDeadline());
		put(LatencyBudget.class, dataWriterQoS.getLatencyBudget());
		put(Liveliness.class, dataWriterQoS.getLiveliness());
		put(Reliability.class, dataWriterQoS.getReliability());
		put(DestinationOrder.class, dataWriterQoS.getDestinationOrder());
		put(History.class, dataWriterQoS.getHistory());
		put(ResourceLimits.class, dataWriterQoS.getResourceLimits());
		put(TransportPriority.class, dataWriterQoS.getTransportPriority());
		put(Lifespan.class, dataWriterQoS.getLifespan());
		put(UserData.class, dataWriterQoS.getUserData());
		put(Ownership.class, dataWriterQoS.getOwnership());
		put(OwnershipStrength.class, dataWriterQoS.getOwnershipStrength());
		put(WriterDataLifecycle.class, dataWriterQoS.getWriterDataLifecycle());
		put(DataRepresentation.class, dataWriterQoS.getRepresentation());
		put(TypeConsistencyEnforcement.class, dataWriterQoS.getTypeConsistency());
	}
	
	
	/**
	 * Plain map lookup cast to the requested type. It returns null for a class with no entry and
	 * for the two null defaults, and the cast is unchecked.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <POLICY extends QosPolicy.ForDataWriter> POLICY get(Class<POLICY> id) {
		return (POLICY) super.get(id);
	}
	
	@Override
	public PolicyFactory getPolicyFactory() {
		return policyFactory;
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	
	//================ DataWriterQos interface ======================
	

	@Override
	public Durability getDurability() {
		// Each getter is a lookup under the policy's interface class; a policy added through
		// withPolicy shows up here only if it was stored under that same key.
		return (Durability) super.get(Durability.class);
	}

	@Override
	public DurabilityService getDurabilityService() {
		return (DurabilityService) super.get(DurabilityService.class);
	}

	@Override
	public Deadline getDeadline() {
		return (Deadline) super.get(Deadline.class);
	}

	@Override
	public LatencyBudget getLatencyBudget() {
		return (LatencyBudget) super.get(LatencyBudget.class);
	}

	@Override
	public Liveliness getLiveliness() {
		return (Liveliness) super.get(Liveliness.class);
	}

	@Override
	public Reliability getReliability() {
		return (Reliability) super.get(Reliability.class);
	}

	@Override
	public DestinationOrder getDestinationOrder() {
		return (DestinationOrder) super.get(DestinationOrder.class);
	}

	@Override
	public History getHistory() {
		return (History) super.get(History.class);
	}

	@Override
	public ResourceLimits getResourceLimits() {
		return (ResourceLimits) super.get(ResourceLimits.class);
	}

	@Override
	public TransportPriority getTransportPriority() {
		return (TransportPriority) super.get(TransportPriority.class);
	}

	@Override
	public Lifespan getLifespan() {
		return (Lifespan) super.get(Lifespan.class);
	}

	@Override
	public UserData getUserData() {
		return (UserData) super.get(UserData.class);
	}

	@Override
	public Ownership getOwnership() {
		return (Ownership) super.get(Ownership.class);
	}

	@Override
	public OwnershipStrength getOwnershipStrength() {
		return (OwnershipStrength) super.get(OwnershipStrength.class);
	}

	@Override
	public WriterDataLifecycle getWriterDataLifecycle() {
		return (WriterDataLifecycle) super.get(WriterDataLifecycle.class);
	}

	@Override
	public DataRepresentation getRepresentation() {
		return (DataRepresentation) super.get(DataRepresentation.class);
	}

	@Override
	public TypeConsistencyEnforcement getTypeConsistency() {
		return (TypeConsistencyEnforcement) super.get(TypeConsistencyEnforcement.class);
	}

	
	/**
	 * Adds or replaces one entry in place and is only called on a fresh copy. A null policy is
	 * ignored, leaving the copied value as it was. The key is the class reported by getPolicyClass
	 * rather than the runtime class, matching the interface-class keys used above. asSubclass
	 * throws when that class is not a data writer policy, and the ClassCastException is wrapped in
	 * a RuntimeException.
	 */
	private void withPolicyNoCopy(QosPolicy.ForDataWriter policy) {
		if(policy != null){
			// Only this library's own policy objects provide getPolicyClass, so any other
			// implementation is refused before a key is looked for.
			if(!(policy instanceof QoSPolicyImpl)){
				throw new RuntimeException("The specified policy ("+policy+") is not compatible (not implemented by Vortex Cafe).");
			}
			Class<? extends QosPolicy> policyClass = ((QoSPolicyImpl) policy).getPolicyClass();
			try {
				put(policyClass.asSubclass(QosPolicy.ForDataWriter.class), policy);
			} catch (ClassCastException e) {
				throw new RuntimeException("Internal Error: unable to add policy "+policy.getClass().getName(), e);
			}
			
		}
	}
	
	@Override
	public DataWriterQos withPolicy(QosPolicy.ForDataWriter policy) {
		// Example: if r reports Reliability.class, default.withPolicy(r) returns a new map whose
		// Reliability entry is r and whose other 16 entries are the default's objects. The default
		// itself still holds the reliable default.
		DataWriterQoSImpl result = new DataWriterQoSImpl(this);
		result.withPolicyNoCopy(policy);
		return result;
	}


	@Override
	public DataWriterQos withPolicies(QosPolicy.ForDataWriter... policy) {
		// One copy for the whole call, then the policies are applied in argument order, so when
		// two report the same class the later one wins; null elements are skipped.
		DataWriterQoSImpl result = new DataWriterQoSImpl(this);
		for(QosPolicy.ForDataWriter onePolicy : policy){
			result.withPolicyNoCopy(onePolicy);
		}
		return result;
	}

}
