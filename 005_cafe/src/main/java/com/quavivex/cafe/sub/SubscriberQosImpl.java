/*
 * Holds a subscriber's QoS as a map from policy class to policy, with one entry per class. A new
 * instance starts with four defaults (presentation, partition, group data, entity factory), which
 * are built once at class load from the policy factory of the participant factory's service
 * environment. The typed getters read these entries back by class. withPolicy and withPolicies
 * never change the receiver: they copy its four entries into a new instance and add each given
 * policy there, so a policy replaces any earlier one filed under the same class.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.ddsi.policy.QosPolicyBase;
import com.quavivex.cafe.domain.CafeParticipantFactory;

import java.util.ArrayList;
import java.util.HashMap;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.policy.GroupData;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.Presentation;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.sub.SubscriberQos;

/**
 * Because the class extends HashMap, the inherited map methods are public as well; the key of each
 * entry is the policy class.
 */
public final class SubscriberQosImpl extends HashMap<Class<? extends QosPolicy.ForSubscriber>, QosPolicy.ForSubscriber> implements SubscriberQos
{
    private static final long serialVersionUID = 3043610673827624499L;

    /**
     * Built once and shared by every instance; getPolicyFactory returns this same object.
     */
    private static final PolicyFactory policyFactory = PolicyFactory.getPolicyFactory(CafeParticipantFactory.getServiceEnvironment());
    private static final Presentation presentation;
    private static final Partition defaultPartition;
    private static final GroupData defaultGroupData;
    private static final EntityFactory defaultEntityFactory;

    static {
        // The default partition gets a name list with exactly one entry, the empty string.
        final ArrayList<String> partitions = new ArrayList<>();
        partitions.add("");
        presentation = policyFactory.Presentation();
        defaultPartition = policyFactory.Partition().withName(partitions);
        defaultGroupData = policyFactory.GroupData();
        defaultEntityFactory = policyFactory.EntityFactory();
    }

    /**
     * Fills all four entries with the shared static default objects, so every default instance
     * refers to the same policy objects.
     */
    public SubscriberQosImpl()
    {
        put(Presentation.class, presentation);
        put(Partition.class, defaultPartition);
        put(GroupData.class, defaultGroupData);
        put(EntityFactory.class, defaultEntityFactory);
    }
    
    /**
     * Copy constructor
     * @param other the QoS to copy
     */
    private SubscriberQosImpl(final SubscriberQos other) {
        // Only these four getters are read, so entries put directly into the source map under
        // other keys are not carried into the copy.
        put(Presentation.class, other.getPresentation());
        put(Partition.class, other.getPartition());
        put(GroupData.class, other.getGroupData());
        put(EntityFactory.class, other.getEntityFactory());
    }

    /**
     * Looks a policy up by its class key; the cast is unchecked, and a class with no entry gives
     * null.
     */
    @SuppressWarnings("unchecked")
    private <POLICY extends QosPolicy.ForSubscriber> POLICY getPolicy(
            Class<POLICY> policyType) {
        return (POLICY) super.get(policyType);
    }

    @Override
    public final PolicyFactory getPolicyFactory() {
        return policyFactory;
    }
    
    @Override
    public final ServiceEnvironment getEnvironment()
    {
        return CafeParticipantFactory.getServiceEnvironment();
    }

    @Override
    public final Presentation getPresentation() {
        return getPolicy(Presentation.class);
    }

    @Override
    public final Partition getPartition() {
        return getPolicy(Partition.class);
    }

    @Override
    public final GroupData getGroupData() {
        return getPolicy(GroupData.class);
    }

    @Override
    public final EntityFactory getEntityFactory() {
        return getPolicy(EntityFactory.class);
    }

    /**
     * Files the policy under the class reported by QosPolicyBase.getPolicyClass, not under its
     * runtime class. A null policy is ignored, and a policy that is not a QosPolicyBase throws.
     */
    private void addPolicy(final QosPolicy.ForSubscriber p) {
        if (p != null) {
            if (p instanceof QosPolicyBase) {
                Class<? extends QosPolicy> policyClass = ((QosPolicyBase)p).getPolicyClass();
                try {
                    // asSubclass throws ClassCastException when the reported class is not a
                    // subscriber policy type; that exception is wrapped as an internal error.
                    @SuppressWarnings("unchecked")
                    Class<? extends QosPolicy.ForSubscriber> subscriberPolicyClass =
                        (Class<? extends QosPolicy.ForSubscriber>) policyClass.asSubclass(QosPolicy.ForSubscriber.class);
                    put(subscriberPolicyClass, p);
                }
                catch(final ClassCastException cce) {
                    throw new RuntimeException("Internal Error: unable to add policy " + p.getClass().getName(), cce);
                }
            } else {
                throw new RuntimeException("The specified policy (" + p + ") is not compatible (not implemented by Vortex Cafe).");
            }
        }
    }

    /**
     * For example, withPolicy(p), where p reports Partition.class, returns a new map whose
     * Partition is p and whose other three entries are taken from this object.
     */
    @Override
    public final SubscriberQos withPolicy(QosPolicy.ForSubscriber policy) {
        final SubscriberQosImpl result = new SubscriberQosImpl(this);

        result.addPolicy(policy);
        return result;
    }

    @Override
    public final SubscriberQos withPolicies(QosPolicy.ForSubscriber... policies) {
        final SubscriberQosImpl result = new SubscriberQosImpl(this);

        // Policies are added in order, so if two partitions are given the later one wins; null
        // elements are skipped by addPolicy.
        for (QosPolicy.ForSubscriber p : policies) {
            result.addPolicy(p);
        }
        return result;
    }

}
