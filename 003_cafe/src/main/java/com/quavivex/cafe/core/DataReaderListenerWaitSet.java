/*
 * Runs a DataReaderListener from the status changes of one reader's status condition. The
 * constructor attaches the condition to this wait set, so the condition calls onConditionTriggered
 * back. It then picks a mode from dp.state.lk.value. When that value is false, a thread is
 * prepared: onConditionTriggered queues statuses and wakes it, and run drains the queue. When it
 * is true, no thread exists and each status goes to the listener at once on the calling thread. In
 * both modes start must be called to deliver statuses already flagged, and dispatchStatus turns
 * each status into the matching listener callback.
 */
package com.quavivex.cafe.core;

import java.util.ArrayList;
import java.util.Collection;

import org.omg.dds.core.Condition;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.core.status.RequestedDeadlineMissedStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.core.status.SubscriptionMatchedStatus;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.DataReaderListener;
import org.slf4j.Logger;

import com.quavivex.cafe.core.event.DataAvailableEventImpl;
import com.quavivex.cafe.core.event.LivelinessChangedEventImpl;
import com.quavivex.cafe.core.event.RequestedDeadlineMissedEventImpl;
import com.quavivex.cafe.core.event.SubscriptionMatchedEventImpl;
import com.quavivex.cafe.core.status.DataAvailableStatusImpl;
import com.quavivex.cafe.core.status.LivelinessChangedStatusImpl;
import com.quavivex.cafe.core.status.RequestedDeadlineMissedStatusImpl;
import com.quavivex.cafe.core.status.ResettableStatus;
import com.quavivex.cafe.core.status.SubscriptionMatchedStatusImpl;
import com.quavivex.cafe.domain.DomainParticipant2;
import com.quavivex.cafe.utils.CafeLogs;

public final class DataReaderListenerWaitSet<TYPE> extends WaitSetImpl
		implements Runnable {

	
	private static final Logger LOG = CafeLogs.logger; 
	private Thread thread = null;
	public final DataReaderListener<TYPE> listener;
	/**
	 * Statuses queued by onConditionTriggered for the thread; guarded by this object's lock and
	 * replaced with a fresh list each time run takes it.
	 */
	Collection<Status> pendingStatuses = new ArrayList<Status>();
	private StatusConditionImpl<DataReader<TYPE>> readCondition;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DataReaderListenerWaitSet(
			final StatusConditionImpl<DataReader<TYPE>> readCond,
			final DataReaderListener<TYPE> listener) {
		this.readCondition = readCond;
		// The condition's parent is the reader, and three getParent steps up reach the
		// participant; the cast throws ClassCastException if that object is not a
		// DomainParticipant2.
		DomainParticipant2 dp = (DomainParticipant2) (this.readCondition
				.getParent().getParent().getParent());
		super.attachCondition(this.readCondition);
		// The thread is only created here, not started; until start() is called nothing runs.
		boolean autoStart = !dp.state.lk.value.booleanValue();
		if (autoStart)
			thread = new Thread(this, "DataReaderListenerThread");
		this.listener = listener;
	}

	/**
	 * Returns this so creation and start can be chained. Without a thread, statuses flagged before
	 * start reach the listener right away on the caller's thread.
	 */
	public final DataReaderListenerWaitSet<TYPE> start() {
		if (thread != null)
			thread.start();
		else
			dispatchTriggeredStatuses();
		return this;
	}

	@Override
	public final void run() {
		// Delivers statuses flagged before the thread began, since onConditionTriggered only
		// queues changes that arrive later.
		this.dispatchTriggeredStatuses();
		try {
			// The loop ends when terminate interrupts the thread, either at this check or through
			// the InterruptedException thrown out of the wait.
			while (!Thread.interrupted()) {
				Collection<Status> pendingStatuses;

				// The queue is swapped under the lock and dispatched outside it, so listener
				// callbacks never hold the lock that onConditionTriggered needs to add more
				// statuses. The wait() inside awaitTriggeredConditions releases this same monitor
				// while blocked.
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
		for (Status s : this.readCondition.getTriggeredStatuses())
			dispatchStatus(s);
	}

	/**
	 * Called by the attached condition for each enabled status it dispatches. In thread mode the
	 * status is queued and the base class wakes the waiting thread. Otherwise the listener runs
	 * here, on the caller's thread and under this object's lock.
	 */
	@Override
	public final synchronized void onConditionTriggered(Condition c, Status value) {
		if (c == readCondition) {
			if (thread != null) {
				pendingStatuses.add(value);
				super.onConditionTriggered(c, value);
			} else
				dispatchStatus(value);
		} else
			CafeLogs.logger
					.error("INTERNAL ERROR: DataReaderListenerWaitSet is triggered by another condition {} than the one attached {}",
							c, readCondition);
	}

	/**
	 * Maps each status type to one listener callback; null and any other type are ignored. Each
	 * event is built from the status before reset() is called on it, and the status must implement
	 * ResettableStatus or the cast throws. Any Throwable from the listener is logged as a warning,
	 * so one failing callback does not end the thread's loop.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes", "incomplete-switch" })
	private void dispatchStatus(Status status) {

		if (status != null) {
			if (status instanceof DataAvailableStatus) {
				DataAvailableEventImpl evt = new DataAvailableEventImpl(
						readCondition.getParent(), new DataAvailableStatusImpl());
				((ResettableStatus) status).reset();
				try {
				listener.onDataAvailable(evt);
				} catch (Throwable e) {
					LOG.warn("Exception thrown in user's DataReaderListener: {}", e);
				}

			} else if (status instanceof LivelinessChangedStatus) {
				LivelinessChangedEventImpl evt = new LivelinessChangedEventImpl(
						readCondition.getParent(),
						new LivelinessChangedStatusImpl(
								(LivelinessChangedStatus) status));
				((ResettableStatus) status).reset();

				try {
					listener.onLivelinessChanged(evt);
				} catch (Throwable e) {
					LOG.warn("Exception thrown in user's DataReaderListener: {}", e);
				}

			} else if (status instanceof SubscriptionMatchedStatus) {
				SubscriptionMatchedEventImpl evt = new SubscriptionMatchedEventImpl(
						readCondition.getParent(),
						new SubscriptionMatchedStatusImpl(
								(SubscriptionMatchedStatus) status));
				((ResettableStatus) status).reset();
				try {
				listener.onSubscriptionMatched(evt);
				} catch (Throwable e) {
					LOG.warn("Exception thrown in user's DataReaderListener: {}", e);
				}

			} else if (status instanceof RequestedDeadlineMissedStatus) {
				RequestedDeadlineMissedEventImpl evt = new RequestedDeadlineMissedEventImpl(
						readCondition.getParent(),
						new RequestedDeadlineMissedStatusImpl(
								(RequestedDeadlineMissedStatus) status));
				((ResettableStatus) status).reset();
				try {
				listener.onRequestedDeadlineMissed(evt);
				} catch(Throwable e) {
					LOG.warn("Exception thrown in user's DataReaderListener: {}", e);
				}

			}
		}
	}

	/**
	 * Valid only when the constructor created a thread; the interrupt makes run leave its loop.
	 */
	public final void terminate() {
		this.thread.interrupt();
	}
}
