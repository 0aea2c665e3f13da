/*
 * Marks which status types of a DDS entity are enabled and forwards the matching statuses to
 * attached wait sets. The parent entity must also be an EventsManager: its values() supply the
 * StatusImpl objects, each with a flag and a public class. The query methods return the statuses
 * that are both flagged and enabled. trigger(Status) passes an enabled status to every WaitSetImpl
 * held in the list inherited from AttachableConditionImpl. The enabled set starts empty, so
 * nothing is reported or forwarded until setEnabledStatuses is called.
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

	/**
	 * This attribute stores the parent {@link Entity} where this
	 * {@link StatusCondition} is attached to.
	 */
	private final ENTITY parent;

	/**
	 * Stores the statuses which are enabled for this condition. Initially, no
	 * Status has to be enabled.
	 */
	private Set<Class<? extends Status>> enabledStatuses = new HashSet<Class<? extends Status>>();

	/**
	 * Lists the Statuses that are supported by this implementation
	 */
	private static List<Class<? extends Status>> supportedStatuses = 
			new ArrayList<Class<? extends Status>>();
	
	static {
		// Six status types are supported. Enabling any other status type throws in
		// setEnabledStatuses.
		supportedStatuses.add(DataAvailableStatus.class);
		supportedStatuses.add(SubscriptionMatchedStatus.class);
		supportedStatuses.add(PublicationMatchedStatus.class);
		supportedStatuses.add(LivelinessChangedStatus.class);
		supportedStatuses.add(OfferedDeadlineMissedStatus.class);
		supportedStatuses.add(RequestedDeadlineMissedStatus.class);

	}

	public StatusConditionImpl(ENTITY parent){
		this.parent = parent;
	}

	/**
	 * Every admin class can access the ServiceEnvironment from the factory.
	 */
	@Override
	public ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	/**
	 * Returns the live internal set rather than a copy, so changes made by a caller alter which
	 * statuses are enabled.
	 */
	@Override
	public synchronized Set<Class<? extends Status>> getEnabledStatuses() {
		return this.enabledStatuses;
	}

	@Override
	public synchronized void setEnabledStatuses(Collection<Class<? extends Status>> statuses) {
		// The old selection is cleared before validating. If [DataAvailableStatus, X] is passed
		// and X is unsupported, DataAvailableStatus stays enabled and then the exception is
		// thrown.
		this.enabledStatuses.clear();

		for (Class<? extends Status> status : statuses) {
			if (supportedStatuses.contains(status)) {
				this.enabledStatuses.add(status);
			} else {
				throw new UnsupportedOperationException("Unsupported status : "+status.getName());
			}
		}
	}

	/**
	 * Varargs form that wraps the arguments with Arrays.asList and applies the same validation.
	 */
	public synchronized void setEnabledStatuses(
			@SuppressWarnings("unchecked") Class<? extends Status>... statuses) {
		this.setEnabledStatuses(Arrays.asList(statuses));
	}

	@Override
	public ENTITY getParent() {
		return this.parent;
	}

	/**
	 * Check if a status is active. It does not consume the event
	 */
	@Override
	public synchronized boolean getTriggerValue() {
		// This cast throws ClassCastException if the parent entity is not an EventsManager.
		Collection<Status> statuses = (Collection<Status>) ((EventsManager)this.parent).values();

		for (Status status : statuses) {
			final StatusImpl statusImpl = (StatusImpl) status;
			// A status counts only if its flag is set and its public class is enabled. A flagged
			// status of a disabled class is ignored.
			if (statusImpl.getFlag() && enabledStatuses.contains(statusImpl.getPublicClass())) {
				return true;
			}
		}

		return false;
	}
	
	
	/**
	 * Collects all enabled flagged statuses into a new list. The listener wait sets replay these
	 * statuses when they start.
	 */
	public synchronized Collection<Status> getActiveStatuses() {
		Collection<Status> res = new ArrayList<Status>();
		
		Collection<Status> statuses = (Collection<Status>) ((EventsManager)this.parent).values();

		for (Status status : statuses) {
			final StatusImpl statusImpl = (StatusImpl) status;
			if (statusImpl.getFlag() && enabledStatuses.contains(statusImpl.getPublicClass())) {
				res.add(status);
			}
		}
		return res;		
	}

	/**
	 * Returns the first match in the order values() iterates, or null when no enabled status is
	 * flagged.
	 */
	public synchronized Status getFirstActiveStatus(){
		Collection<Status> statuses = (Collection<Status>) ((EventsManager)this.parent).values();

		for (Status status : statuses) {
			final StatusImpl statusImpl = (StatusImpl) status;
			if (statusImpl.getFlag() && enabledStatuses.contains(statusImpl.getPublicClass())) {
				return status;
			}
		}
		return null;
	}

	/**
	 * Transmit the status to each attached {@link WaitSetImpl}
	 */
	public void trigger(Status status){
		StatusImpl statusImpl = (StatusImpl)status;
		// Filters on the status's public class. For example, with only DataAvailableStatus
		// enabled, a SubscriptionMatchedStatus is dropped and no wait set is notified.
		if (this.enabledStatuses.contains(statusImpl.getPublicClass())){
			// Each attached wait set receives this condition together with the status, which lets
			// the listener wait sets check that it is their own condition.
			for (WaitSetImpl waitSet : this.waitSets){
				waitSet.trigger(this, status);
			}
		}
	}

}
