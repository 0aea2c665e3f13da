/*
 * Dispatches a data writer's publication-matched and offered-deadline-missed statuses to a writer
 * listener. It follows the same threaded or direct scheme as the reader-side wait set, based on
 * the same participant flag. Its thread loop runs until the terminate flag is set. It uses the
 * wait that returns on interrupt instead of throwing, so terminate both sets the flag and
 * interrupts the thread.
 */
package com.quavivex.cafe.core;

import com.quavivex.cafe.core.event.OfferedDeadlineMissedEventImpl;
import com.quavivex.cafe.core.event.PublicationMatchedEventImpl;
import com.quavivex.cafe.core.status.OfferedDeadlineMissedStatusImpl;
import com.quavivex.cafe.core.status.PublicationMatchedStatusImpl;
import com.quavivex.cafe.core.status.StatusImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;

import org.omg.dds.core.event.OfferedDeadlineMissedEvent;
import org.omg.dds.core.event.PublicationMatchedEvent;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.core.status.PublicationMatchedStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.pub.DataWriter;
import org.omg.dds.pub.DataWriterListener;

public class DataWriterListenerWaitSet<TYPE> extends WaitSetImpl implements Runnable {
	private Thread thread = null;
	private DataWriterListener<TYPE> listener;
	/**
	 * Set to true under this monitor by terminate and read by run on each pass.
	 */
	private boolean terminate = false;
	private StatusConditionImpl<DataWriter<TYPE>> cond;

	public DataWriterListenerWaitSet(final StatusConditionImpl<DataWriter<TYPE>> cond,
			final DataWriterListener<TYPE> listener) {
		this.cond = cond;
		final DomainParticipantImpl dp = (DomainParticipantImpl) cond.getParent().getParent().getParent();
		super.attachCondition(cond);
		if (!dp.conf.LISTENERS_USE_TRANSPORT_THREAD.value.booleanValue())
			thread = new Thread(this, "DataWriterListenerThread");
		this.listener = listener;
	}

	/**
	 * Starts the thread only in threaded mode. Unlike the reader side, it returns nothing.
	 */
	public void start() {
		if (thread != null)
			thread.start();
	}

	@Override
	public void run() {
		// On interrupt, waitForConditions may return an empty result. runCallBack then finds no
		// active status and does nothing, and the flag check ends the loop.
		while (!terminate) {
			waitForConditions();
			
			runCallBack();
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
		// One status per call: the first one that is flagged and enabled, in the order of the
		// writer's status collection.
		final Status status = cond.getFirstActiveStatus();
		
		if (status != null) {
			if (status instanceof PublicationMatchedStatus) {
				// The status is copied into the event before the live status is reset, so the
				// listener sees the values as they were at dispatch.
				final PublicationMatchedEvent<TYPE> event = new PublicationMatchedEventImpl<TYPE>(cond.getParent(),
						new PublicationMatchedStatusImpl((PublicationMatchedStatus) status));
				((StatusImpl)status).reset();
				listener.onPublicationMatched(event);
			} else if (status instanceof OfferedDeadlineMissedStatus) {
				final OfferedDeadlineMissedEvent<TYPE> event = new OfferedDeadlineMissedEventImpl<TYPE>(cond.getParent(),
						new OfferedDeadlineMissedStatusImpl((OfferedDeadlineMissedStatus) status));
				((StatusImpl)status).reset();
				listener.onOfferedDeadlineMissed(event);
			}
		}
	}

	/**
	 * Synchronized because notifyAll needs this monitor. waitForConditions re-checks only the
	 * conditions, not the flag, so the own thread is interrupted to end its wait.
	 */
	public synchronized void terminate() {
		this.terminate = true;
		if (thread != null)
			thread.interrupt();
		this.notifyAll();
	}
}
