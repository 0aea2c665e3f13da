/*
 * Delivers a data reader's status changes to a user DataReaderListener by acting as a wait set
 * attached to that reader's single status condition. The condition calls onConditionTriggered with
 * the changed status, where the status is copied and reset. The copy is then either dispatched at
 * once on the calling thread or queued in pendingStatuses for a dedicated thread running run().
 * The participant's synchronousListeners setting, read at construction, fixes which mode applies.
 * startListener must be called to begin delivery, first replaying the statuses already active when
 * the wait set was built, and terminate interrupts the thread.
 */
package com.quavivex.cafe.core;

import com.quavivex.cafe.core.event.DataAvailableEventImpl;
import com.quavivex.cafe.core.event.LivelinessChangedEventImpl;
import com.quavivex.cafe.core.event.RequestedDeadlineMissedEventImpl;
import com.quavivex.cafe.core.event.SubscriptionMatchedEventImpl;
import com.quavivex.cafe.core.status.MutableStatus;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.utils.CafeLoggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.dds.core.Condition;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.core.status.RequestedDeadlineMissedStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.core.status.SubscriptionMatchedStatus;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.DataReaderListener;
import org.slf4j.Logger;

public final class DataReaderListenerWaitSet<TYPE> extends WaitSetImpl implements Runnable {

    private static final Logger LOG = CafeLoggers.DDS;

    /**
     * Shared by all instances so each dedicated thread gets a distinct name, for example
     * DRListener#1 and then DRListener#2.
     */
    private static final AtomicInteger threadCounter = new AtomicInteger();
    private Thread thread = null;

    public final DataReaderListener<TYPE> listener;

    /**
     * Guarded by this object's monitor; run swaps it for a fresh list so statuses added during a
     * dispatch go into the next batch.
     */
    Collection<Status> pendingStatuses = new ArrayList<Status>();
    private StatusConditionImpl<DataReader<TYPE>> readerCondition;
    private Collection<Status> initialStatuses;

    public DataReaderListenerWaitSet(StatusConditionImpl<DataReader<TYPE>> condition, DataReaderListener<TYPE> listener) {
        this.readerCondition = condition;
        // Walks the reader's parent chain three levels up; the cast requires the top object to be
        // a DomainParticipantImpl.
        DomainParticipantImpl dp = (DomainParticipantImpl)this.readerCondition.getParent().getParent().getParent();
        super.attachCondition(this.readerCondition);
        // Statuses already flagged and enabled when this wait set attached; startListener replays
        // them, while later changes arrive through onConditionTriggered.
        this.initialStatuses = readerCondition.getActiveStatuses();
        // without synchronous listeners, statuses are dispatched on a dedicated thread
        if (!dp.configuration.synchronousListeners.value.booleanValue()) {
            this.thread = new Thread(this, "DRListener#"+threadCounter.incrementAndGet());
        }
        this.listener = listener;
    }

    /**
     * In synchronous mode the initial statuses are delivered on the caller's thread before this
     * returns; otherwise the dedicated thread replays them first.
     */
    public final DataReaderListenerWaitSet<TYPE> startListener() {
        if (thread != null) {
            this.thread.start();
        } else {
            this.dispatchInitialStatuses();
        }
        return this;
    }

    /**
     * Body of the dedicated thread: it replays the initial statuses, then takes queued batches
     * until interrupted.
     */
    @Override
    public final void run() {

        this.dispatchInitialStatuses();
        while(!Thread.interrupted()) {
            try {
                Collection<Status> statuses;
                // This monitor is the same one WaitSetImpl's synchronized methods use, so wait()
                // inside awaitTriggeredConditions releases it and lets onConditionTriggered queue
                // statuses meanwhile.
                synchronized (this) {
                    if (pendingStatuses.isEmpty()) {
                        this.awaitTriggeredConditions();
                    }
                    statuses = pendingStatuses;
                    pendingStatuses = new ArrayList<Status>();
                }
                // Dispatch runs outside the lock, so a slow listener does not block threads
                // calling onConditionTriggered.
                for(Status s : statuses ) {
                    this.dispatchStatus(s);
                }
            } catch (InterruptedException e) {
                // An interrupt from terminate that arrives while waiting ends the loop here.
                break;
            }
        }
    }

