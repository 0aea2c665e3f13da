/*
 * Holds publisher QoS as a map from policy class to policy. The no-argument constructor fills the
 * Presentation, Partition, GroupData and EntityFactory entries with defaults that are built once
 * from the service environment's PolicyFactory and shared by every such instance. withPolicy and
 * withPolicies never change the receiver: they copy those four entries into a new instance and
 * then add the given policies, each keyed by the class it reports.
 */
package com.quavivex.cafe.pub;

import com.quavivex.cafe.ddsi.policy.BaseQosPolicy;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import java.util.ArrayList;
import java.util.HashMap;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.policy.GroupData;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.Presentation;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.pub.PublisherQos;

//----------------------------------------------------------------------
// PublisherQos
//----------------------------------------------------------------------

@SuppressWarnings("rawtypes")
public final class PublisherQosImpl 
    extends HashMap<Class<? extends QosPolicy.ForPublisher>, QosPolicy.ForPublisher> 
    implements PublisherQos 
{
    private static final long serialVersionUID = -8983851975269391128L;
    
    /**
     * Built when the class is initialised, so loading this class needs the participant factory's
     * service environment to be available.
     */
    private static final PolicyFactory policyFactory = 
    	PolicyFactory.getPolicyFactory(DomainParticipantFactoryImpl.getServiceEnvironment()); 
	private static final Presentation presentationPolicy = policyFactory.Presentation();
	private static final Partition    partitionPolicy;
	private static final GroupData    groupDataPolicy;
	private static final EntityFactory entityFactoryPolicy;
    
    static {
    	// Default Publisher QoS:
    	ArrayList<String> strings = new ArrayList<String>();
    	strings.add("");
    	partitionPolicy      = PublisherQosImpl.policyFactory.Partition().withName(strings);
    	groupDataPolicy      = PublisherQosImpl.policyFactory.GroupData();
    	entityFactoryPolicy  = PublisherQosImpl.policyFactory.EntityFactory();
    }

    /**
     * Every default instance points at the same four static policy objects rather than at its own
     * copies.
     */
    public PublisherQosImpl() {
    	this.put(Presentation.class, presentationPolicy);
    	this.put(Partition.class   , partitionPolicy);
    	this.put(GroupData.class   , groupDataPolicy);
    	this.put(EntityFactory.class,entityFactoryPolicy);
    }

    /**
     * Returns null if there is no entry for the class. The unchecked cast relies on each entry
     * being stored under its own policy class, as addPolicy does.
     */
    @SuppressWarnings("unchecked")
    private <POLICY extends QosPolicy.ForPublisher> POLICY getPolicy(Class<POLICY> POLICY) {
        return (POLICY)super.get(POLICY);
    }

    /**
     * Copies only the four standard policies, through their getters, so any other entry in
     * existingQoS is not carried over.
     */
    private PublisherQosImpl(PublisherQos existingQoS) {
    	this.put(Presentation.class, existingQoS.getPresentation());
    	this.put(Partition.class   , existingQoS.getPartition());
    	this.put(GroupData.class   , existingQoS.getGroupData());
    	this.put(EntityFactory.class,existingQoS.getEntityFactory());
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
    public final Presentation getPresentation() {
        return this.getPolicy(Presentation.class);
    }

    @Override
    public final Partition getPartition() {
        return this.getPolicy(Partition.class);
    }

    @Override
    public final GroupData getGroupData(){
    	return this.getPolicy(GroupData.class);
    }
    
    @Override
    public final EntityFactory getEntityFactory(){
    	return this.getPolicy(EntityFactory.class);
    }
    
    //----------------------------------------------------------------------

    private void addPolicy(
            QosPolicy.ForPublisher policy) {
        // A null policy is ignored. The key is the class the policy reports through
        // getPolicyClass, not its runtime class, so the policy replaces the entry for that
        // interface. A policy not derived from BaseQosPolicy, or one whose reported class isn't a
        // publisher policy, raises RuntimeException; in the second case it wraps the
        // ClassCastException.
        if (policy != null) {
            if (!(policy instanceof BaseQosPolicy)) {
                throw new RuntimeException(
                        "The specified policy (" +
                        policy +
                        ") is not compatible (not implemented by Vortex Cafe).");
            }
            Class<?> policyClass = ((BaseQosPolicy)policy).getPolicyClass();
            try {
                this.put(policyClass.asSubclass(QosPolicy.ForPublisher.class), policy);
            } catch (ClassCastException ex) {
                throw new RuntimeException(
                        "Internal Error: unable to add policy " +
                        policy.getClass().getName(),
                        ex);
            }
        }
    }

    //----------------------------------------------------------------------

    @Override
    public final PublisherQos withPolicy(
            QosPolicy.ForPublisher policy) {
        // For example, q.withPolicy(p) for a Partition p returns a copy whose Partition is p,
        // while q keeps its old Partition.
        final PublisherQosImpl ret = new PublisherQosImpl(this);
        ret.addPolicy(policy);
        return ret;
    }


    @Override
    public final PublisherQos withPolicies(
            QosPolicy.ForPublisher... policies) {
        final PublisherQosImpl ret = new PublisherQosImpl(this);
        // Policies are added in order, so when two share a class the later one wins; null entries
        // are skipped by addPolicy.
        for (QosPolicy.ForPublisher policy : policies) {
            ret.addPolicy(policy);
        }
        return ret;
    }

}
