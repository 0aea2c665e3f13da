/*
 * Stores subscriber QoS as a HashMap keyed by policy class. Presentation, Partition, GroupData and
 * EntityFactory are present after each constructor runs. The public constructor fills them from
 * static defaults built once from the service environment's policy factory and shared by all
 * instances. withPolicy and withPolicies never change the receiver: they copy those four entries
 * into a new object and then put each given policy under the class from its getPolicyClass. Only
 * policies that are QoSPolicyImpl are accepted.
 */
package com.quavivex.cafe.sub;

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
import org.omg.dds.sub.SubscriberQos;

public class SubscriberQoSImpl
    extends HashMap<Class<? extends QosPolicy.ForSubscriber>, QosPolicy.ForSubscriber>
    implements SubscriberQos
{
    private static final long serialVersionUID = 3043610673827624499L;

    private static final PolicyFactory policyFactory =
        PolicyFactory.getPolicyFactory(DomainParticipantFactoryImpl.getServiceEnvironment());

    /**
     * Casting to PolicyFactoryImpl requires the environment's factory to be that class; otherwise
     * class initialisation fails with ExceptionInInitializerError.
     */
    private static final Presentation defaultPresentation = ((PolicyFactoryImpl) policyFactory).Presentation();

    private static final Partition defaultPartition;

    private static final GroupData defaultGroupData;

    private static final EntityFactory defaultEntityFactory;

    static {
        // A one-element name list that becomes the default Partition's names.
        final Collection<String> partitions = new ArrayList<String>();
        partitions.add("");

        defaultPartition = policyFactory.Partition().withName(partitions);
        defaultGroupData = policyFactory.GroupData();
        defaultEntityFactory = policyFactory.EntityFactory();
    }

    public SubscriberQoSImpl() {
        super();
        // Each default QoS holds the same shared static policy objects.
        put(Presentation.class, defaultPresentation);
        put(Partition.class, defaultPartition);
        put(GroupData.class, defaultGroupData);
        put(EntityFactory.class, defaultEntityFactory);
    }

    private SubscriberQoSImpl(SubscriberQos subscriberQoS) {
        super();
        // Copies only the four known policies through their getters; anything stored under another
        // key is not carried over.
        put(Presentation.class, subscriberQoS.getPresentation());
        put(Partition.class, subscriberQoS.getPartition());
        put(GroupData.class, subscriberQoS.getGroupData());
        put(EntityFactory.class, subscriberQoS.getEntityFactory());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <POLICY extends QosPolicy.ForSubscriber> POLICY get(Class<POLICY> id) {
        // Unchecked cast; returns null if no policy is stored under id.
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

    private void withPolicyNoCopy(QosPolicy.ForSubscriber policy) {
        if (policy != null) {
            // A null policy is ignored, so withPolicy(null) returns a plain copy. A policy from
            // another implementation is rejected with a RuntimeException.
            if (!(policy instanceof QoSPolicyImpl)) {
                throw new RuntimeException("The specified policy (" + policy
                        + ") is not compatible (not implemented by Vortex Cafe).");
            }
            // Keys by getPolicyClass, not getClass, so an implementation object lands under its
            // interface key, for example overwriting the default under Partition.class.
            Class<? extends QosPolicy> policyClass =
                    ((QoSPolicyImpl)policy).getPolicyClass();
            try {
                // asSubclass throws ClassCastException when the policy class is not a subscriber
                // policy; the exception is wrapped as an internal error.
                put(policyClass.asSubclass(QosPolicy.ForSubscriber.class),
                        policy);
            } catch (ClassCastException cce) {
                throw new RuntimeException(
                        "Internal Error: unable to add policy " +
                        policy.getClass().getName(), cce);
            }
        }
    }

    @Override
    public SubscriberQos withPolicy(QosPolicy.ForSubscriber policy) {
        // Copy first, then change the copy; callers such as SubscriberImpl.setQos must keep the
        // returned object.
        SubscriberQoSImpl result = new SubscriberQoSImpl(this);
        result.withPolicyNoCopy(policy);
        return result;
    }

    @Override
    public SubscriberQos withPolicies(QosPolicy.ForSubscriber... policy) {
        SubscriberQoSImpl result = new SubscriberQoSImpl(this);
        // Policies are applied in order, so a later policy of the same class overwrites an earlier
        // one.
        for (QosPolicy.ForSubscriber onePolicy : policy) {
            result.withPolicyNoCopy(onePolicy);
        }
        return result;
    }
}
