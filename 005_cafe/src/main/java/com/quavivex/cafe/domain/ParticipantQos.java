/*
 * Holds a domain participant's QoS as a map from policy interface to policy, and starts with
 * shared default UserData and EntityFactory objects. Each with-method copies the UserData and
 * EntityFactory entries into a new instance and adds the given policies there, so the receiver is
 * never changed.
 */
package com.quavivex.cafe.domain;

import com.quavivex.cafe.ddsi.policy.QosPolicyBase;

import java.util.HashMap;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.UserData;
import org.omg.dds.domain.DomainParticipantQos;

public final class ParticipantQos extends HashMap<Class<? extends QosPolicy.ForDomainParticipant>, QosPolicy.ForDomainParticipant> implements DomainParticipantQos {
    private static final long serialVersionUID = -5877168163259584412L;

    private static final PolicyFactory policyFactory = PolicyFactory.getPolicyFactory(CafeParticipantFactory.getServiceEnvironment());

    /**
     * These defaults are single static instances, placed into every ParticipantQos built with the
     * no-argument constructor.
     */
    private static final UserData defaultUserData = policyFactory.UserData();

    private static final EntityFactory defaultEntityFactory = policyFactory.EntityFactory();

    public ParticipantQos() {
        super();
        this.put(UserData.class, defaultUserData);
        this.put(EntityFactory.class, defaultEntityFactory);
    }

    private ParticipantQos(DomainParticipantQos qos) {
    	super();
        // Only these two entries are copied; any other entry of the source is not carried over.
        this.put(UserData.class, qos.getUserData());
        this.put(EntityFactory.class, qos.getEntityFactory());
    }

    @SuppressWarnings("unchecked")
    private <POLICY extends QosPolicy.ForDomainParticipant> POLICY getPolicy(Class<POLICY> type) {
        // Returns null when type has no entry; the unchecked cast relies on each policy being
        // stored under its own class.
        return (POLICY)super.get(type);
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
    public UserData getUserData() {
        return getPolicy(UserData.class);
    }

    @Override
    public EntityFactory getEntityFactory() {
        return getPolicy(EntityFactory.class);
    }

    @SuppressWarnings("unchecked")
    private void addPolicy(QosPolicy.ForDomainParticipant policy) {
    	// Null is ignored, so withPolicy(null) yields a plain copy.
    	if (policy != null) {
	        if(policy instanceof QosPolicyBase) {
	            Class<?> policyClass = ((QosPolicyBase)policy).getPolicyClass();
	            try {
	                // A reported class that is not a participant-level policy makes asSubclass
	                // throw, which surfaces as an internal error; otherwise the policy replaces
	                // any entry under the same key.
	                Class<? extends QosPolicy.ForDomainParticipant> xPolicyClass = (Class<? extends QosPolicy.ForDomainParticipant>) policyClass.asSubclass(QosPolicy.ForDomainParticipant.class);
	                this.put(xPolicyClass, policy);
	            } catch(ClassCastException cce) {
	                throw new java.lang.RuntimeException("Internal Error: unable to add policy "+policy.getClass().getName(), cce);
	            }
	        } else {
	            // Only policies that extend QosPolicyBase can be stored, since the map key comes
	            // from getPolicyClass.
	            throw new java.lang.RuntimeException("The specified policy ("+policy+") is not compatible (not implemented by Vortex Cafe).");
	        }
    	}
    }

    @Override
    public DomainParticipantQos withPolicy(QosPolicy.ForDomainParticipant policy) {
        ParticipantQos result = new ParticipantQos(this);
        result.addPolicy(policy);
        return result;
    }

    @Override
    public DomainParticipantQos withPolicies(QosPolicy.ForDomainParticipant... policy) {
        ParticipantQos result = new ParticipantQos(this);
        // Policies are applied left to right, so when two share a class the last one stays; an
        // exception discards the copy, and the receiver keeps its contents.
        for(QosPolicy.ForDomainParticipant p : policy) {
            result.addPolicy(p);
        }
        return result;
    }

}
