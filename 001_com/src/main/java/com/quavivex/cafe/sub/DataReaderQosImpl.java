/*
 * Holds data-reader QoS as a map from each policy interface to its policy object. The public
 * constructor fills the map with shared default policies made once by the service's PolicyFactory,
 * and the typed getters read entries back by class. withPolicy and withPolicies leave the receiver
 * unchanged: they copy its entries into a new instance, then add or replace policies keyed by each
 * policy's declared class.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.ddsi.policy.BaseQosPolicy;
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
 * Being a HashMap, values() yields the policy objects directly, which is how the reader collects
 * them into one list.
 */
public final class DataReaderQosImpl extends HashMap<Class<? extends QosPolicy.ForDataReader>, QosPolicy.ForDataReader> implements DataReaderQos {

	private static final long serialVersionUID = 2947183470934226415L;

	/**
	 * Assigned in the static block below. The policy fields after it rely on that block running
	 * first, because static initializers run in textual order, so moving them above it would make
	 * them call methods on a null factory.
	 */
	private static final PolicyFactory policyFactory;

	static {
		policyFactory = PolicyFactory.getPolicyFactory(DomainParticipantFactoryImpl.getServiceEnvironment());
	}

	/**
	 * These defaults are shared by every instance built with the public constructor; all such
	 * instances hold the same objects, not copies.
	 */
	private static final Durability durabilityPolicy = policyFactory.Durability();
	private static final Deadline deadlinePolicy = policyFactory.Deadline();
	private static final LatencyBudget latencyBudgetPolicy = policyFactory.LatencyBudget();
	private static final Liveliness livelinessPolicy = policyFactory.Liveliness();
	private static final Reliability reliabilityPolicy = policyFactory.Reliability();
	private static final DestinationOrder destinationOrderPolicy = policyFactory.DestinationOrder();
	private static final History historyPolicy = policyFactory.History();
	private static final ResourceLimits resourceLimitsPolicy = policyFactory.ResourceLimits();
	private static final UserData userDataPolicy = policyFactory.UserData();
	private static final Ownership ownershipPolicy = policyFactory.Ownership();
	private static final TimeBasedFilter timeBasedFilterPolicy = policyFactory.TimeBasedFilter();
	private static final ReaderDataLifecycle readerDataLifecyclePolicy = policyFactory.ReaderDataLifecycle();
	private static DataRepresentation representationPolicy;
	private static TypeConsistencyEnforcement typeConsistencyPolicy;
	private static final ContentFilter contentFilterPolicy = policyFactory.ContentFilter();

	/**
	 * Registers fifteen entries, one for each policy class, all pointing at the shared defaults.
	 */
	public DataReaderQosImpl() {
		put(Durability.class, durabilityPolicy);
		put(Deadline.class, deadlinePolicy);
		put(LatencyBudget.class, latencyBudgetPolicy);
		put(Liveliness.class, livelinessPolicy);
		put(Reliability.class, reliabilityPolicy);
		put(DestinationOrder.class, destinationOrderPolicy);
		put(History.class, historyPolicy);
		put(ResourceLimits.class, resourceLimitsPolicy);
		put(UserData.class, userDataPolicy);
		put(Ownership.class, ownershipPolicy);
		put(TimeBasedFilter.class, timeBasedFilterPolicy);
		put(ReaderDataLifecycle.class, readerDataLifecyclePolicy);
		put(DataRepresentation.class, representationPolicy);
		put(TypeConsistencyEnforcement.class, typeConsistencyPolicy);
		put(ContentFilter.class, contentFilterPolicy);
	}

	/**
	 * Reads through the source's getters, so the new map holds the same policy references; only
	 * the map itself is new.
	 */
	private DataReaderQosImpl(final DataReaderQos qos) {
		put(Durability.class, qos.getDurability());
		put(Deadline.class, qos.getDeadline());
		put(LatencyBudget.class, qos.getLatencyBudget());
		put(Liveliness.class, qos.getLiveliness());
		put(Reliability.class, qos.getReliability());
		put(DestinationOrder.class, qos.getDestinationOrder());
		put(History.class, qos.getHistory());
		put(ResourceLimits.class, qos.getResourceLimits());
		put(UserData.class, qos.getUserData());
		put(Ownership.class, qos.getOwnership());
		put(TimeBasedFilter.class, qos.getTimeBasedFilter());
		put(ReaderDataLifecycle.class, qos.getReaderDataLifecycle());
		put(DataRepresentation.class, qos.getRepresentation());
		put(TypeConsistencyEnforcement.class, qos.getTypeConsistency());
		put(ContentFilter.class, qos.getContentFilter());
	}

