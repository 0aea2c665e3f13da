/*
 * Holds the DataWriter QoS as a map from each policy interface class to its policy object. The
 * public constructor fills the map with static defaults built once from the service environment's
 * PolicyFactory. The private constructor copies every policy out of another DataWriterQos through
 * its getters. Each getter reads its entry with an unchecked cast. withPolicy and withPolicies
 * copy this object, then put each given policy under the class its BaseQosPolicy reports,
 * replacing the copied entry and leaving this object unchanged.
 */
package com.quavivex.cafe.pub;

import com.quavivex.cafe.ddsi.policy.BaseQosPolicy;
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

/**
 * The QoS to control the <code>{@link DataWriter}</code> settings.
 *
 * <h3><code>userData</code> property</h3>
 *
 * <p>
 * <i> [...] The purpose of this QosPolicy is to allow the application to attach
 * additional information to the created {@link Publisher},
 * {@link Subscriber}, {@link DataWriter} or {@link DataReader} so that
 * when a {@link DataReader} discovers a DataWriter or vice versa it is
 * possible to use this information in an application-specific manner. </i>
 *
 * <p>
 * See {@link UserData} for more information.
 *
 * </p>
 */
public final class DataWriterQosImpl
        extends HashMap<Class<? extends QosPolicy.ForDataWriter>, QosPolicy.ForDataWriter>
        implements DataWriterQos {
	private static final long serialVersionUID = 4962721225901656501L;
	/**
	 * Created once when the class loads; the default policies below and getPolicyFactory all use
	 * it.
	 */
	private static final PolicyFactory policyFactory = PolicyFactory
			.getPolicyFactory(DomainParticipantFactoryImpl.getServiceEnvironment());

	/**
	 * Static defaults are the same objects in every default-constructed instance.
	 */
	private static final Durability durability = policyFactory.Durability();
	private static final DurabilityService durabilityService = policyFactory.DurabilityService();
	private static final Deadline deadline = policyFactory.Deadline();
	private static final LatencyBudget latencyBudget = policyFactory.LatencyBudget();
	private static final Liveliness liveliness = policyFactory.Liveliness();
	/**
	 * Reliability is the one default changed from the factory value: it is set to reliable.
	 */
	private static final Reliability reliability = policyFactory.Reliability().withReliable();
	private static final DestinationOrder destinationOrder = policyFactory.DestinationOrder();
	private static final History history = policyFactory.History();
	private static final ResourceLimits resourceLimits = policyFactory.ResourceLimits();
	private static final TransportPriority transportPriority = policyFactory.TransportPriority();
	private static final Lifespan lifespan = policyFactory.Lifespan();
	private static final UserData userData = policyFactory.UserData();
	private static final Ownership ownership = policyFactory.Ownership();
	private static final OwnershipStrength ownershipStrength = policyFactory.OwnershipStrength();
	private static final WriterDataLifecycle writerDataLifecycle = policyFactory.WriterDataLifecycle();

	/**
	 * Both start null, so a default instance maps these two keys to null and their getters return
	 * null.
	 */
	private static DataRepresentation representation = null;
	private static TypeConsistencyEnforcement typeConsistency = null;


	public DataWriterQosImpl() {
		put(Durability.class, durability);
		put(DurabilityService.class, durabilityService);
		put(Deadline.class, deadline);
		put(LatencyBudget.class, latencyBudget);
		put(Liveliness.class, liveliness);
		put(Reliability.class, reliability);
		put(DestinationOrder.class, destinationOrder);
		put(History.class, history);
		put(ResourceLimits.class, resourceLimits);
		put(TransportPriority.class, transportPriority);
		put(Lifespan.class, lifespan);
		put(UserData.class, userData);
		put(Ownership.class, ownership);
		put(OwnershipStrength.class, ownershipStrength);
		put(WriterDataLifecycle.class, writerDataLifecycle);
		put(DataRepresentation.class, representation);
		put(TypeConsistencyEnforcement.class, typeConsistency);
	}

	/**
	 * Copies the 17 known policies through the getters; the entries refer to the same policy
	 * objects as other's.
	 */
	private DataWriterQosImpl(DataWriterQos other) {
		put(Durability.class,other.getDurability());
		put(DurabilityService.class, other.getDurabilityService());
		put(Deadline.class, other.getDeadline());
		put(LatencyBudget.class, other.getLatencyBudget());
		put(Liveliness.class, other.getLiveliness());
		put(Reliability.class, other.getReliability());
		put(DestinationOrder.class, other.getDestinationOrder());
		put(History.class, other.getHistory());
		put(ResourceLimits.class, other.getResourceLimits());
		put(TransportPriority.class, other.getTransportPriority());
		put(Lifespan.class, other.getLifespan());
		put(UserData.class, other.getUserData());
		put(Ownership.class, other.getOwnership());
		put(OwnershipStrength.class, other.getOwnershipStrength());
		put(WriterDataLifecycle.class, other.getWriterDataLifecycle());
		put(DataRepresentation.class, other.getRepresentation());
		put(TypeConsistencyEnforcement.class, other.getTypeConsistency());
	}

	/**
	 * Relies on every entry being keyed by its own policy class; a missing key yields null.
	 */
	@SuppressWarnings("unchecked")
	private <POLICY extends QosPolicy.ForDataWriter> POLICY getPolicy(Class<POLICY> c) {
		return (POLICY) super.get(c);
	}

    @Override
    public final PolicyFactory getPolicyFactory() {
        return policyFactory;
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    @Override
    public final Durability getDurability() {
        return getPolicy(Durability.class);
    }

	@Override
	public final DurabilityService getDurabilityService() {
		return getPolicy(DurabilityService.class);
	}

    @Override
    public final Deadline getDeadline() {
        return getPolicy(Deadline.class);
    }

    @Override
    public final LatencyBudget getLatencyBudget() {
        return getPolicy(LatencyBudget.class);
    }

    @Override
    public final Liveliness getLiveliness() {
        return getPolicy(Liveliness.class);
    }

    @Override
    public final Reliability getReliability() {
        return getPolicy(Reliability.class);
    }

    @Override
    public final DestinationOrder getDestinationOrder() {
        return getPolicy(DestinationOrder.class);
    }

    @Override
    public final History getHistory() {
        return getPolicy(History.class);
    }

    @Override
    public final ResourceLimits getResourceLimits() {
        return getPolicy(ResourceLimits.class);
    }

    @Override
    public final TransportPriority getTransportPriority() {
        return getPolicy(TransportPriority.class);
    }

    @Override
    public final Lifespan getLifespan() {
        return getPolicy(Lifespan.class);
    }

    @Override
    public final UserData getUserData() {
        return getPolicy(UserData.class);
    }

    @Override
    public final Ownership getOwnership() {
        return getPolicy(Ownership.class);
    }

    @Override
    public final OwnershipStrength getOwnershipStrength() {
        return getPolicy(OwnershipStrength.class);
    }

    @Override
    public final WriterDataLifecycle getWriterDataLifecycle() {
        return getPolicy(WriterDataLifecycle.class);
    }


	@Override
	public final DataRepresentation getRepresentation() {
		return getPolicy(DataRepresentation.class);
	}

	@Override
	public final TypeConsistencyEnforcement getTypeConsistency() {
		return getPolicy(TypeConsistencyEnforcement.class);
	}

	/**
	 * A null policy is ignored. The key comes from BaseQosPolicy.getPolicyClass rather than the
	 * object's own class, so an implementation object replaces the entry of its interface, e.g. a
	 * new Reliability replaces the Reliability entry. A policy that is not a BaseQosPolicy, or
	 * whose policy class is not a ForDataWriter, raises RuntimeException.
	 */
	private void addPolicy( QosPolicy.ForDataWriter policy) {
		if (policy != null) {
			if (policy instanceof BaseQosPolicy) {
				Class<?> policyClass = ((BaseQosPolicy)policy).getPolicyClass();
				try {
					@SuppressWarnings("unchecked")
					Class<? extends QosPolicy.ForDataWriter> policyClazz = (Class<? extends QosPolicy.ForDataWriter>) policyClass.asSubclass(QosPolicy.ForDataWriter.class);
					put(policyClazz, policy);
				} catch (ClassCastException e) {
					throw new RuntimeException("Internal Error: unable to add policy " + policy.getClass().getName() , e );
				}
			} else {
				throw new RuntimeException("The specified policy ("+policy+") is not compatible (not implemented by Vortex Cafe).");
			}
		}
	}


	@Override
	public final DataWriterQos withPolicy(org.omg.dds.core.policy.QosPolicy.ForDataWriter policy) {
		// Works on a copy, so this QoS keeps its old policies.
		DataWriterQosImpl result = new DataWriterQosImpl(this);
		result.addPolicy(policy);
		return result;
	}

	@Override
	public final DataWriterQos withPolicies(org.omg.dds.core.policy.QosPolicy.ForDataWriter... policies) {
		DataWriterQosImpl result = new DataWriterQosImpl(this);
		// Applied in order, so when two policies share a class the later one wins; an exception
		// midway discards the partial copy.
		for(QosPolicy.ForDataWriter p : policies) {
			result.addPolicy(p);
		}
		return result;
	}

}
