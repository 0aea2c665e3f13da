/*
 * Holds a publisher's QoS as a map from each policy interface class to its policy object, with the
 * same copy-on-change design as the data writer QoS. The public constructor installs four shared
 * defaults. withPolicy and withPolicies copy the receiver before adding policies, each keyed by
 * the class that policy reports for itself. PublisherImpl reads the entity factory policy from
 * here to decide on auto-enabling.
 */
package com.quavivex.cafe.pub;

import com.quavivex.cafe.ddsi.policy.QosPolicyBase;
import com.quavivex.cafe.domain.CafeParticipantFactory;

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
import org.omg.dds.core.policy.QosPolicy.ForPublisher;
import org.omg.dds.pub.PublisherQos;

/*
 * For javadoc, see {@link PublisherQos}.
 */
public final class PublisherQosImpl extends HashMap<Class<? extends QosPolicy.ForPublisher>, QosPolicy.ForPublisher> implements PublisherQos{
    
    private static final long serialVersionUID = -8983851975269391128L;
    private static final PolicyFactory policyFactory = PolicyFactory.getPolicyFactory(CafeParticipantFactory.getServiceEnvironment());
    private static final Presentation presentation = policyFactory.Presentation();
    private static final Partition partition;
    private static final GroupData groupData;
    private static final EntityFactory entityFactory;
    
    static {
        // Runs once per class load. The partition default needs a one-element name list filled
        // before withName, so it cannot be a single initializer expression like presentation. All
        // instances share these objects.
        List<String> partitionList = new ArrayList<String>();
        partitionList.add("");
        partition = policyFactory.Partition().withName(partitionList);
        groupData = policyFactory.GroupData();
        entityFactory = policyFactory.EntityFactory();
    }
    
    /**
     * Puts all four keys, so a fresh instance has an entry under every key its getters read.
     */
    public PublisherQosImpl() {
        super();
        this.put(Presentation.class, presentation);
        this.put(Partition.class, partition);
        this.put(GroupData.class, groupData);
        this.put(EntityFactory.class, entityFactory);
    }
    
    /**
     * Copies through the source's getters, carrying over only these four keys and the source's own
     * policy objects.
     */
    private PublisherQosImpl(PublisherQos src) {
        super();
        this.put(Presentation.class, src.getPresentation());
        this.put(Partition.class, src.getPartition());
        this.put(GroupData.class, src.getGroupData());
        this.put(EntityFactory.class, src.getEntityFactory());
    }
    
    /**
     * The unchecked cast holds because every value is stored under its own interface class; a
     * missing key yields null.
     */
    private <POLICY extends ForPublisher> POLICY getPolicy(Class<POLICY> clazz) {
        return (POLICY) super.get(clazz);
    }
    
    @Override
    public final PolicyFactory getPolicyFactory() {
        return policyFactory;
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        return CafeParticipantFactory.getServiceEnvironment();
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
    public final GroupData getGroupData() {
        return this.getPolicy(GroupData.class);
    }

    @Override
    public final EntityFactory getEntityFactory() {
        return this.getPolicy(EntityFactory.class);
    }
    
    /**
     * Same rules as the writer QoS: a null policy is ignored, the key comes from getPolicyClass, a
     * ClassCastException is wrapped as an internal error, and a policy not derived from
     * QosPolicyBase is rejected.
     */
    private void addPolicy(QosPolicy.ForPublisher policy) {
        if (policy != null) {
            if (policy instanceof QosPolicyBase) {
                QosPolicyBase impl = (QosPolicyBase) policy;
                Class<? extends org.omg.dds.core.policy.QosPolicy> policyClass = impl.getPolicyClass();
                try {
                    super.put(policyClass.asSubclass(ForPublisher.class), policy);
                } catch (ClassCastException cce) {
                    throw new RuntimeException("Internal Error: unable to add policy " + policy.getClass().getName(), cce);
                }
            } else {
                throw new RuntimeException("The specified policy (" + policy + ") is not compatible (not implemented by Vortex Cafe).");
            }
        }
    }

    @Override
    public final PublisherQos withPolicy(ForPublisher policy) {
        PublisherQosImpl qos = new PublisherQosImpl(this);
        qos.addPolicy(policy);
        return qos;
    }

    @Override
    public final PublisherQos withPolicies(ForPublisher... policies) {
        PublisherQosImpl qos = new PublisherQosImpl(this);
        for (QosPolicy.ForPublisher policy : policies) {
            qos.addPolicy(policy);
        }
        return qos;
    }

}
