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
 * Implements the policy factory by returning a new default instance of the matching policy class
 * for each policy type. Representation and TypeConsistency are the two exceptions and throw
 * instead. Each call builds its own object, so policies obtained from separate calls never share
 * state.
 */
public final class PolicyFactoryImpl extends PolicyFactory {

	@Override
	public final ServiceEnvironment getEnvironment() {
		// Delegates to the static service environment held by DDSIParticipantFactory.
		return DDSIParticipantFactory.getServiceEnvironment();
	}

	@Override
	public final Durability Durability() {
		// A new object on every call; callers then derive variants through the policy's with
		// methods.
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
		// The default is KEEP_LAST with depth 1.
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
        // Throws UnsupportedOperationException; no DataRepresentation policy can be obtained here.
        throw new UnsupportedOperationException("Net inplemented");
    }

    @Override
    public final TypeConsistencyEnforcement TypeConsistency() {
        // Throws UnsupportedOperationException in the same way for TypeConsistencyEnforcement.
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
       // Starts with an empty set of partition names.
       return new PartitionPolicy();
    }

    @Override
    public final GroupData GroupData() {
        // Starts with an empty byte array, which is written as a length of zero.
        return new GroupDataPolicy();
    }

    @Override
    public final EntityFactory EntityFactory() {
    	// Starts with automatic enabling of created entities switched on.
    	return new EntityFactoryPolicy();
    }
    
    @Override
    public final Presentation Presentation() {
    	// Starts with INSTANCE access scope and both coherent and ordered access off.
    	return new PresentationPolicy();
    }
    
    @Override
    public final TopicData TopicData() {
    	return new TopicDataPolicy();
    }

    @Override
    public final ContentFilter ContentFilter() {
    	// The filter is null until withFilter is used. This policy's readFrom and writeTo throw
    	// UnsupportedOperationException.
    	return new ContentFilterPolicy();
    }
}
