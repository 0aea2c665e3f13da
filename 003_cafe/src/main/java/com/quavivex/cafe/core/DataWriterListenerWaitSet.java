/*
 * Runs a DataWriterListener from the status changes of one writer's status condition, using the
 * same two modes as the reader variant. The constructor attaches the condition to this wait set.
 * When dp.state.lk.value is false, it prepares a thread that drains statuses queued by
 * onConditionTriggered; otherwise statuses go straight to the listener on the calling thread.
 * start must be called in either mode to deliver statuses flagged before it. Only
 * publication-matched and offered-deadline-missed statuses produce callbacks.
 */
package com.quavivex.cafe.core;

import java.util.ArrayList;
import java.util.Collection;

import org.omg.dds.core.Condition;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.core.status.PublicationMatchedStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.pub.DataWriter;
import org.omg.dds.pub.DataWriterListener;
import org.slf4j.Logger;

import com.quavivex.cafe.core.event.OfferedDeadlineMissedEventImpl;
import com.quavivex.cafe.core.event.PublicationMatchedEventImpl;
import com.quavivex.cafe.core.status.OfferedDeadlineMissedStatusImpl;
import com.quavivex.cafe.core.status.PublicationMatchedStatusImpl;
import com.quavivex.cafe.core.status.ResettableStatus;
import com.quavivex.cafe.domain.DomainParticipant2;
import com.quavivex.cafe.utils.CafeLogs;

public final class DataWriterListenerWaitSet<TYPE> extends WaitSetImpl
		implements Runnable {

	private static final Logger LOG = CafeLogs.logger; 

	private Thread thread = null;
	private DataWriterListener<TYPE> listener;

	Collection<Status> pendingStatuses = new ArrayList<Status>();
	private StatusConditionImpl<DataWriter<TYPE>> writeCondition;

	@SuppressWarnings("rawtypes")
	public DataWriterListenerWaitSet(
			final StatusConditionImpl<DataWriter<TYPE>> writeCond,
			final DataWriterListener<TYPE> listener) {
		this.writeCondition = writeCond;
		// Three getParent steps go from the condition through the writer to the participant whose
		// state decides the mode.
		DomainParticipant2 dp = (DomainParticipant2) (this.writeCondition
				.getParent().getParent().getParent());
		super.attachCondition(this.writeCondition);
		boolean autoStart = !dp.state.lk.value.booleanValue();

		if (autoStart)
			this.thread = new Thread(this, "DataWriterListenerThread");
		this.listener = listener;
	}

	/**
	 * Unlike the reader variant, returns nothing. Without a thread, already flagged statuses are
	 * dispatched here on the caller's thread.
	 */
	public final void start() {
		if (this.thread != null)
			this.thread.start();
		else
			dispatchTriggeredStatuses();
	}

	@Override
	public final void run() {
		// Catches up on statuses flagged before the thread started, since only later changes are
		// queued.
		this.dispatchTriggeredStatuses();

		try {
			while (!Thread.interrupted()) {

				Collection<Status> pendingStatuses;

				// Takes the queue under the lock and dispatches outside it, so
				// onConditionTriggered can keep queueing while the listener runs.
				synchronized (this) {
					// If no pending statuses in queue, we wait for the next
					// event
					if (this.pendingStatuses.isEmpty())
						this.awaitTriggeredConditions();
					pendingStatuses = this.pendingStatuses;
					this.pendingStatuses = new ArrayList<Status>();
				}
				for (Status s : pendingStatuses)
					dispatchStatus(s);
			}
		} catch (InterruptedException e) {
		}

	}

	private void dispatchTriggeredStatuses() {
		for (Status s : this.writeCondition.getTriggeredStatuses())
			dispatchStatus(s);
	}

	/**
	 * In thread mode queues the status and wakes the waiting thread through the base class.
	 * Otherwise it calls the listener here while holding this object's lock. Statuses from any
	 * other condition are only logged.
	 */
	@Override
	public final synchronized void onConditionTriggered(Condition c, Status value) {
		if (c == writeCondition) {
			if (thread != null) {
				pendingStatuses.add(value);
				super.onConditionTriggered(c, value);
			} else
				dispatchStatus(value);
		} else
			CafeLogs.logger
					.error("INTERNAL ERROR: DataWriterListenerWaitSet is triggered by another condition {} than the one attached {}",
							c, writeCondition);
	}

	/**
	 * The event is built from the status before its reset, and the status must implement
	 * ResettableStatus. Throwables from the listener are logged so the thread's loop survives, and
	 * null or other status types are skipped.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void dispatchStatus(Status status) {
		if (status != null) {
			if (status instanceof PublicationMatchedStatus) {
				PublicationMatchedEventImpl evt = new PublicationMatchedEventImpl(
						writeCondition.getParent(),
						new PublicationMatchedStatusImpl(
								(PublicationMatchedStatus) status));

				((ResettableStatus) status).reset();
				try {
				listener.onPublicationMatched(evt);
				} catch (Throwable e) {
					LOG.warn("Exception thrown in user's DataWriterListener: {}", e);
				}
			} else if (status instanceof OfferedDeadlineMissedStatus) {
				OfferedDeadlineMissedEventImpl evt = new OfferedDeadlineMissedEventImpl(
						writeCondition.getParent(),
						new OfferedDeadlineMissedStatusImpl(
								(OfferedDeadlineMissedStatus) status));
				((ResettableStatus) status).reset();
				try {
				listener.onOfferedDeadlineMissed(evt);
				} catch (Throwable e) {
					LOG.warn("Exception thrown in user's DataWriterListener: {}", e);
				}
			}
		}
	}

	/**
	 * Interrupting ends the run loop. Without an own thread there is nothing to stop.
	 */
	public final synchronized void terminate() {
		if (this.thread != null)
			this.thread.interrupt();
	}
}