    private void dispatchInitialStatuses() {
        for (Status s : this.initialStatuses) {
            // Each status is copied before it is reset, so the listener sees the values that were
            // active while the entity's status starts over.
            MutableStatus ms = (MutableStatus) s;
            Status copy = ms.copy();
            ms.reset();
            this.dispatchStatus(copy);
        }
    }

    @Override
    public final synchronized void onConditionTriggered(Condition condition, Status status) {
        // Identity comparison: only the condition passed to the constructor is handled; any other
        // is logged and ignored.
        if (condition == this.readerCondition) {
            Status s;
            MutableStatus ms;
            // Expects a non-null MutableStatus from the reader's status condition.
            ms = (MutableStatus) status;
            s = ms.copy();
            ms.reset();
            if (thread != null) {
                pendingStatuses.add(s);
                // Wakes the dispatch thread blocked in awaitTriggeredConditions by recording this
                // condition for every waiting thread.
                super.onConditionTriggered(condition, s);
            } else {
                // In synchronous mode the listener runs on the thread that changed the status,
                // while this object's lock is held.
                this.dispatchStatus(s);
            }
        } else {
            CafeLoggers.DDS.error("INTERNAL ERROR: DataReaderListenerWaitSet is triggered by another condition {} than the one attached {}",condition, readerCondition);
        }
    }

    /**
     * Picks the listener callback by status type and wraps the status in an event naming the
     * reader; null and other types are ignored. Throwables from user code are logged so they
     * cannot end the dispatch thread.
     */
    private void dispatchStatus(Status s) {
        if (s != null) {
            if (s instanceof DataAvailableStatus) {
                DataAvailableEventImpl<TYPE> event = new DataAvailableEventImpl<TYPE>(this.readerCondition.getParent(), (DataAvailableStatus)s);
                try {
                    listener.onDataAvailable(event);
                } catch (Throwable t) {
                    LOG.warn("Exception thrown in user's DataReaderListener: {}", t);
                }
            } else if (s instanceof LivelinessChangedStatus) {
                LivelinessChangedEventImpl<TYPE> event = new LivelinessChangedEventImpl<TYPE>(this.readerCondition.getParent(), (LivelinessChangedStatus)s);
                try {
                    listener.onLivelinessChanged(event);
                } catch (Throwable t) {
                    LOG.warn("Exception thrown in user's DataReaderListener: {}", t);
                }
            } else if (s instanceof SubscriptionMatchedStatus) {
                SubscriptionMatchedEventImpl<TYPE> event = new SubscriptionMatchedEventImpl<TYPE>(this.readerCondition.getParent(), (SubscriptionMatchedStatus)s);
                try {
                    listener.onSubscriptionMatched(event);
                } catch(Throwable t) {
                    LOG.warn("Exception thrown in user's DataReaderListener: {}", t);
                }
            } else if (s instanceof RequestedDeadlineMissedStatus) {
                RequestedDeadlineMissedEventImpl<TYPE> event = new RequestedDeadlineMissedEventImpl<TYPE>(this.readerCondition.getParent(), (RequestedDeadlineMissedStatus)s);
                try {
                    listener.onRequestedDeadlineMissed(event);
                } catch(Throwable t) {
                    LOG.warn("Exception thrown in user's DataReaderListener: {}", t);
                }
            }
        }
    }

    /**
     * Only the dedicated thread is interrupted; in synchronous mode there is nothing to stop.
     */
    public final void terminate() {
        if (thread != null) {
            this.thread.interrupt();
        }
    }
}
