package com.quavivex.cafe.core;

import com.quavivex.cafe.core.event.OfferedDeadlineMissedEventImpl;
import com.quavivex.cafe.core.event.PublicationMatchedEventImpl;
import com.quavivex.cafe.core.status.OfferedDeadlineMissedStatusImpl;
import com.quavivex.cafe.core.status.PublicationMatchedStatusImpl;
import com.quavivex.cafe.core.status.StatusImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.utils.Loggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.dds.core.Condition;
import org.omg.dds.core.event.OfferedDeadlineMissedEvent;
import org.omg.dds.core.event.PublicationMatchedEvent;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.core.status.PublicationMatchedStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.pub.DataWriter;
import org.omg.dds.pub.DataWriterListener;
import org.slf4j.Logger;

/**
 * A {@link WaitSetImpl} that execute a {@link DataWriterListener} in its own
 * thread when its {@link StatusConditionImpl} is triggered
 *
 * @param <TYPE>
 */
public class DataWriterListenerWaitSet<TYPE> extends WaitSetImpl implements Runnable {

	private final static Logger LOG = Loggers.LOGGER_GENERAL;

	private final static AtomicInteger threadNb = new AtomicInteger();
	private Thread thread = null; // only used if listener should not be executed instantly but in its own thread
	/**
	 * Store the {@link DataWriterListener} provided to initialize the
	 * {@link DataWriterListenerWaitSet}
	 */
	public DataWriterListener<TYPE> listener;

	/**
	 * Store the possible triggered {@link Status}
	 */
	Collection<Status> statuses = new ArrayList<Status>();

	/**
	 * Store the {@link StatusConditionImpl} where this
	 * {@link DataWriterListenerWaitSet} is attached to
	 */
	private StatusConditionImpl<DataWriter<TYPE>> cond;

	/**
	 * Keep the initial messages that are waiting to be read before listener can be called.
	 */
	private Collection<Status> activeStatuses;

	/**
	 * Create this {@link DataWriterListenerWaitSet}
	 */
	public DataWriterListenerWaitSet(StatusConditionImpl<DataWriter<TYPE>> cond,
			DataWriterListener<TYPE> listener){
		this.cond = cond;
		// Three parent hops must reach a DomainParticipantImpl, otherwise this cast throws
		// ClassCastException.
		DomainParticipantImpl dp = (DomainParticipantImpl)cond.getParent().getParent().getParent();

		// Attaches before snapshotting active statuses, so a status raised in between is not
		// missed.
		super.attachCondition(this.cond);
		this.activeStatuses = cond.getActiveStatuses();
		// With the transport-thread option set, callbacks run synchronously in the caller of
		// trigger() and no thread is created.
		if (!dp.conf.LISTENERS_USE_TRANSPORT_THREAD.value){
			thread = new Thread(this, "DWListener#"+threadNb.incrementAndGet());
		}
		this.listener = listener;
	}

	/**
	 * start the listener !!! MUST BE called by the creator of the
	 * {@link DataWriterListenerWaitSet} immediately after creation
	 */
	public DataWriterListenerWaitSet<TYPE> start(){
		//My thread is the transport or listener dispatch thread
		if(thread != null){
			thread.start();
		} else {
			runWithInitialStatuses();
		}
		return this;
	}

	@Override
	public void run() {
		// Already-active statuses are delivered first, before the loop waits for new triggers.
		runWithInitialStatuses();
		boolean done = false;
		try {
			while(!done && !Thread.interrupted()){
				Collection<Status> localStatuses;
				synchronized (this) {
					// Waits only when the queue is empty, so statuses queued during callbacks are
					// not slept on.
					if(statuses.isEmpty()){
						interruptibleWaitForConditions();
					}
					// The queue is swapped under the lock so callbacks run unlocked while
					// trigger() keeps adding.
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
		// Only the condition from the constructor is accepted, and others are logged and dropped.
		if (cond == this.cond){
			if (thread != null){
				// queue the status for the listener thread and wake it up
				statuses.add(status);
				super.trigger(cond, status);
			} else {
				runCallBack(status);
			}

		} else {
			Loggers.LOGGER_GENERAL.error(
					"INTERNAL ERROR: DataWriterListenerWaitSet is triggered by another condition {} than the one attached {}",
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
		// Only publication-matched and offered-deadline-missed statuses reach the listener. Null
		// and other types are ignored.
		if (status != null){
			// Reset the state of the status associated to the event
			if (status instanceof PublicationMatchedStatus){
				// The event copies the status before reset(), so the listener sees the values from
				// before the reset.
				PublicationMatchedEvent<TYPE> publicationMatchedEvent = 
						new PublicationMatchedEventImpl<TYPE>(this.cond.getParent(), new PublicationMatchedStatusImpl((PublicationMatchedStatus)status)); 
				((StatusImpl)status).reset();
				// Run the user's listener callback
				try {
					// Throwable is caught so a listener failure cannot end the listener thread or
					// escape into trigger().
					this.listener.onPublicationMatched(publicationMatchedEvent);
				} catch (Throwable t) {
					LOG.warn("Exception thrown in user's DataWriterListener: {}", t);
				}
			} else if (status instanceof OfferedDeadlineMissedStatus){
				OfferedDeadlineMissedEvent<TYPE> offeredDeadlineMissedEvent = 
						new OfferedDeadlineMissedEventImpl<TYPE>(this.cond.getParent(), new OfferedDeadlineMissedStatusImpl((OfferedDeadlineMissedStatus)status));
				((StatusImpl)status).reset();
				// Run the user's listener callback
				try {
					this.listener.onOfferedDeadlineMissed(offeredDeadlineMissedEvent);
				} catch (Throwable t) {
					LOG.warn("Exception thrown in user's DataWriterListener: {}", t);
				} 
			} 
		}
	}

	public synchronized void terminate(){
		if (thread != null) {
			thread.interrupt();
		}
	}

}
