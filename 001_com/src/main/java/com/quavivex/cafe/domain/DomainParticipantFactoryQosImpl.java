/*
 * Holds the domain participant factory QoS as a map from policy interface to policy instance,
 * seeded with a default EntityFactory policy. Instances behave as values: withPolicy and
 * withPolicies build a copy from this one, add the new policies to the copy and return it, leaving
 * the receiver unchanged.
 */
package com.quavivex.cafe.domain;

import com.quavivex.cafe.ddsi.policy.BaseQosPolicy;

import java.util.HashMap;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.QosPolicy.ForDomainParticipantFactory;
import org.omg.dds.domain.DomainParticipantFactoryQos;

public final class DomainParticipantFactoryQosImpl
extends	HashMap<Class<? extends ForDomainParticipantFactory>, ForDomainParticipantFactory> 
implements DomainParticipantFactoryQos {
	private static final long serialVersionUID = 5330372497740054136L;
	/**
	 * Created once per class from the shared service environment, so every default-constructed
	 * instance stores the same EntityFactory object.
	 */
	private static final PolicyFactory policyFactory;
	private static final EntityFactory entityFactory;

	static {
		// Static block initialization
		policyFactory = PolicyFactory.getPolicyFactory(DomainParticipantFactoryImpl.getServiceEnvironment());
		entityFactory = policyFactory.EntityFactory();
	}

	public DomainParticipantFactoryQosImpl() {
		super();
		put(EntityFactory.class, entityFactory);
	}

	/**
	 * The copy is seeded only from the template's EntityFactory entry, read through its getter.
	 */
	private DomainParticipantFactoryQosImpl(DomainParticipantFactoryQos template) {
		super();
		put(EntityFactory.class, template.getEntityFactory());
	}

	@SuppressWarnings("unchecked")
	private <T extends ForDomainParticipantFactory> T getPolicy(Class<T> clazz) {
		return (T) super.get(clazz);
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
	public final EntityFactory getEntityFactory() {
		return (EntityFactory) super.get(EntityFactory.class);
	}

	/**
	 * A null policy is ignored. The key is the policy's getPolicyClass rather than its runtime
	 * class, so adding a policy replaces the existing entry for the same interface. If that class
	 * is not a ForDomainParticipantFactory subtype, asSubclass throws and the error is rethrown as
	 * a RuntimeException.
	 */
	private void addPolicy(ForDomainParticipantFactory policy) {
		if (policy != null) {
			if (policy instanceof BaseQosPolicy) {
				BaseQosPolicy baseQosPolicy = (BaseQosPolicy) policy;
				Class<?> policyId = baseQosPolicy.getPolicyClass();
				try {
					put(policyId.asSubclass(ForDomainParticipantFactory.class), policy);
				} catch (ClassCastException e) {
					throw new RuntimeException("Internal Error: unable to add policy " + policy.getClass().getName(), e);
				}
			} else {
				throw new RuntimeException("The specified policy (" + policy + ") is not compatible (not implemented by Vortex Cafe).");
			}
		}
	}

	@Override
	public final DomainParticipantFactoryQos withPolicy(ForDomainParticipantFactory policy) {
		DomainParticipantFactoryQosImpl copy = new DomainParticipantFactoryQosImpl(this);
		copy.addPolicy(policy);
		return copy;
	}

	@Override
	public final DomainParticipantFactoryQos withPolicies(ForDomainParticipantFactory... policies) {
		DomainParticipantFactoryQosImpl copy = new DomainParticipantFactoryQosImpl(this);
		// Policies are added in order, so a later policy of the same class overrides an earlier
		// one.
		for (ForDomainParticipantFactory policy : policies) {
			copy.addPolicy(policy);
		}
		return copy;
	}
}
