/*
 * Delivers a data writer's publication-matched and offered-deadline-missed statuses to a user
 * DataWriterListener, acting as a wait set on the writer's status condition. Triggered statuses
 * are either dispatched at once on the notifying thread or queued for a dedicated thread. The
 * participant's synchronousListeners setting at construction decides which. Unlike the reader
 * variant, the live status object is queued and copied then reset only when dispatched. A status
 * queued twice is therefore read twice, the second time after its reset. startListener begins
 * delivery and terminate interrupts the thread.
 */
package com.quavivex.cafe.core;

import com.quavivex.cafe.core.event.OfferedDeadlineMissedEventImpl;
import com.quavivex.cafe.core.event.PublicationMatchedEventImpl;
import com.quavivex.cafe.core.status.MutableStatus;
import com.quavivex.cafe.core.status.OfferedDeadlineMissedStatusImpl;
import com.quavivex.cafe.core.status.PublicationMatchedStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.utils.CafeLoggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.dds.core.Condition;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.core.status.PublicationMatchedStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.pub.DataWriter;
import org.omg.dds.pub.DataWriterListener;
import org.slf4j.Logger;

/**
 * This class is a {@link Runnable} and wait upon a list of {@link Condition} until one is triggered
 * and <code>notify</code> attached listeners.
 */
public final class DataWriterListenerWaitSet<TYPE> extends WaitSetImpl implements Runnable{

    /**
     * Static so thread names stay distinct across writers, e.g. DWListener#1 and then
     * DWListener#2.
     */
    private static final AtomicInteger threadCounter = new AtomicInteger();
    private static final Logger LOG = CafeLoggers.DDS;

    /**
     * Listener to be notified
     */
    public DataWriterListener<TYPE> listener;

    private Thread thread = null;
    /**
     * Holds references to the writer's live status objects, guarded by this object's monitor.
     */
    Collection<Status> pendingStatuses = new ArrayList<Status>();
    private StatusConditionImpl<DataWriter<TYPE>> writerCondition;

    private Collection<Status> initialStatuses;

    public DataWriterListenerWaitSet(StatusConditionImpl<DataWriter<TYPE>> writerCondition, DataWriterListener<TYPE> listener) {
        this.writerCondition = writerCondition;
        // Same three-level parent walk as for readers; the top object must be a
        // DomainParticipantImpl.
        DomainParticipantImpl dp = (DomainParticipantImpl)this.writerCondition.getParent().getParent().getParent();
        super.attachCondition(this.writerCondition);
        // Statuses already active at attachment; dispatchStatus copies and resets each one as it
        // is delivered.
        this.initialStatuses = writerCondition.getActiveStatuses();
        // without synchronous listeners, statuses are dispatched on a dedicated thread
        if (!dp.configuration.synchronousListeners.value.booleanValue())
            this.thread = new Thread(this, "DWListener#"+threadCounter.incrementAndGet());
        this.listener = listener;
    }

    /**
     * Call once to begin delivery; in synchronous mode the initial statuses are delivered before
     * this returns.
     */
    public final DataWriterListenerWaitSet<TYPE> startListener() {
        if (thread != null)
            this.thread.start();
        else
            this.dispatchInitialStatuses();

        return this;
    }

    @Override
    public final void run() {

        this.dispatchInitialStatuses();
        while(!Thread.interrupted()) {
            try {
                Collection<Status> statuses;
                // Same monitor as WaitSetImpl's synchronized methods, so waiting releases it for
                // onConditionTriggered.
                synchronized (this) {
                    if (pendingStatuses.isEmpty()) {
                        this.awaitTriggeredConditions();
                    }
                    // Swapping in a new list lets the batch be dispatched outside the lock while
                    // new statuses collect.
                    statuses = pendingStatuses;
                    pendingStatuses = new ArrayList<Status>();
                }
                for(Status s : statuses ) {
                    this.dispatchStatus(s);
                }
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private void dispatchInitialStatuses() {
        for (Status s : this.initialStatuses) {
            this.dispatchStatus(s);
        }
    }

    @Override
    public final synchronized void onConditionTriggered(Condition condition, Status status) {

        if (condition == this.writerCondition) {
            if (thread != null) {
                // Queues the status object itself, not a copy.
                pendingStatuses.add(status);
                super.onConditionTriggered(condition, status);
            } else {
                // Synchronous delivery on the notifying thread, under this object's lock.
                this.dispatchStatus(status);
            }
        } else {
            CafeLoggers.DDS.error("INTERNAL ERROR: DataWriterListenerWaitSet is triggered by another condition {} than the one attached {}",condition, writerCondition);
        }
    }

    private void dispatchStatus(Status status) {
        if (status != null) {
            if (status instanceof PublicationMatchedStatus) {
                // The copy is taken before the reset, so the event keeps the values that caused
                // it.
                PublicationMatchedStatusImpl pms = new PublicationMatchedStatusImpl((PublicationMatchedStatus)status);
                PublicationMatchedEventImpl<TYPE> event = new PublicationMatchedEventImpl<TYPE>(this.writerCondition.getParent(), pms);
                ((MutableStatus)status).reset();
                try {
                    // Listener errors are logged and swallowed so the dispatch loop keeps running.
                    listener.onPublicationMatched(event);
                } catch(Throwable t) {
                    LOG.warn("Exception thrown in user's DataWriterListener: {}", t);
                }
            } else if (status instanceof OfferedDeadlineMissedStatus) {
                OfferedDeadlineMissedStatusImpl odms = new OfferedDeadlineMissedStatusImpl((OfferedDeadlineMissedStatus)status);
                OfferedDeadlineMissedEventImpl<TYPE> event = new OfferedDeadlineMissedEventImpl<TYPE>(this.writerCondition.getParent(), odms);
                ((MutableStatus)status).reset();
                try {
                    listener.onOfferedDeadlineMissed(event);
                } catch(Throwable t) {
                    LOG.warn("Exception thrown in user's DataWriterListener: {}", t);
                }
            }
        }
    }

    /**
     * Interrupts only the dedicated thread, which leaves run when the interrupt reaches its wait.
     */
    public final synchronized void terminate() {
        if (thread != null) {
            this.thread.interrupt();
        }
    }
}
