/*
 * Holds domain participant QoS as a map from policy interface class to policy instance, seeded
 * with default UserData and EntityFactory policies. The with methods build a new instance from the
 * receiver's two entries and add the given policies to it, leaving the receiver untouched.
 * Defaults come from a policy factory obtained from the participant factory's shared service
 * environment.
 */
package com.quavivex.cafe.domain;

import com.quavivex.cafe.ddsi.policy.AbstractPolicy;

import java.util.HashMap;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.QosPolicy.ForDomainParticipant;
import org.omg.dds.core.policy.UserData;
import org.omg.dds.domain.DomainParticipantQos;

public final class DomainParticipantQosImpl extends HashMap<Class<? extends ForDomainParticipant>, ForDomainParticipant>
        implements DomainParticipantQos {
    private static final long serialVersionUID = -5877168163259584412L;
    /**
     * Static fields initialise in textual order, so this must stay above the two defaults that
     * call it.
     */
    private static final PolicyFactory policyFactory = PolicyFactory.getPolicyFactory(DomainParticipantFactoryImpl.getServiceEnvironment());
    private static final UserData defaultUserData = policyFactory.UserData();
    private static final EntityFactory defaultEntityFactory = policyFactory.EntityFactory();

    public DomainParticipantQosImpl() {
        this.put(UserData.class, defaultUserData);
        this.put(EntityFactory.class, defaultEntityFactory);
    }

    /**
     * Only the UserData and EntityFactory entries of the parent are copied into the new map.
     */
    private DomainParticipantQosImpl(DomainParticipantQos parent) {
        this.put(UserData.class, parent.getUserData());
        this.put(EntityFactory.class, parent.getEntityFactory());
    }

    private <POLICY extends ForDomainParticipant> POLICY getPolicy(Class<POLICY> policyClass) {
        return (POLICY) super.get(policyClass);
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
    public final UserData getUserData() {
        return (UserData) super.get(UserData.class);
    }

    @Override
    public final EntityFactory getEntityFactory() {
        return (EntityFactory) super.get(EntityFactory.class);
    }

    /**
     * Accepts only AbstractPolicy implementations and ignores null. The entry is keyed by the
     * policy's declared interface class, so a new policy of the same kind replaces the old one; a
     * class that is not a participant policy fails asSubclass and the error is rethrown wrapped.
     */
    private void addPolicy(ForDomainParticipant policy) {
        if (policy != null) {
            if (!(policy instanceof AbstractPolicy)) {
                throw new RuntimeException("The specified policy (" + policy + ") is not compatible (not implemented by Vortex Cafe).");
            }

            AbstractPolicy abstractPolicy = (AbstractPolicy) policy;
            Class<?> typeClass = abstractPolicy.getPolicyClass();

            try {
                this.put(typeClass.asSubclass(ForDomainParticipant.class), policy);
            } catch (ClassCastException e) {
                throw new RuntimeException("Internal Error: unable to add policy " + policy.getClass().getName(), e);
            }
        }
    }

    @Override
    public final DomainParticipantQos withPolicy(ForDomainParticipant policy) {
        DomainParticipantQosImpl newPolicyMap = new DomainParticipantQosImpl(this);
        newPolicyMap.addPolicy(policy);
        return newPolicyMap;
    }

    @Override
    public final DomainParticipantQos withPolicies(ForDomainParticipant... policy) {
        DomainParticipantQosImpl newPolicyMap = new DomainParticipantQosImpl(this);
        ForDomainParticipant[] policies = policy;
        int length = policy.length;

        // Applied in order, so for a repeated policy class the last entry wins.
        for (int i = 0; i < length; ++i) {
            ForDomainParticipant entry = policies[i];
            newPolicyMap.addPolicy(entry);
        }

        return newPolicyMap;
    }
}
