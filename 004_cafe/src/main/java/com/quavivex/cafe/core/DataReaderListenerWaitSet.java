/*
 * Turns the active statuses of one data reader's status condition into calls on a reader listener.
 * The constructor reads a flag from the domain participant, which is reached three parent steps up
 * from the condition. When the flag is false, the object gets its own thread: start runs the loop
 * in run, which waits on this wait set and dispatches once per wake, and terminate interrupts it.
 * When the flag is true, there is no thread, and trigger dispatches at once on whichever thread
 * triggered the condition. Each dispatch handles one status and resets it.
 */
package com.quavivex.cafe.core;

import com.quavivex.cafe.core.event.DataAvailableEventImpl;
import com.quavivex.cafe.core.event.LivelinessChangedEventImpl;
import com.quavivex.cafe.core.event.RequestedDeadlineMissedEventImpl;
import com.quavivex.cafe.core.event.SubscriptionMatchedEventImpl;
import com.quavivex.cafe.core.status.DataAvailableStatusImpl;
import com.quavivex.cafe.core.status.LivelinessChangedStatusImpl;
import com.quavivex.cafe.core.status.RequestedDeadlineMissedStatusImpl;
import com.quavivex.cafe.core.status.StatusImpl;
import com.quavivex.cafe.core.status.SubscriptionMatchedStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;

import org.omg.dds.core.event.DataAvailableEvent;
import org.omg.dds.core.event.LivelinessChangedEvent;
import org.omg.dds.core.event.RequestedDeadlineMissedEvent;
import org.omg.dds.core.event.SubscriptionMatchedEvent;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.core.status.RequestedDeadlineMissedStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.core.status.SubscriptionMatchedStatus;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.DataReaderListener;

public class DataReaderListenerWaitSet<TYPE> extends WaitSetImpl implements Runnable {
	private Thread thread = null;
	public final DataReaderListener<TYPE> listener;
	/**
	 * The condition whose flagged, enabled statuses are dispatched. It is attached to this wait
	 * set in the constructor.
	 */
	private StatusConditionImpl<DataReader<TYPE>> cond;

	public DataReaderListenerWaitSet(final StatusConditionImpl<DataReader<TYPE>> cond,
			final DataReaderListener<TYPE> listener) {
		this.cond = cond;

		// The parent chain must end in a DomainParticipantImpl, or this cast throws
		// ClassCastException.
		final DomainParticipantImpl dp = (DomainParticipantImpl) cond.getParent().getParent().getParent();
		// Registers this wait set with the condition, so the condition's trigger reaches the
		// trigger override below.
		super.attachCondition(cond);
		// When the flag is true, the thread stays null and every later thread check picks the
		// direct-callback path.
		if (!dp.conf.LISTENERS_USE_TRANSPORT_THREAD.value.booleanValue())
			thread = new Thread(this, "DataReaderListenerThread");
		this.listener = listener;
	}

	/**
	 * Returns this so that construction and start can be chained. It does nothing when there is no
	 * thread.
	 */
	public DataReaderListenerWaitSet<TYPE> start() {
		if (thread != null)
			thread.start();
		return this;
	}

	@Override
	public void run() {
		boolean done = false;

		try {
			// Each pass blocks until a status is active and then handles one of them. An interrupt
			// during the wait throws and ends the loop. An interrupt that arrives during a
			// callback is caught by the interrupted check on the next pass.
			while (!done && !Thread.interrupted()) {
				interruptibleWaitForConditions();

				runCallBack();
			}
		} catch (final InterruptedException e) {
			done = true;
		}
	}

	@Override
	public synchronized void trigger() {
		if (thread != null)
			super.trigger();
		else
			runCallBack();
	}

	@SuppressWarnings("unchecked")
	public void runCallBack() {
		// Only the first flagged and enabled status is handled per call. If two are active, the
		// second stays flagged; the threaded loop gets it on the next pass, because the wait
		// returns at once while it is still flagged.
		final Status status = cond.getFirstActiveStatus();

		if (status != null) {
			if (status instanceof DataAvailableStatus) {
				// Data-available passes a freshly built status instead of a copy of the live one.
				final DataAvailableEvent<TYPE> event = new DataAvailableEventImpl<TYPE>(cond.getParent(),
						new DataAvailableStatusImpl());
				((StatusImpl)status).reset();
				listener.onDataAvailable(event);
			} else if (status instanceof LivelinessChangedStatus) {
				// The live status is copied into the event before reset is called, so the listener
				// gets the values as they were when dispatched.
				final LivelinessChangedEvent<TYPE> event = new LivelinessChangedEventImpl<TYPE>(cond.getParent(),
						new LivelinessChangedStatusImpl((LivelinessChangedStatus) status));
				((StatusImpl)status).reset();
				listener.onLivelinessChanged(event);
			} else if (status instanceof SubscriptionMatchedStatus) {
				final SubscriptionMatchedEvent<TYPE> event = new SubscriptionMatchedEventImpl<TYPE>(cond.getParent(),
						new SubscriptionMatchedStatusImpl((SubscriptionMatchedStatus) status));
				((StatusImpl)status).reset();
				listener.onSubscriptionMatched(event);
			} else if (status instanceof RequestedDeadlineMissedStatus) {
				final RequestedDeadlineMissedEvent<TYPE> event = new RequestedDeadlineMissedEventImpl<TYPE>(
						cond.getParent(),
						new RequestedDeadlineMissedStatusImpl(
								(RequestedDeadlineMissedStatus) status));
				((StatusImpl)status).reset();
				listener.onRequestedDeadlineMissed(event);
			}
		}
	}

	/**
	 * Interrupting makes the wait in run throw InterruptedException, which ends the loop.
	 */
	public void terminate() {
		// no own thread when listeners run on the transport thread
		if (thread != null)
			thread.interrupt();
	}
}
