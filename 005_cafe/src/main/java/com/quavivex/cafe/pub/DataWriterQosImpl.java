/*
 * Holds a DataWriter's QoS as a map from each policy interface class to its policy object, so
 * every getter is a single lookup keyed by that interface. The public constructor fills the map
 * with shared default policies, built once per class load from the service environment's policy
 * factory. withPolicy and withPolicies never change the receiver: they copy it through the private
 * copy constructor, then add the new policies to the copy under the class each policy reports for
 * itself.
 */
package com.quavivex.cafe.pub;

import com.quavivex.cafe.ddsi.policy.QosPolicyBase;
import com.quavivex.cafe.domain.CafeParticipantFactory;

import java.util.HashMap;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.DataRepresentation;
import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.DurabilityService;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.Lifespan;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.OwnershipStrength;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.QosPolicy.ForDataWriter;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.TransportPriority;
import org.omg.dds.core.policy.TypeConsistencyEnforcement;
import org.omg.dds.core.policy.UserData;
import org.omg.dds.core.policy.WriterDataLifecycle;
import org.omg.dds.pub.DataWriterQos;

/*
 * For javadoc, see {@link DataWriterQos}.
 */
public final class DataWriterQosImpl extends HashMap<Class<? extends ForDataWriter>, ForDataWriter> implements DataWriterQos{
    
    private static final long serialVersionUID = 4962721225901656501L;
    /**
     * Resolved once when the class loads, so every instance and every getPolicyFactory call return
     * this same factory, while getEnvironment looks the environment up again on each call.
     */
    private static final PolicyFactory policyFactory = PolicyFactory.getPolicyFactory(CafeParticipantFactory.getServiceEnvironment());
    /**
     * The defaults below are single shared objects; every map built by the public constructor
     * refers to these same instances rather than to fresh ones.
     */
    private static final Durability durability = policyFactory.Durability();
    private static final DurabilityService durabilityService = policyFactory.DurabilityService();
    private static final Deadline deadline = policyFactory.Deadline();
    private static final LatencyBudget latencyBudget = policyFactory.LatencyBudget();
    private static final Liveliness liveliness = policyFactory.Liveliness();
    /**
     * Reliability is the only default adjusted after creation, set to reliable; the other defaults
     * are whatever the factory returns.
     */
    private static final Reliability reliability = policyFactory.Reliability().withReliable();
    private static final DestinationOrder destinationOrder = policyFactory.DestinationOrder();
    private static final History history = policyFactory.History();
    private static final ResourceLimits resourceLimits = policyFactory.ResourceLimits();
    private static final TransportPriority transportPriority = policyFactory.TransportPriority();
    private static final Lifespan lifespan = policyFactory.Lifespan();
    private static final UserData userData = policyFactory.UserData();
    private static final Ownership ownership = policyFactory.Ownership();
    private static final OwnershipStrength ownershipStrength = policyFactory.OwnershipStrength();
    private static final WriterDataLifecycle writerDataLifecycle = policyFactory.WriterDataLifecycle();
    /**
     * These two are not final and have no initializer in this class; the public constructor stores
     * whatever they hold at the moment it runs.
     */
    private static TypeConsistencyEnforcement typeConsistency;
    private static DataRepresentation representation;
    
    /**
     * Puts all 17 policy keys, so a fresh instance has an entry under every key its getters read.
     */
    public DataWriterQosImpl() {
        super();
        this.put(Durability.class, durability);
        this.put(DurabilityService.class, durabilityService);
        this.put(Deadline.class, deadline);
        this.put(LatencyBudget.class, latencyBudget);
        this.put(Liveliness.class, liveliness);
        this.put(Reliability.class, reliability);
        this.put(DestinationOrder.class, destinationOrder);
        this.put(History.class, history);
        this.put(ResourceLimits.class, resourceLimits);
        this.put(TransportPriority.class, transportPriority);
        this.put(Lifespan.class, lifespan);
        this.put(UserData.class, userData);
        this.put(Ownership.class, ownership);
        this.put(OwnershipStrength.class, ownershipStrength);
        this.put(WriterDataLifecycle.class, writerDataLifecycle);
        this.put(DataRepresentation.class, representation);
        this.put(TypeConsistencyEnforcement.class, typeConsistency);
    }
    
