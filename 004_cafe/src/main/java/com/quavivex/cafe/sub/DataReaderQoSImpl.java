/*
 * Keeps data-reader QoS policies in a map keyed by policy class, prefilled from defaults built by
 * one shared PolicyFactory. The public constructor puts a default under each of fifteen policy
 * kinds; DataRepresentation and TypeConsistencyEnforcement are mapped to null. Each with-method
 * copies the current entries through the private copy constructor and puts the given policies into
 * that copy, so the receiver's entries are not changed by it. Only QoSPolicyImpl instances are
 * accepted, each filed under the class its getPolicyClass reports, which is the same key the typed
 * getters read.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.ddsi.policy.PolicyFactoryImpl;
import com.quavivex.cafe.ddsi.policy.QoSPolicyImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import java.util.HashMap;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.ContentFilter;
import org.omg.dds.core.policy.DataRepresentation;
import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.ReaderDataLifecycle;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.TimeBasedFilter;
import org.omg.dds.core.policy.TypeConsistencyEnforcement;
import org.omg.dds.core.policy.UserData;
import org.omg.dds.sub.DataReaderQos;

/**
 * Implementation of {@link DataReaderQos}. See {@link DataReaderQos} for
 * details.
 *
 */
public class DataReaderQoSImpl
        extends
            HashMap<Class<? extends QosPolicy.ForDataReader>, QosPolicy.ForDataReader>
        implements
            DataReaderQos {
    private static final long serialVersionUID = 2947183470934226415L;

    /**
     * Built once when the class loads, from the participant factory's service environment; every
     * default below is created from it at that time.
     */
    private static final PolicyFactory policyFactory = PolicyFactory
            .getPolicyFactory(DomainParticipantFactoryImpl
                    .getServiceEnvironment());

    // Default policies
    private static final Durability defaultDurability = policyFactory
            .Durability();
    /**
     * Each default is one static instance put into every new DataReaderQoSImpl, so a change made
     * to one of these objects would show in all of them.
     */
    private static final Deadline defaultDeadline = policyFactory.Deadline();
    private static final LatencyBudget defaultLatencyBudget = policyFactory
            .LatencyBudget();
    private static final Liveliness defaultLiveliness = policyFactory
            .Liveliness();
    private static final Reliability defaultReliability = policyFactory
            .Reliability();
    private static final DestinationOrder defaultDestinationOrder = policyFactory
            .DestinationOrder();
    private static final History defaultHistory = policyFactory.History();
    private static final ResourceLimits defaultResourceLimits = policyFactory
            .ResourceLimits();
    private static final UserData defaultUserData = policyFactory.UserData();
    private static final Ownership defaultOwnership = policyFactory.Ownership();
    private static final TimeBasedFilter defaultTimeBasedFilter = policyFactory
            .TimeBasedFilter();
    private static final ReaderDataLifecycle defaultReaderDataLifecycle = policyFactory
            .ReaderDataLifecycle();
    /**
     * These two kinds have no default; their keys are still present with null values, and get
     * returns null for them.
     */
    private static final DataRepresentation defaultDataRepresentation = null;
    private static final TypeConsistencyEnforcement defaultTypeConsistencyEnforcement = null;
    /**
     * The factory is cast to PolicyFactoryImpl to reach its ContentFilter method; if the
     * environment supplies another factory class, this class fails to initialise.
     */
    private static final ContentFilter defaultContentFilter = ((PolicyFactoryImpl) policyFactory)
            .ContentFilter();

    /**
     * Fills all fifteen keys with the shared defaults; HashMap accepts the two null values.
     */
    public DataReaderQoSImpl() {
        // Insert default policies
        this.put(Durability.class, defaultDurability);
        this.put(Deadline.class, defaultDeadline);
        this.put(LatencyBudget.class, defaultLatencyBudget);
        this.put(Liveliness.class, defaultLiveliness);
        this.put(Reliability.class, defaultReliability);
        this.put(DestinationOrder.class, defaultDestinationOrder);
        this.put(History.class, defaultHistory);
        this.put(ResourceLimits.class, defaultResourceLimits);
        this.put(UserData.class, defaultUserData);
        this.put(Ownership.class, defaultOwnership);
        this.put(TimeBasedFilter.class, defaultTimeBasedFilter);
        this.put(ReaderDataLifecycle.class, defaultReaderDataLifecycle);
        this.put(DataRepresentation.class, defaultDataRepresentation);
        this.put(TypeConsistencyEnforcement.class,
                defaultTypeConsistencyEnforcement);
        this.put(ContentFilter.class, defaultContentFilter);
    }

    /**
     * Copies only these fifteen kinds from any DataReaderQos, reading Reliability and
     * ContentFilter through get(Class). Kinds the source lacks arrive as null values, and the new
     * map shares the source's policy objects.
     */
    private DataReaderQoSImpl(DataReaderQos dataReaderQoS) {
        put(Durability.class, dataReaderQoS.getDurability());
        put(Deadline.class, dataReaderQoS.getDeadline());
        put(LatencyBudget.class, dataReaderQoS.getLatencyBudget());
        put(Liveliness.class, dataReaderQoS.getLiveliness());
        put(Reliability.class, dataReaderQoS.get(Reliability.class));
        put(DestinationOrder.class, dataReaderQoS.getDestinationOrder());
        put(History.class, dataReaderQoS.getHistory());
        put(ResourceLimits.class, dataReaderQoS.getResourceLimits());
        put(UserData.class, dataReaderQoS.getUserData());
        put(Ownership.class, dataReaderQoS.getOwnership());
        put(TimeBasedFilter.class, dataReaderQoS.getTimeBasedFilter());
        put(ReaderDataLifecycle.class, dataReaderQoS.getReaderDataLifecycle());
        put(DataRepresentation.class, dataReaderQoS.getRepresentation());
        put(TypeConsistencyEnforcement.class, dataReaderQoS.getTypeConsistency());
        put(ContentFilter.class, dataReaderQoS.get(ContentFilter.class));
    }

    /**
     * Unchecked cast; it holds only while each key maps to a policy of that key's type, which
     * withPolicyNoCopy keeps by keying on getPolicyClass.
     */
    @Override
    public <POLICY extends QosPolicy.ForDataReader> POLICY get(Class<POLICY> id) {
        return (POLICY) super.get(id);
    }

    @Override
    public PolicyFactory getPolicyFactory() {
        return policyFactory;
    }

    /**
     * Fetched from the participant factory on each call rather than stored in the instance.
     */
    @Override
    public ServiceEnvironment getEnvironment() {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    /**
     * Each typed getter reads the entry stored under its policy interface; a policy put under any
     * other key would not be seen here.
     */
    @Override
    public Durability getDurability() {
        return (Durability) super.get(Durability.class);
    }

    @Override
    public Deadline getDeadline() {
        return (Deadline) super.get(Deadline.class);
    }

    @Override
    public LatencyBudget getLatencyBudget() {
        return (LatencyBudget) super.get(LatencyBudget.class);
    }

    @Override
    public Liveliness getLiveliness() {
        return (Liveliness) super.get(Liveliness.class);
    }

    @Override
    public DestinationOrder getDestinationOrder() {
        return (DestinationOrder) super.get(DestinationOrder.class);
    }

    @Override
    public History getHistory() {
        return (History) super.get(History.class);
    }

    @Override
    public ResourceLimits getResourceLimits() {
        return (ResourceLimits) super.get(ResourceLimits.class);
    }

    @Override
    public UserData getUserData() {
        return (UserData) super.get(UserData.class);
    }

    @Override
    public Ownership getOwnership() {
        return (Ownership) super.get(Ownership.class);
    }

    @Override
    public TimeBasedFilter getTimeBasedFilter() {
        return (TimeBasedFilter) super.get(TimeBasedFilter.class);
    }

    @Override
    public ReaderDataLifecycle getReaderDataLifecycle() {
        return (ReaderDataLifecycle) super.get(ReaderDataLifecycle.class);
    }

    @Override
    public DataRepresentation getRepresentation() {
        return (DataRepresentation) super.get(DataRepresentation.class);
    }

    @Override
    public TypeConsistencyEnforcement getTypeConsistency() {
        return (TypeConsistencyEnforcement) super.get(TypeConsistencyEnforcement.class);
    }

    /**
     * Returns the same entry as get(Reliability.class).
     */
    public Reliability getReliability() {
        return (Reliability) super.get(Reliability.class);
    }

    /**
     * Returns the same entry as get(ContentFilter.class), which is the PolicyFactoryImpl default
     * unless replaced.
     */
    public ContentFilter getContentFilter() {
        return (ContentFilter) super.get(ContentFilter.class);
    }

    /* Utility methods */
    private void withPolicyNoCopy(QosPolicy.ForDataReader policy) {
        // Changes this map in place, so the with-methods call it only on fresh copies. A null
        // policy is skipped and leaves the copy's entry for that kind as it was.
        if (policy != null) {
            // Only policies created by this implementation can be stored
            if (!(policy instanceof QoSPolicyImpl)) {
                throw new RuntimeException("The specified policy (" + policy
                        + ") is not compatible (not implemented by Vortex Cafe).");
            }
            // Keyed by getPolicyClass rather than the runtime class, so the new policy replaces
            // the entry of the same kind that the getters read.
            Class<? extends QosPolicy> policyClass = ((QoSPolicyImpl) policy)
                    .getPolicyClass();
            try {
                // asSubclass throws ClassCastException when the policy class is not a
                // QosPolicy.ForDataReader subtype; that is rethrown as a RuntimeException naming
                // the policy class.
                put(policyClass.asSubclass(QosPolicy.ForDataReader.class), policy);
            } catch (ClassCastException e) {
                throw new RuntimeException(
                        "Internal Error: unable to add policy "
                                + policy.getClass().getName(), e);
            }
        }
    }

    /* Wither methods */
    @Override
    public DataReaderQos withPolicy(QosPolicy.ForDataReader policy) {
        // The copy is made first, so a new object is returned even when policy is null.
        DataReaderQoSImpl result = new DataReaderQoSImpl(this);
        result.withPolicyNoCopy(policy);
        return result;
    }

    @Override
    public DataReaderQos withPolicies(QosPolicy.ForDataReader... policy) {
        // Policies are applied in argument order to one copy, so a later policy of the same kind
        // replaces an earlier one; an empty argument list yields a plain copy.
        DataReaderQoSImpl result = new DataReaderQoSImpl(this);
        for (QosPolicy.ForDataReader onePolicy : policy) {
            result.withPolicyNoCopy(onePolicy);
        }
        return result;
    }
}
