/*
 * Holds the participant factory's QoS as a map from policy interface to policy, and starts with
 * the default EntityFactory. withPolicy and withPolicies never change the receiver. They copy its
 * EntityFactory entry into a new instance and add the given policies there, each keyed by the
 * class that policy reports.
 */
package com.quavivex.cafe.domain;

import com.quavivex.cafe.ddsi.policy.QosPolicyBase;

import java.util.HashMap;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.domain.DomainParticipantFactoryQos;

public final class ParticipantFactoryQos extends HashMap<Class<? extends QosPolicy.ForDomainParticipantFactory>, QosPolicy.ForDomainParticipantFactory> implements DomainParticipantFactoryQos
{
	private static final long serialVersionUID = 5330372497740054136L;

	private static final PolicyFactory policyFactory = PolicyFactory
			.getPolicyFactory(CafeParticipantFactory.getServiceEnvironment());

	private static final EntityFactory defaultEntityFactory = policyFactory.EntityFactory();

	public ParticipantFactoryQos()
	{
		super();
		// A default-constructed QoS therefore has an EntityFactory for the auto-enable check in
		// participant creation.
		this.put(EntityFactory.class, defaultEntityFactory);
	}

	private ParticipantFactoryQos(DomainParticipantFactoryQos qos) {
	    // Copies only the EntityFactory entry, so no other entry of the source reaches the copy.
	    this.put(EntityFactory.class, qos.getEntityFactory());
	}

	@SuppressWarnings("unchecked")
	private <POLICY extends QosPolicy.ForDomainParticipantFactory> POLICY getPolicy(
			Class<POLICY> type) {
		// Returns null when type has no entry; the cast holds only while each policy is stored
		// under its own class.
		return (POLICY) super.get(type);
	}

	@Override
	public PolicyFactory getPolicyFactory() {
		return policyFactory;
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		return CafeParticipantFactory.getServiceEnvironment();
	}

	@Override
	public EntityFactory getEntityFactory() {
		return getPolicy(EntityFactory.class);
	}

	@SuppressWarnings("unchecked")
	private void addPolicy(QosPolicy.ForDomainParticipantFactory policy) {
	    // A null policy is skipped, so withPolicy(null) returns an unchanged copy.
	    if (policy != null) {
	        if(policy instanceof QosPolicyBase) {
	            Class<?> policyClass = ((QosPolicyBase)policy).getPolicyClass();
	            try {
	                // asSubclass throws ClassCastException when the reported class is not a
	                // factory-level policy, and that is rethrown as an internal error; otherwise
	                // any entry under the same key is replaced.
	                Class<? extends QosPolicy.ForDomainParticipantFactory> xPolicyClass = (Class<? extends QosPolicy.ForDomainParticipantFactory>) policyClass.asSubclass(QosPolicy.ForDomainParticipantFactory.class);
	                this.put(xPolicyClass, policy);
	            } catch(ClassCastException cce) {
	                throw new java.lang.RuntimeException("Internal Error: unable to add policy "+policy.getClass().getName(), cce);
	            }
	        } else {
	            throw new java.lang.RuntimeException("The specified policy ("+policy+") is not compatible (not implemented by Vortex Cafe).");
	        }
	    }
	}

	@Override
	public DomainParticipantFactoryQos withPolicy(
			QosPolicy.ForDomainParticipantFactory policy) {
		ParticipantFactoryQos copy = new ParticipantFactoryQos(this);
		copy.addPolicy(policy);
		return copy;
	}

	@Override
	public DomainParticipantFactoryQos withPolicies(
			QosPolicy.ForDomainParticipantFactory... policy) {
		ParticipantFactoryQos copy = new ParticipantFactoryQos(this);
		// Policies are applied in order, so a later one of the same class wins; an exception part
		// way leaves the receiver untouched.
		for (QosPolicy.ForDomainParticipantFactory p : policy) {
			copy.addPolicy(p);
		}
		return copy;
	}
}
