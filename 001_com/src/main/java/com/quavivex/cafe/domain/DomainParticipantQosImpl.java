/*
 * Holds domain participant QoS as a map keyed by policy interface, seeded with default UserData
 * and EntityFactory policies from the shared service environment's policy factory. withPolicy and
 * withPolicies return a new instance copied from this one with the given policies added, so the
 * original stays unchanged. DomainParticipantFactoryImpl creates one as its default participant
 * QoS.
 */
package com.quavivex.cafe.domain;

import com.quavivex.cafe.ddsi.policy.QoSPolicyImpl;

import java.util.HashMap;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.QosPolicy.ForDomainParticipant;
import org.omg.dds.core.policy.UserData;
import org.omg.dds.domain.DomainParticipantQos;

public final class DomainParticipantQosImpl
	extends HashMap<Class<? extends ForDomainParticipant>, ForDomainParticipant>
	implements DomainParticipantQos {
	private static final long serialVersionUID = -5877168163259584412L;
	/**
	 * Initialized once per class; each default-constructed instance shares these same policy
	 * objects.
	 */
	private static final PolicyFactory policyFactory;
	private static final UserData userData;
	private static final EntityFactory entityFactory;

	static {
		// Static block initialization
		policyFactory = PolicyFactory.getPolicyFactory(DomainParticipantFactoryImpl.getServiceEnvironment());
		userData = policyFactory.UserData();
		entityFactory = policyFactory.EntityFactory();
	}

	public DomainParticipantQosImpl() {
		super();
		put(UserData.class, userData);
		put(EntityFactory.class, entityFactory);
	}

	/**
	 * Carries over just the UserData and EntityFactory values obtained through the template's
	 * getters.
	 */
	private DomainParticipantQosImpl(DomainParticipantQos template) {
		super();
		put(UserData.class, template.getUserData());
		put(EntityFactory.class, template.getEntityFactory());
	}

	@SuppressWarnings("unchecked")
	public <T extends ForDomainParticipant> T get(Class<T> clazz) {
		return (T) super.get(clazz);
	}

	@Override
	public PolicyFactory getPolicyFactory() {
		return policyFactory;
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	@Override
	public UserData getUserData() {
		return (UserData) super.get(UserData.class);
	}

	@Override
	public EntityFactory getEntityFactory() {
		return (EntityFactory) super.get(EntityFactory.class);
	}

	/**
	 * Nulls are skipped, and policies that are not QoSPolicyImpl are rejected with a
	 * RuntimeException. The key comes from getPolicyClass, so a new UserData replaces the default
	 * one. A key class outside ForDomainParticipant makes asSubclass throw, and that error is
	 * rewrapped as a RuntimeException.
	 */
	private void addPolicy(ForDomainParticipant policy) {
		if (policy != null) {
			if (policy instanceof QoSPolicyImpl) {
				QoSPolicyImpl qosPolicyImpl = (QoSPolicyImpl) policy;
				Class<?> policyId = qosPolicyImpl.getPolicyClass();
				try {
					put(policyId.asSubclass(ForDomainParticipant.class), policy);
				} catch (ClassCastException e) {
					throw new RuntimeException("Internal Error: unable to add policy " + policy.getClass().getName(), e);
				}
			} else {
				throw new RuntimeException("The specified policy (" + policy + ") is not compatible (not implemented by Vortex Cafe).");
			}
		}
	}

	@Override
	public DomainParticipantQos withPolicy(ForDomainParticipant policy) {
		DomainParticipantQosImpl copy = new DomainParticipantQosImpl(this);
		copy.addPolicy(policy);
		return copy;
	}

	@Override
	public DomainParticipantQos withPolicies(ForDomainParticipant... policies) {
		DomainParticipantQosImpl copy = new DomainParticipantQosImpl(this);
		// A null varargs array throws NullPointerException here; null elements are skipped by
		// addPolicy.
		for (ForDomainParticipant policy : policies) {
			copy.addPolicy(policy);
		}
		return copy;
	}
}
