/*
 * Creates policy objects for the DDS API, returning a new default instance on each call, so
 * callers never share one mutable policy through the factory. The service environment comes from
 * the static DDSIParticipantFactory lookup rather than from a field of this factory.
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

/**
 * PolicyFactory implementation class
 *
 */

public class PolicyFactoryImpl extends PolicyFactory {

	@Override
	public ServiceEnvironment getEnvironment() {
		// Resolved on each call, so the result tracks whatever DDSIParticipantFactory returns at
		// that time.
		return DDSIParticipantFactory.getServiceEnvironment();
	}

	@Override
	public Durability Durability() {
		return new DurabilityImpl();
	}

	@Override
	public Deadline Deadline() {
		return new DeadlineImpl();
	}

	@Override
	public LatencyBudget LatencyBudget() {
		// A new policy with a zero budget.
		return new LatencyBudgetImpl();
	}

	@Override
	public Liveliness Liveliness() {
		// A new policy with AUTOMATIC kind and an infinite lease.
		return new LivelinessImpl();
	}

	@Override
	public DestinationOrder DestinationOrder() {
		return new DestinationOrderImpl();
	}

	@Override
	public History History() {
		// A new policy with KEEP_LAST kind and depth 1.
		return new HistoryImpl();
	}

	@Override
	public ResourceLimits ResourceLimits() {
		return new ResourceLimitsImpl();
	}

	@Override
	public UserData UserData() {
		return new UserDataPolicy();
	}

	@Override
	public Ownership Ownership() {
		// A new policy with SHARED kind.
		return new OwnershipImpl();
	}

	@Override
	public TimeBasedFilter TimeBasedFilter() {
		return new TimeBasedFilterPolicy();
	}

	@Override
	public ReaderDataLifecycle ReaderDataLifecycle() {
		return new ReaderDataLifecycleImpl();
	}

	@Override
	public DataRepresentation Representation() {
		throw new UnsupportedOperationException("Net inplemented");
	}

	@Override
	public TypeConsistencyEnforcement TypeConsistency() {
		throw new UnsupportedOperationException("Net inplemented");
	}

	@Override
	public DurabilityService DurabilityService() {
		return new DurabilityServiceImpl();
	}

	@Override
	public Reliability Reliability() {
		return new ReliabilityImpl();
	}

	@Override
	public TransportPriority TransportPriority() {
		return new TransportPriorityImpl();
	}

	@Override
	public Lifespan Lifespan() {
		// A new policy with an infinite lifespan.
		return new LifeSpanImpl();
	}

	@Override
	public OwnershipStrength OwnershipStrength() {
		// A new policy with strength 0.
		return new OwnershipStrengthImpl();
	}

	@Override
	public WriterDataLifecycle WriterDataLifecycle() {
		return new WriterDataLifecycleImpl();
	}

	@Override
	public Partition Partition() {
		// A new policy with an empty set of partition names.
		return new PartitionImpl();
	}

	@Override
	public GroupData GroupData() {
		// A new policy with an empty byte value.
		return new GroupDataImpl();
	}

	@Override
	public EntityFactory EntityFactory() {
		return new EntityFactoryImpl();
	}

	public Presentation Presentation() {
		// A new policy with INSTANCE scope and both access flags false.
		return new PresentationImpl();
	}

	public TopicData TopicData() {
		return new TopicDataImpl();
	}

	public ContentFilter ContentFilter() {
		return new ContentFilterImpl();
	}

}
