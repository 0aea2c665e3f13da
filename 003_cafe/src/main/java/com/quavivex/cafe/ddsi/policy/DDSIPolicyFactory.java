/*
 * Supplies default QoS policy objects for the DDS API: each accessor constructs a new instance of
 * the matching policy class in this package, so two calls never return the same object. Callers
 * adjust a default through the policy's own with methods rather than through the factory. The
 * environment comes from DDSIParticipantFactory, the same source AbstractPolicy uses for each
 * policy it builds, so a factory and the policies it makes report one environment.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.ContentFilter;
import org.omg.dds.core.policy.DataRepresentation;
import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.DurabilityService;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.policy.GroupData;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.Lifespan;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.OwnershipStrength;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.policy.Presentation;
import org.omg.dds.core.policy.ReaderDataLifecycle;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.TimeBasedFilter;
import org.omg.dds.core.policy.TopicData;
import org.omg.dds.core.policy.TransportPriority;
import org.omg.dds.core.policy.TypeConsistencyEnforcement;
import org.omg.dds.core.policy.UserData;
import org.omg.dds.core.policy.WriterDataLifecycle;

public final class DDSIPolicyFactory extends PolicyFactory {

    @Override
    public final ServiceEnvironment getEnvironment() {
        // Looked up on every call rather than kept in a field, so it follows whatever
        // DDSIParticipantFactory returns at that moment.
        return DDSIParticipantFactory.getServiceEnvironment();
    }

    @Override
    public final Durability Durability() {
        return new DurabilityPolicy();
    }

    @Override
    public final Deadline Deadline() {
        return new DeadlinePolicy();
    }

    @Override
    public final LatencyBudget LatencyBudget() {
        return new LatencyBudgetPolicy();
    }

    @Override
    public final Liveliness Liveliness() {
        return new LivelinessPolicy();
    }

    @Override
    public final DestinationOrder DestinationOrder() {
        return new DestinationOrderPolicy();
    }

    @Override
    public final History History() {
        // The new HistoryPolicy starts as KEEP_LAST with depth 1, and by its equals matches any
        // other KEEP_LAST History of depth 1.
        return new HistoryPolicy();
    }

    @Override
    public final ResourceLimits ResourceLimits() {
        return new ResourceLimitsPolicy();
    }

    @Override
    public final UserData UserData() {
        return new UserDataPolicy();
    }

    @Override
    public final Ownership Ownership() {
        return new OwnershipPolicy();
    }

    @Override
    public final TimeBasedFilter TimeBasedFilter() {
        return new TimeBasedFilterPolicy();
    }

    @Override
    public final ReaderDataLifecycle ReaderDataLifecycle() {
        return new ReaderDataLifecyclePolicy();
    }

    @Override
    public final DataRepresentation Representation() {
        throw new UnsupportedOperationException("Net inplemented");
    }

    @Override
    public final TypeConsistencyEnforcement TypeConsistency() {
        throw new UnsupportedOperationException("Net inplemented");
    }

    @Override
    public final DurabilityService DurabilityService() {
        return new DurabilityServicePolicy();
    }

    @Override
    public final Reliability Reliability() {
        return new ReliabilityPolicy();
    }

    @Override
    public final TransportPriority TransportPriority() {
        return new TransportPriorityPolicy();
    }

    @Override
    public final Lifespan Lifespan() {
        return new LifespanPolicy();
    }

    @Override
    public final OwnershipStrength OwnershipStrength() {
        return new OwnershipStrengthPolicy();
    }

    @Override
    public final WriterDataLifecycle WriterDataLifecycle() {
        return new WriterDataLifecyclePolicy();
    }

    @Override
    public final Partition Partition() {
        // Starts with an empty name set, which writeTo sends as a count of zero with no names
        // after it.
        return new PartitionPolicy();
    }

    @Override
    public final GroupData GroupData() {
        // Starts with an empty byte array, so writeTo sends only a zero length and no data bytes.
        return new GroupDataPolicy();
    }

    @Override
    public final EntityFactory EntityFactory() {
        // Starts with auto-enable of created entities set to true.
        return new EntityFactoryPolicy();
    }

    @Override
    public final Presentation Presentation() {
        // Starts with INSTANCE access scope and both coherent and ordered access turned off.
        return new PresentationPolicy();
    }

    @Override
    public final TopicData TopicData() {
        return new TopicDataPolicy();
    }

    @Override
    public final ContentFilter ContentFilter() {
        // Starts with a null filter; withFilter on it returns a copy holding one.
        return new ContentFilterPolicy();
    }
}
