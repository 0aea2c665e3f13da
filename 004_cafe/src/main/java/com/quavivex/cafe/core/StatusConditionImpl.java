/*
 * Status condition for an entity that must also be an EventsManager whose values are StatusImpl
 * objects. The trigger value is true while any of those statuses is flagged and its public class
 * is enabled. getFirstActiveStatus returns the first such status, which the listener wait sets
 * dispatch. Only six status types may be enabled. Both lookups and the enabled set are read under
 * this condition's monitor.
 */
package com.quavivex.cafe.core;

import com.quavivex.cafe.core.status.StatusImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.sub.EventsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.StatusCondition;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.core.status.PublicationMatchedStatus;
import org.omg.dds.core.status.RequestedDeadlineMissedStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.core.status.SubscriptionMatchedStatus;

public class StatusConditionImpl<ENTITY extends Entity<?, ?>> extends
AttachableConditionImpl implements StatusCondition<ENTITY> {
	private final ENTITY parent;
	/**
	 * Starts empty, so the condition never triggers until statuses are enabled.
	 */
	private Set<Class<? extends Status>> enabledStatuses = new HashSet<Class<? extends Status>>();

	/**
	 * The status classes accepted by setEnabledStatuses; any other class throws.
	 */
	private static List<Class<? extends Status>> supportedStatuses = new ArrayList<Class<? extends Status>>();
	static {
		supportedStatuses.add(DataAvailableStatus.class);
		supportedStatuses.add(SubscriptionMatchedStatus.class);
		supportedStatuses.add(PublicationMatchedStatus.class);
		supportedStatuses.add(LivelinessChangedStatus.class);
		supportedStatuses.add(OfferedDeadlineMissedStatus.class);
		supportedStatuses.add(RequestedDeadlineMissedStatus.class);
	}

	public StatusConditionImpl(final ENTITY parent) {
		super();
		this.parent = parent;
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		return (ServiceEnvironment) DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	@Override
	public synchronized Set<Class<? extends Status>> getEnabledStatuses() {
		// Returns the live set, not a copy, so changes made by the caller change the trigger
		// value.
		return enabledStatuses;
	}

	@Override
	public synchronized void setEnabledStatuses(final Collection<Class<? extends Status>> statuses) {
		// The set is cleared before the classes are checked. For example, with DataAvailableStatus
		// followed by an unsupported class, DataAvailableStatus stays enabled when the exception
		// is thrown.
		enabledStatuses.clear();
		for (final Class<? extends Status> status : statuses)
			if (supportedStatuses.contains(status))
				enabledStatuses.add(status);
			else
				throw (new UnsupportedOperationException("Unsupported status : "
						+ status.getName()));
	}

	@Override
	public synchronized void setEnabledStatuses(final Class<? extends Status>... statuses) {
		// Forwards to the collection form; the monitor is reentrant, so the nested synchronized
		// call does not block.
		setEnabledStatuses(Arrays.asList(statuses));
	}

	@Override
	public ENTITY getParent() {
		return parent;
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized boolean getTriggerValue() {
		// A status counts only if its flag is set and its public class is enabled. A flagged
		// status whose class is not enabled is ignored.
		for (final Status status : (Collection<Status>) ((EventsManager)parent).values()) {
			final StatusImpl statusImpl = (StatusImpl) status;
			if (statusImpl.getFlag() && enabledStatuses.contains(statusImpl.getPublicClass())) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public synchronized Status getFirstActiveStatus() {
		// The search follows the order of the parent's values, so when several statuses are active
		// the earliest one wins every time until it is reset.
		for (final Status status : (Collection<Status>) ((EventsManager)parent).values()) {
			final StatusImpl statusImpl = (StatusImpl) status;
			if (statusImpl.getFlag() && enabledStatuses.contains(statusImpl.getPublicClass()))
				return status;
		}
		return null;
	}

}
