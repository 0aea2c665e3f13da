/*
 * Implements a status condition over one entity. The entity, cast to StatusMap, holds
 * ResettableStatus values, and the condition counts as triggered when any of them has its flag set
 * and its type is in the enabled set. getTriggerValue and getTriggeredStatuses poll the current
 * flags. dispatchStatus pushes a single status to every attached wait set if its type is enabled.
 */
package com.quavivex.cafe.core;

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

import com.quavivex.cafe.core.status.ResettableStatus;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.sub.StatusMap;

public final class StatusConditionImpl<ENTITY extends Entity<?, ?>> extends AbstractCondition implements
		StatusCondition<ENTITY> {
	private final ENTITY parentEntity;
	private Set<Class<? extends Status>> enabledStatuses;

	/**
	 * The six status types that setEnabledStatuses accepts; any other class makes it throw.
	 */
	private static List<Class<? extends Status>> supportedStatuses;
	static {
		supportedStatuses = new ArrayList<Class<? extends Status>>();
		supportedStatuses.add(DataAvailableStatus.class);
		supportedStatuses.add(SubscriptionMatchedStatus.class);
		supportedStatuses.add(PublicationMatchedStatus.class);
		supportedStatuses.add(LivelinessChangedStatus.class);
		supportedStatuses.add(OfferedDeadlineMissedStatus.class);
		supportedStatuses.add(RequestedDeadlineMissedStatus.class);
	}

	public StatusConditionImpl(ENTITY parentEntity) {
		enabledStatuses = new HashSet<Class<? extends Status>>();
		this.parentEntity = parentEntity;
	}

	@Override
	public final ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	/**
	 * Returns the set held by this condition itself, not a copy.
	 */
	@Override
	public final synchronized Set<Class<? extends Status>> getEnabledStatuses() {
		return enabledStatuses;
	}

	@Override
	public final synchronized void setEnabledStatuses(
			final Collection<Class<? extends Status>> statuses) {
		// The set is cleared before checking, so an unsupported class throws after the earlier
		// ones were added. Example: passing DataAvailable, then an unsupported type, then
		// LivelinessChanged leaves only DataAvailable enabled when the exception is thrown.
		enabledStatuses.clear();
		for (Class<? extends Status> clazz : statuses) {
			if (supportedStatuses.contains(clazz))
				enabledStatuses.add(clazz);
			else
				throw new UnsupportedOperationException("Unsupported status : "
						+ clazz.getName());
		}
	}

	@SafeVarargs
	@Override
	public final synchronized void setEnabledStatuses(
			Class<? extends Status>... statuses) {
		setEnabledStatuses(Arrays.asList(statuses));
	}

	@Override
	public final ENTITY getParent() {
		return parentEntity;
	}

	@Override
	public final synchronized boolean getTriggerValue() {
		// The parent must implement StatusMap and each of its values ResettableStatus, or these
		// casts throw.
		for (Status s : ((StatusMap) parentEntity).values()) {
			ResettableStatus status = (ResettableStatus) s;
			if (status.getFlag()
					&& enabledStatuses.contains(status.getStatusType()))
				return true;
		}
		return false;
	}

	/**
	 * Uses the same test as getTriggerValue but collects every matching status; an empty list
	 * means nothing enabled is flagged.
	 */
	public final synchronized Collection<Status> getTriggeredStatuses() {
		Collection<Status> result = new ArrayList<Status>();
		for (Status s : ((StatusMap) parentEntity).values()) {
			ResettableStatus status = (ResettableStatus) s;
			if (status.getFlag()
					&& enabledStatuses.contains(status.getStatusType()))
				result.add(s);
		}
		return result;
	}

	private synchronized Status findTriggeredStatus() {
		for (Status s : ((StatusMap) parentEntity).values()) {
			ResettableStatus status = (ResettableStatus) s;
			if (status.getFlag()
					&& enabledStatuses.contains(status.getStatusType()))
				return s;
		}
		return null;
	}

	/**
	 * Statuses of types that are not enabled are dropped here, so attached wait sets only hear
	 * about enabled ones.
	 */
	public final void dispatchStatus(Status status) {
		ResettableStatus resettable = (ResettableStatus) status;
		if (this.enabledStatuses.contains(resettable.getStatusType())) {
			for (WaitSetImpl ws : this.waitSets) {
				ws.onConditionTriggered(this, status);
			}
		}
	}
}
