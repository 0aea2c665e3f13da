/*
 * Implements subscriber QoS as a map from each policy's class to the policy instance, so every
 * getter is a lookup and cast by key. A default instance holds four class-wide defaults, built
 * once from the service environment's policy factory, and every default instance refers to those
 * same objects. withPolicy and withPolicies never change the receiver. Each copies the receiver's
 * presentation, partition, group-data and entity-factory entries into a fresh map, then adds the
 * given policies. Those policies must be BaseQosPolicy instances and are keyed by their own policy
 * class.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.ddsi.policy.BaseQosPolicy;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.policy.GroupData;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.Presentation;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.sub.SubscriberQos;

public final class SubscriberPolicies
extends HashMap<Class<? extends QosPolicy.ForSubscriber>, QosPolicy.ForSubscriber>
implements SubscriberQos
{
    private static final long serialVersionUID = 3043610673827624499L;

    private static final PolicyFactory policyFactory = PolicyFactory.getPolicyFactory(DomainParticipantFactoryImpl.getServiceEnvironment());

    private static Presentation presentation;
    private static final Partition partition;
    private static final GroupData groupData;
    private static final EntityFactory entityFactory;

    static {
        List<String> partitions = new ArrayList<String>();
        partitions.add("");
        partition = policyFactory.Partition().withName(partitions);
        groupData = policyFactory.GroupData();
        entityFactory = policyFactory.EntityFactory();
        presentation = policyFactory.Presentation();
    }

    public SubscriberPolicies() {
        // Presentation is mapped to the shared default presentation policy.
        put(Presentation.class, presentation);
        put(Partition.class, partition);
        put(GroupData.class, groupData);
        put(EntityFactory.class, entityFactory);
    }

    /**
     * Copies only the four standard entries through the getters, so any other key present in the
     * source is not carried over.
     */
    private SubscriberPolicies(SubscriberQos base) {
        put(Presentation.class, base.getPresentation());
        put(Partition.class, base.getPartition());
        put(GroupData.class, base.getGroupData());
        put(EntityFactory.class, base.getEntityFactory());
    }

    @SuppressWarnings("unchecked")
    private <POLICY extends QosPolicy.ForSubscriber>
    POLICY getPolicy(Class<POLICY> policyClass)
    {
        // Returns null when the class has no entry.
        return (POLICY) super.get(policyClass);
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
        return getPolicy(Presentation.class);
    }

    @Override
    public Partition getPartition() {
        return getPolicy(Partition.class);
    }

    @Override
    public GroupData getGroupData() {
        return getPolicy(GroupData.class);
    }

    @Override
    public EntityFactory getEntityFactory() {
        return getPolicy(EntityFactory.class);
    }

    @SuppressWarnings("unchecked")
    private void addPolicy(QosPolicy.ForSubscriber policy) {
        // A null policy is skipped, which leaves the copy unchanged.
        if (policy != null) {
            if (policy instanceof BaseQosPolicy) {
                // Keyed by the policy's declared policy class rather than its runtime class, so it
                // replaces the entry the getters read for that kind.
                Class<? extends BaseQosPolicy> baseClass = (Class<? extends BaseQosPolicy>) ((BaseQosPolicy) policy).getPolicyClass();
                try {
                    // asSubclass throws ClassCastException when the policy class is not a
                    // subscriber policy; it is rethrown wrapped in a RuntimeException.
                    Class<? extends QosPolicy.ForSubscriber> subscriberClass = (Class<? extends QosPolicy.ForSubscriber>) baseClass.asSubclass(QosPolicy.ForSubscriber.class);
                    put(subscriberClass, (QosPolicy.ForSubscriber) policy);
                } catch (ClassCastException cce) {
                    throw new RuntimeException("Internal Error: unable to add policy " + policy.getClass().getName(), cce);
                }
            } else {
                // Policies not derived from BaseQosPolicy have no policy class to key on, so they
                // are rejected.
                throw new RuntimeException("The specified policy ("
                        + policy + ") is not compatible (not implemented by Vortex Cafe).");
            }
        }
    }

    @Override
    public SubscriberQos withPolicy(QosPolicy.ForSubscriber policy) {
        // The receiver stays unchanged; only the copy gets the new policy.
        SubscriberPolicies newPolicy = new SubscriberPolicies(this);
        newPolicy.addPolicy(policy);
        return newPolicy;
    }

    @Override
    public SubscriberQos withPolicies(QosPolicy.ForSubscriber... policies) {
        SubscriberPolicies newPolicy = new SubscriberPolicies(this);
        // Policies are applied in order, so when two share a class the later one wins; an empty
        // argument list returns a plain copy.
        for (QosPolicy.ForSubscriber policy : policies) {
            newPolicy.addPolicy(policy);
        }
        return newPolicy;
    }
}
