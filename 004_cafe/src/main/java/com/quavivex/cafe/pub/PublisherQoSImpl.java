/*
 * Holds a publisher's QoS as a map from policy interface class to policy, with defaults for
 * presentation, partition, group data and entity factory. As with the writer QoS, withPolicy and
 * withPolicies copy the map through the private constructor and overwrite entries in the copy,
 * leaving the receiver unchanged.
 */
package com.quavivex.cafe.pub;

import com.quavivex.cafe.ddsi.policy.PolicyFactoryImpl;
import com.quavivex.cafe.ddsi.policy.QoSPolicyImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.policy.GroupData;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.Presentation;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.pub.PublisherQos;

public class PublisherQoSImpl extends HashMap<Class<? extends QosPolicy.ForPublisher>,QosPolicy.ForPublisher> implements PublisherQos {

	private static final long serialVersionUID = -8983851975269391128L;

	private final static PolicyFactory policyFactory = PolicyFactory.getPolicyFactory(DomainParticipantFactoryImpl.getServiceEnvironment());

	/**
	 * The presentation default needs this library's own factory class, so class initialisation
	 * fails if the environment supplies a different factory implementation.
	 */
	private final static Presentation defaultPresentation = ((PolicyFactoryImpl) policyFactory).Presentation();
	private final static Partition defaultPartition;
	private final static GroupData defaultGroupData;
	private final static EntityFactory defaultEntityFactory;

	static {
		// The default partition holds a list with one empty name rather than an empty list.
		Collection<String> partitions = new ArrayList<String>();
		partitions.add("");
		defaultPartition = policyFactory.Partition().withName(partitions);
		defaultGroupData = policyFactory.GroupData();
		defaultEntityFactory = policyFactory.EntityFactory();
	}
	
	public PublisherQoSImpl(){
		put(Presentation.class, defaultPresentation);
		put(Partition.class, defaultPartition);
		put(GroupData.class, defaultGroupData);
		put(EntityFactory.class, defaultEntityFactory);
	}
	
	/**
	 * Copy used by withPolicy and withPolicies: a new map holding the same four policy objects,
	 * read through the getters.
	 */
	private PublisherQoSImpl(PublisherQos publisherQoS){
		put(Presentation.class, publisherQoS.getPresentation());
		put(Partition.class, publisherQoS.getPartition());
		put(GroupData.class, publisherQoS.getGroupData());
		put(EntityFactory.class, publisherQoS.getEntityFactory());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <POLICY extends QosPolicy.ForPublisher> POLICY get(Class<POLICY> id) {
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
	
	//================ PublisherQos interface =====================

	@Override
	public Presentation getPresentation() {
		return (Presentation) super.get(Presentation.class);
	}

	@Override
	public Partition getPartition() {
		return (Partition) super.get(Partition.class);
	}

	@Override
	public GroupData getGroupData() {
		return (GroupData) super.get(GroupData.class);
	}

	@Override
	public EntityFactory getEntityFactory() {
		return (EntityFactory) super.get(EntityFactory.class);
	}

	/**
	 * Follows the same rules as the writer version. A null policy is ignored and foreign
	 * implementations are refused. The key is the class the policy reports, which must be a
	 * publisher policy, otherwise the ClassCastException is wrapped.
	 */
	private void withPolicyNoCopy(QosPolicy.ForPublisher policy) {
		if(policy != null){
			if(!(policy instanceof QoSPolicyImpl)){
				throw new RuntimeException("The specified policy ("+policy+") is not compatible (not implemented by Vortex Cafe).");
			}
			Class<? extends QosPolicy> policyClass = ((QoSPolicyImpl) policy).getPolicyClass();
			try {
				put(policyClass.asSubclass(QosPolicy.ForPublisher.class), policy);
			} catch (ClassCastException e) {
				throw new RuntimeException("Internal Error: unable to add policy "+policy.getClass().getName(), e);
			}
		}
	}
	
	@Override
	public PublisherQos withPolicy(QosPolicy.ForPublisher policy) {
		PublisherQoSImpl result = new PublisherQoSImpl(this);
		result.withPolicyNoCopy(policy);
		return result;
	}
	
	@Override
	public PublisherQos withPolicies(QosPolicy.ForPublisher... policy) {
		// Makes one copy, then applies each policy in order; a later policy of the same class
		// replaces an earlier one.
		PublisherQoSImpl result = new PublisherQoSImpl(this);
		for (QosPolicy.ForPublisher onePolicy : policy) {
			result.withPolicyNoCopy(onePolicy);
		}
		return result;
	}
	

}
