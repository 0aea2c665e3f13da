/*
 * Holds domain participant factory QoS as a map from policy interface class to policy instance.
 * The with methods never change the receiving object: each builds a new instance seeded from the
 * receiver's EntityFactory entry and then adds the given policies to that copy. Shared defaults
 * come from a policy factory obtained once from the factory's service environment.
 */
package com.quavivex.cafe.domain;

import com.quavivex.cafe.ddsi.policy.QoSPolicyImpl;

import java.util.HashMap;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.QosPolicy.ForDomainParticipantFactory;
import org.omg.dds.domain.DomainParticipantFactoryQos;

public final class DomainParticipantFactoryQosImpl extends HashMap<Class<? extends ForDomainParticipantFactory>, ForDomainParticipantFactory> implements DomainParticipantFactoryQos {
    private static final long serialVersionUID = 5330372497740054136L;
    private static final PolicyFactory policyFactory;
    private static final EntityFactory defaultEntityFactory;

    static {
        policyFactory = PolicyFactory.getPolicyFactory(DomainParticipantFactoryImpl.getServiceEnvironment());
        defaultEntityFactory = policyFactory.EntityFactory();
    }

    public DomainParticipantFactoryQosImpl() {
        this.put(EntityFactory.class, defaultEntityFactory);
    }

    /**
     * Seeds the copy with the parent's EntityFactory entry only, so no other entries of the parent
     * are carried over.
     */
    private DomainParticipantFactoryQosImpl(DomainParticipantFactoryQos parent) {
        this.put(EntityFactory.class, parent.getEntityFactory());
    }

    /**
     * Unchecked cast over a plain map lookup; returns null when no policy is stored under that
     * exact class key.
     */
    public <POLICY extends ForDomainParticipantFactory> POLICY get(Class<POLICY> policyClass) {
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
    public final EntityFactory getEntityFactory() {
        return (EntityFactory) super.get(EntityFactory.class);
    }

    /**
     * Null policies are ignored. The map key comes from getPolicyClass rather than the runtime
     * class, so an implementation object replaces whatever is stored under its policy interface.
     * If that class is not a factory policy, asSubclass fails and the error is rethrown wrapped.
     */
    private void addPolicy(ForDomainParticipantFactory policy) {
        if (policy != null) {
            if (!(policy instanceof QoSPolicyImpl)) {
                throw new RuntimeException("The specified policy (" + policy + ") is not compatible (not implemented by Vortex Cafe).");
            }

            QoSPolicyImpl abstractPolicy = (QoSPolicyImpl) policy;
            Class<?> typeClass = abstractPolicy.getPolicyClass();

            try {
                this.put(typeClass.asSubclass(ForDomainParticipantFactory.class), policy);
            } catch (ClassCastException e) {
                throw new RuntimeException("Internal Error: unable to add policy " + policy.getClass().getName(), e);
            }
        }
    }

    @Override
    public final DomainParticipantFactoryQos withPolicy(ForDomainParticipantFactory policy) {
        DomainParticipantFactoryQosImpl newPolicyMap = new DomainParticipantFactoryQosImpl(this);
        newPolicyMap.addPolicy(policy);
        return newPolicyMap;
    }

    @Override
    public final DomainParticipantFactoryQos withPolicies(ForDomainParticipantFactory... policy) {
        DomainParticipantFactoryQosImpl newPolicyMap = new DomainParticipantFactoryQosImpl(this);
        int length = policy.length;

        // Applied in order, so when two entries share a policy class the later one overwrites the
        // earlier one.
        for (int i = 0; i < length; ++i) {
            newPolicyMap.addPolicy(policy[i]);
        }

        return newPolicyMap;
    }

    /**
     * java5-psm 1.0 declares these with ForDataWriter; the policy must still be a factory policy.
     */
    @Override
    public final DomainParticipantFactoryQos withPolicy(QosPolicy.ForDataWriter policy) {
        // The cast throws a ClassCastException for a writer policy that is not also a factory
        // policy, before any copy is made.
        return withPolicy((ForDomainParticipantFactory) policy);
    }

    @Override
    public final DomainParticipantFactoryQos withPolicies(QosPolicy.ForDataWriter... policy) {
        DomainParticipantFactoryQos newPolicyMap = new DomainParticipantFactoryQosImpl(this);
        // Because newPolicyMap is typed as the interface, each call resolves to the ForDataWriter
        // overload above, which casts the entry and builds a fresh copy; every iteration therefore
        // allocates a new map, and null entries are skipped by addPolicy.
        for (QosPolicy.ForDataWriter entry : policy) {
            newPolicyMap = newPolicyMap.withPolicy(entry);
        }
        return newPolicyMap;
    }
}
