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
import com.quavivex.cafe.utils.Loggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.dds.core.Condition;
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
import org.slf4j.Logger;

/**
 * A {@link WaitSetImpl} that execute a {@link DataReaderListener} in its own
 * thread when its {@link StatusConditionImpl} is triggered
 *
 * @param <TYPE>
 */
public class DataReaderListenerWaitSet<TYPE> extends WaitSetImpl implements
		Runnable {

	private final static Logger LOG = Loggers.LOGGER_GENERAL;

	private final static AtomicInteger threadNb = new AtomicInteger();
	private Thread thread = null; // only used if listener should not be executed instantly but in its own thread

	/**
	 * Store the {@link DataReaderListener} provided to initialize the
	 * {@link DataReaderListenerWaitSet}
	 */
	public final DataReaderListener<TYPE> listener;

	/**
	 * Store the triggered {@link Status}
	 */
	Collection<Status> statuses = new ArrayList<Status>();

	/**
	 * Store the {@link StatusConditionImpl} where this
	 * {@link DataReaderListenerWaitSet} is attached to
	 */
	private StatusConditionImpl<DataReader<TYPE>> cond;

	/**
	 * Keep the initial messages that are waiting to be read before listener can be called.
	 */
	private Collection<Status> activeStatuses;

	/**
	 * Create this {@link DataReaderListenerWaitSet}
	 */
	public DataReaderListenerWaitSet(StatusConditionImpl<DataReader<TYPE>> cond,
			DataReaderListener<TYPE> listener) {
		this.cond = cond;
		// Three parent hops from the condition must reach a DomainParticipantImpl, otherwise this
		// cast throws ClassCastException.
		DomainParticipantImpl dp = (DomainParticipantImpl)cond.getParent().getParent().getParent();
		
		// Attaches before taking the snapshot, so a status raised in between reaches this wait set
		// instead of being missed.
		super.attachCondition(this.cond);
		this.activeStatuses = cond.getActiveStatuses();
		// When listeners use the transport thread, no thread is made and callbacks run in whoever
		// calls trigger().
		if (!dp.conf.LISTENERS_USE_TRANSPORT_THREAD.value){
			thread = new Thread(this, "DRListener#"+threadNb.incrementAndGet());
		}
		this.listener = listener;
	}

	/**
	 * start the listener !!! MUST BE called by the creator of the
	 * {@link DataReaderListenerWaitSet} immediately after creation
	 */
	public DataReaderListenerWaitSet<TYPE> start(){
		//My thread is the transport or listener dispatch thread
		if(thread != null){
			// Without a thread, the initial statuses are delivered synchronously in the caller of
			// start().
			thread.start();
		} else {
			runWithInitialStatuses();
		}
		return this;
	}

	@Override
	public void run() {
		// Statuses that were already active when the wait set was built are delivered before any
		// queued ones.
		runWithInitialStatuses();
		boolean done = false;
		try {
			// Ends on interrupt, either seen by Thread.interrupted() between batches or thrown
			// from the wait.
			while(!done && !Thread.interrupted()){
				Collection<Status> localStatuses;
				synchronized (this) {
					// Waits only when nothing is queued, so statuses added while callbacks ran are
					// picked up without sleeping.
					if(statuses.isEmpty()){
						interruptibleWaitForConditions();
					}
					// Swaps in a new list under the lock. Callbacks then run outside it, and
					// trigger(), which is synchronized, can keep queueing meanwhile.
					localStatuses = statuses;
					statuses = new ArrayList<Status>();
				}
				for(Status status : localStatuses) {
					runCallBack(status);
				}
			}
		} catch(InterruptedException ex){
			done = true; //easier to exit
		}		
	}
	
	private void runWithInitialStatuses() {
		for (Status status : this.activeStatuses){
			this.runCallBack(status);
		}
	}

	/*
	 * This method is called by all the StatusCondition attached to this WaitSet
	 */
	@Override
	public synchronized void trigger(Condition cond, Status status) {
		// Identity check. Only the condition passed to the constructor is served, and any other is
		// logged and dropped.
		if (cond == this.cond){
			if (thread != null){
				// queue the status for the listener thread and wake it up
				statuses.add(status);
				super.trigger(cond, status);
			} else {
				// In transport-thread mode the callback runs inside this synchronized method,
				// holding this wait set's lock.
				runCallBack(status);
			}
			
		} else {
			Loggers.LOGGER_GENERAL.error(
					"INTERNAL ERROR: DataReaderListenerWaitSet is triggered by another condition {} than the one attached {}",
					cond,
					this.cond
					);
		}
	}

	/**
	 * run appropriate callback as result of a trigger event. 
	 * This may be because (new) data are available or another status change.
	 * This be either the application thread that calls some method of the DDS API
	 * or in a separate thread if those callbacks were configured to do so.
	 * 
	 * @param status
	 */
	public void runCallBack(Status status) {
		// Null statuses, such as those from the base trigger(), are ignored. So are status types
		// not listed below.
		if (status != null){
			if (status instanceof DataAvailableStatus){
				// Unlike the other branches, the event gets a new empty status instead of a copy
				// of the triggered one.
				DataAvailableEvent<TYPE> dataAvailableEvent = 
						new DataAvailableEventImpl<TYPE>(this.cond.getParent(), new DataAvailableStatusImpl()); 
				// Reset the state of the status associated to the event
				((StatusImpl)status).reset();
				// Run the user's listener callback
				try {
					// Throwable is caught so a failing listener neither ends the listener thread
					// nor propagates into the caller of trigger().
					this.listener.onDataAvailable(dataAvailableEvent);
				} catch (Throwable t) {
					LOG.warn("Exception thrown in user's DataReaderListener: {}", t);
				}
			}
			else if (status instanceof LivelinessChangedStatus) {
				// The status is copied into the event before reset(), so the listener sees the
				// values from before the reset.
				LivelinessChangedEvent<TYPE> livelinessChangedEvent =
						new LivelinessChangedEventImpl<TYPE>(this.cond.getParent(), new LivelinessChangedStatusImpl((LivelinessChangedStatus) status));
				// Reset the state of the status associated to the event
				((StatusImpl)status).reset();
				try {
					this.listener.onLivelinessChanged(livelinessChangedEvent);
				} catch (Throwable t) {
					LOG.warn("Exception thrown in user's DataReaderListener: {}", t);
				}
			}
			else if (status instanceof SubscriptionMatchedStatus) {
				SubscriptionMatchedEvent<TYPE> matchedEvent = 
						new SubscriptionMatchedEventImpl<TYPE>(this.cond.getParent(), new SubscriptionMatchedStatusImpl((SubscriptionMatchedStatus)status));
				// Reset the state of the status associated to the event
				((StatusImpl)status).reset();
				try {
					this.listener.onSubscriptionMatched(matchedEvent);
				} catch (Throwable t) {
					LOG.warn("Exception thrown in user's DataReaderListener: {}", t);
				}
			}
			else if (status instanceof RequestedDeadlineMissedStatus) {
				RequestedDeadlineMissedEvent<TYPE> requestedDeadlineMissedEvent = 
						new RequestedDeadlineMissedEventImpl<TYPE>(this.cond.getParent(), new RequestedDeadlineMissedStatusImpl((RequestedDeadlineMissedStatus) status));
				// Reset the state of the status associated to the event
				((StatusImpl)status).reset();
				try {
					this.listener.onRequestedDeadlineMissed(requestedDeadlineMissedEvent);
				} catch (Throwable t) {
					LOG.warn("Exception thrown in user's DataReaderListener: {}", t);
				}
			}
		}
	}

	/**
	 * Only interrupts the dedicated thread. In transport-thread mode there is nothing to stop.
	 */
	public void terminate(){
		if (thread != null) {
			thread.interrupt();
		}
	}
}
