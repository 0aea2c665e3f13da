/*
 * Stores a subscriber's QoS as a map from policy class to policy, with presentation, partition,
 * group data and entity factory set from static defaults on creation. The accessors read entries
 * back by class with an unchecked cast. withPolicy and withPolicies never change the receiver:
 * they copy the four policies into a new instance and add each given policy there, keyed by the
 * class the policy reports, so callers chain calls to build a configuration.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.ddsi.policy.AbstractPolicy;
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

public final class SubscriberQosImpl extends HashMap<Class<? extends QosPolicy.ForSubscriber>, QosPolicy.ForSubscriber>
    implements SubscriberQos {
    private static final long serialVersionUID = 3043610673827624499L;
    
    private static final PolicyFactory policyFactory =
        PolicyFactory.getPolicyFactory(DomainParticipantFactoryImpl.getServiceEnvironment());
    private static Presentation defaultPresentation;
    private static final Partition defaultPartition;
    private static final GroupData defaultGroupData;
    private static final EntityFactory defaultEntityFactory;
    
    static {
        // The default partition holds one name, the empty string.
        List<String> list = new ArrayList<String>();
        list.add("");
        defaultPresentation = policyFactory.Presentation();
        defaultPartition = policyFactory.Partition().withName(list);
        defaultGroupData = policyFactory.GroupData();
        defaultEntityFactory = policyFactory.EntityFactory();
    }
    
	/* ================= [Constructors] ================= */

    public SubscriberQosImpl() {
        super();
        super.put(Presentation.class, defaultPresentation);
        super.put(Partition.class, defaultPartition);
        super.put(GroupData.class, defaultGroupData);
        super.put(EntityFactory.class, defaultEntityFactory);
    }

    /**
     * Copies only the four standard policies from the source, so other entries a source map might
     * hold are not carried over.
     */
    private SubscriberQosImpl(SubscriberQos qos) {
        super();
        super.put(Presentation.class, qos.getPresentation());
        super.put(Partition.class, qos.getPartition());
        super.put(GroupData.class, qos.getGroupData());
        super.put(EntityFactory.class, qos.getEntityFactory());
    }
    
    /**
     * Unchecked cast, correct only while each entry is stored under the class of the policy it
     * holds.
     */
    private <POLICY extends QosPolicy.ForSubscriber> POLICY getPolicy(Class<POLICY> key) {
        return (POLICY) super.get(key);
    }

	/* ================= [SubscriberQos] ================= */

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
        return this.getPolicy(Presentation.class);
    }

    @Override
    public Partition getPartition() {
        return this.getPolicy(Partition.class);
    }

    @Override
    public GroupData getGroupData() {
        return this.getPolicy(GroupData.class);
    }

    @Override
    public EntityFactory getEntityFactory() {
        return this.getPolicy(EntityFactory.class);
    }

    private void addPolicy(final QosPolicy.ForSubscriber policy) {
        // Null policies are skipped, so a null in withPolicies leaves that entry unchanged.
        if (policy == null) {
            return;
        }

        // Only AbstractPolicy subclasses are accepted, because their policy class supplies the map
        // key.
        if (!(policy instanceof AbstractPolicy)) {
            throw new RuntimeException("The specified policy ("
                                       + policy
                                       + ") is not compatible (not implemented by Vortex Cafe).");
        }

        Class<?> cls = ((AbstractPolicy) policy).getPolicyClass();
        try {
            // Keying by the policy's reported class, not its runtime class, makes a new policy
            // replace the existing entry of the same kind; a class outside the subscriber policies
            // fails asSubclass and is rethrown.
            super.put(cls.asSubclass(QosPolicy.ForSubscriber.class), policy);
        } catch (ClassCastException e) {
            throw new RuntimeException("Internal Error: unable to add policy "
                                       + policy.getClass().getName(), e);
        }
    }

    @Override
    public SubscriberQos withPolicy(QosPolicy.ForSubscriber policy) {
        // Copy first so the receiver stays unchanged and can be reused as a base for other
        // variations.
        SubscriberQosImpl qos = new SubscriberQosImpl(this);

        qos.addPolicy(policy);

        return qos;
    }

    @Override
    public SubscriberQos withPolicies(QosPolicy.ForSubscriber... policies) {
        SubscriberQosImpl qos = new SubscriberQosImpl(this);

        // Policies are added in order, so when two share a policy class the later one wins.
        for (QosPolicy.ForSubscriber policy : policies) {
            qos.addPolicy(policy);
        }

        return qos;
    }
}