    /**
     * Reads the source through its getters rather than its map, so any DataWriterQos
     * implementation can be copied; only these 17 keys are carried over, and each value is the
     * source's own policy object.
     */
    private DataWriterQosImpl(DataWriterQos src) {
        super();
        this.put(Durability.class, src.getDurability());
        this.put(DurabilityService.class, src.getDurabilityService());
        this.put(Deadline.class, src.getDeadline());
        this.put(LatencyBudget.class, src.getLatencyBudget());
        this.put(Liveliness.class, src.getLiveliness());
        this.put(Reliability.class, src.getReliability());
        this.put(DestinationOrder.class, src.getDestinationOrder());
        this.put(History.class, src.getHistory());
        this.put(ResourceLimits.class, src.getResourceLimits());
        this.put(TransportPriority.class, src.getTransportPriority());
        this.put(Lifespan.class, src.getLifespan());
        this.put(UserData.class, src.getUserData());
        this.put(Ownership.class, src.getOwnership());
        this.put(OwnershipStrength.class, src.getOwnershipStrength());
        this.put(WriterDataLifecycle.class, src.getWriterDataLifecycle());
        this.put(DataRepresentation.class, src.getRepresentation());
        this.put(TypeConsistencyEnforcement.class, src.getTypeConsistency());
    }
    
    /**
     * The unchecked cast holds because the constructors and addPolicy store every value under its
     * own interface class; a key that was never put yields null.
     */
    private <POLICY extends ForDataWriter> POLICY getPolicy(Class<POLICY> clazz) {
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
    public final Durability getDurability() {
        return this.getPolicy(Durability.class);
    }

    @Override
    public final DurabilityService getDurabilityService() {
        return this.getPolicy(DurabilityService.class);
    }

    @Override
    public final Deadline getDeadline() {
        return this.getPolicy(Deadline.class);
    }

    @Override
    public final LatencyBudget getLatencyBudget() {
        return this.getPolicy(LatencyBudget.class);
    }

    @Override
    public final Liveliness getLiveliness() {
        return this.getPolicy(Liveliness.class);
    }

    @Override
    public final Reliability getReliability() {
        return this.getPolicy(Reliability.class);
    }

    @Override
    public final DestinationOrder getDestinationOrder() {
        return this.getPolicy(DestinationOrder.class);
    }

    @Override
    public final History getHistory() {
        return this.getPolicy(History.class);
    }

    @Override
    public final ResourceLimits getResourceLimits() {
        return this.getPolicy(ResourceLimits.class);
    }

    @Override
    public final TransportPriority getTransportPriority() {
        return this.getPolicy(TransportPriority.class);
    }

    @Override
    public final Lifespan getLifespan() {
        return this.getPolicy(Lifespan.class);
    }

    @Override
    public final UserData getUserData() {
        return this.getPolicy(UserData.class);
    }

    @Override
    public final Ownership getOwnership() {
        return this.getPolicy(Ownership.class);
    }

    @Override
    public final OwnershipStrength getOwnershipStrength() {
        return this.getPolicy(OwnershipStrength.class);
    }
    
    @Override
    public final WriterDataLifecycle getWriterDataLifecycle() {
        return this.getPolicy(WriterDataLifecycle.class);
    }

    @Override
    public final DataRepresentation getRepresentation() {
        return this.getPolicy(DataRepresentation.class);
    }
    
    @Override
    public final TypeConsistencyEnforcement getTypeConsistency() {
        return this.getPolicy(TypeConsistencyEnforcement.class);
    }

    /**
     * Mutates this map, so it is only called on a fresh copy inside withPolicy or withPolicies. A
     * null policy is ignored, leaving the copy equal to the receiver. The key comes from
     * getPolicyClass rather than getClass, so an implementation class is filed under the interface
     * that the getters look up, replacing the existing entry for that interface.
     */
    private void addPolicy(QosPolicy.ForDataWriter policy) {
        if (policy != null) {
            if (policy instanceof QosPolicyBase) {
                QosPolicyBase impl = (QosPolicyBase) policy;
                Class<? extends org.omg.dds.core.policy.QosPolicy> policyClass = impl.getPolicyClass();
                try {
                    // asSubclass throws ClassCastException when the reported class is not a data
                    // writer policy; that exception is rethrown as an internal error that keeps
                    // the cause.
                    super.put(policyClass.asSubclass(ForDataWriter.class), policy);
                } catch (ClassCastException cce) {
                    throw new RuntimeException("Internal Error: unable to add policy " + policy.getClass().getName(), cce);
                }
            } else {
                // A policy not derived from QosPolicyBase cannot report its interface class, so it
                // is rejected rather than stored under an unknown key.
                throw new RuntimeException("The specified policy (" + policy + ") is not compatible (not implemented by Vortex Cafe).");
            }
        }
    }

    
    @Override
    public final DataWriterQos withPolicy(ForDataWriter policy) {
        DataWriterQosImpl qos = new DataWriterQosImpl(this);
        qos.addPolicy(policy);
        return qos;
    }

    @Override
    public final DataWriterQos withPolicies(ForDataWriter... policies) {
        // Policies are applied in argument order, so when two report the same interface class the
        // later one wins; if one is rejected, the exception propagates, the partial copy is
        // dropped, and the receiver is untouched.
        DataWriterQosImpl qos = new DataWriterQosImpl(this);
        for (QosPolicy.ForDataWriter policy : policies) {
            qos.addPolicy(policy);
        }
        return qos;
    }

}