	/**
	 * Generic lookup that casts the entry to the requested policy type without a check.
	 */
	private <POLICY extends QosPolicy.ForDataReader> POLICY getPolicy(final Class<POLICY> c) {
		return (POLICY) super.get(c);
	}

	@Override
	public final PolicyFactory getPolicyFactory() {
		return policyFactory;
	}

	@Override
	public final ServiceEnvironment getEnvironment() {
		// Returns the same static environment that was used to create the policy factory.
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	@Override
	public final Durability getDurability() {
		return (Durability) super.get(Durability.class);
	}

	@Override
	public final Deadline getDeadline() {
		return (Deadline) super.get(Deadline.class);
	}

	@Override
	public final LatencyBudget getLatencyBudget() {
		return (LatencyBudget) super.get(LatencyBudget.class);
	}

	@Override
	public final Liveliness getLiveliness() {
		return (Liveliness) super.get(Liveliness.class);
	}

	@Override
	public final DestinationOrder getDestinationOrder() {
		return (DestinationOrder) super.get(DestinationOrder.class);
	}

	@Override
	public final History getHistory() {
		return (History) super.get(History.class);
	}

	@Override
	public final ResourceLimits getResourceLimits() {
		return (ResourceLimits) super.get(ResourceLimits.class);
	}

	@Override
	public final UserData getUserData() {
		return (UserData) super.get(UserData.class);
	}

	@Override
	public final Ownership getOwnership() {
		return (Ownership) super.get(Ownership.class);
	}

	@Override
	public final TimeBasedFilter getTimeBasedFilter() {
		return (TimeBasedFilter) super.get(TimeBasedFilter.class);
	}

	@Override
	public final ReaderDataLifecycle getReaderDataLifecycle() {
		return (ReaderDataLifecycle) super.get(ReaderDataLifecycle.class);
	}

	@Override
	public final DataRepresentation getRepresentation() {
		return (DataRepresentation) super.get(DataRepresentation.class);
	}

	@Override
	public final TypeConsistencyEnforcement getTypeConsistency() {
		return (TypeConsistencyEnforcement) super.get(TypeConsistencyEnforcement.class);
	}

	@Override
	public final Reliability getReliability() {
		return (Reliability) super.get(Reliability.class);
	}

	@Override
	public final ContentFilter getContentFilter() {
		return (ContentFilter) super.get(ContentFilter.class);
	}

	/**
	 * Replaces the content filter entry in place.
	 */
	private void setContentFilter(final ContentFilter contentFilter) {
		put(ContentFilter.class, contentFilter);
	}

	/**
	 * A null policy is ignored, and a policy that does not extend BaseQosPolicy is rejected. The
	 * key comes from getPolicyClass rather than the runtime class, so a new reliability policy
	 * overwrites the existing Reliability entry.
	 */
	private void addPolicy(final QosPolicy.ForDataReader policy) {
		if (policy == null) {
			return;
		}
		if (!(policy instanceof BaseQosPolicy)) {
			final String message = "The specified policy (" + policy + ") is not "
					+ "compatible (not implemented by Vortex Cafe).";
			throw new RuntimeException(message);
		}
		final BaseQosPolicy baseQosPolicy = (BaseQosPolicy) policy;
		final Class policyClass = baseQosPolicy.getPolicyClass();
		try {
			// asSubclass throws ClassCastException when the reported class is not a data-reader
			// policy, and that is reported as an internal error.
			put(policyClass.asSubclass(QosPolicy.ForDataReader.class), policy);
		} catch (final ClassCastException e) {
			final String message = "Internal Error: unable to add policy " + policy.getClass().getName();
			throw new RuntimeException(message, e);
		}
	}

	@Override
	public final DataReaderQos withPolicy(final QosPolicy.ForDataReader policy) {
		// Copies first so that the receiver is never modified.
		final DataReaderQosImpl copy = new DataReaderQosImpl(this);
		copy.addPolicy(policy);
		return copy;
	}

	@Override
	public final DataReaderQos withPolicies(final QosPolicy.ForDataReader... policies) {
		// Applies the policies in order, so a later policy of the same class wins, and null
		// elements are skipped.
		final DataReaderQosImpl copy = new DataReaderQosImpl(this);
		for (final QosPolicy.ForDataReader policy : policies) {
			copy.addPolicy(policy);
		}
		return copy;
	}

}
