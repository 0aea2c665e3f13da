/*
 * Delivers a DataReader's status changes to a user DataReaderListener by acting as a WaitSet
 * attached to the reader's status condition, so the condition's notifications arrive in
 * onConditionTriggered. When the participant's shared membership is disabled, a dedicated thread
 * queues statuses in pendingStatuses and drains them in run; otherwise each notification is
 * dispatched at once on the notifying thread. start must follow construction to deliver statuses
 * already triggered and, in threaded mode, to launch the thread, and terminate interrupts that
 * thread.
 */
package com.quavivex.cafe.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import com.quavivex.cafe.core.event.DataAvailableEventImpl;
import com.quavivex.cafe.core.event.LivelinessChangedEventImpl;
import com.quavivex.cafe.core.event.RequestedDeadlineMissedEventImpl;
import com.quavivex.cafe.core.event.SubscriptionMatchedEventImpl;
import com.quavivex.cafe.core.status.DataAvailableStatusImpl;
import com.quavivex.cafe.core.status.LivelinessChangedStatusImpl;
import com.quavivex.cafe.core.status.RequestedDeadlineMissedStatusImpl;
import com.quavivex.cafe.core.status.ResettableStatus;
import com.quavivex.cafe.core.status.SubscriptionMatchedStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.utils.CafeLoggers;

import org.omg.dds.core.Condition;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.core.status.RequestedDeadlineMissedStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.core.status.SubscriptionMatchedStatus;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.DataReaderListener;
import org.slf4j.Logger;

public final class DataReaderDispatcher<TYPE> extends WaitSetImpl implements Runnable{
    
    private static final Logger LOG = CafeLoggers.mainLogger;
    
    /**
     * Shared by all reader dispatchers, so thread names run DRListener#1, DRListener#2 and so on
     * in creation order.
     */
    private static final AtomicInteger listenerCount = new AtomicInteger();
    private Thread thread = null;
    
    public final DataReaderListener<TYPE> listener;
    /**
     * Statuses queued for the dispatcher thread, guarded by this object's monitor and swapped for
     * a fresh list on each drain; only filled in threaded mode.
     */
    Collection<Status> pendingStatuses = new ArrayList<Status>();
    
    private StatusConditionImpl<DataReader<TYPE>> readerCondition;
    /**
     * Snapshot of statuses already flagged and enabled at construction, so events raised before
     * the listener was installed are still delivered by start.
     */
    private Collection<Status> initialStatuses;
    
    public DataReaderDispatcher(StatusConditionImpl<DataReader<TYPE>> condition, DataReaderListener<TYPE> listener){
        readerCondition = condition;
        // Walks three parents up from the condition and casts the result, so the condition's
        // entity chain must end at a DomainParticipantImpl or this throws ClassCastException.
        DomainParticipantImpl dp = (DomainParticipantImpl)readerCondition.getParent().getParent().getParent();
        // Attaching also registers this dispatcher with the condition, which is how later
        // notifications reach the onConditionTriggered override below.
        super.attachCondition(readerCondition);
        
        initialStatuses = readerCondition.getTriggeredStatuses();
        
        if(!dp.sharedMemberParticipant.enabled.value){
            //If the SharedMemberShip is disabled, we create a dedicated thread for the dispatching.
            this.thread = new Thread(this, "DRListener#"+listenerCount.incrementAndGet());
        }
        
        this.listener = listener;
        
    }
    
    /**
     * Returns this so creation and start can be chained. In threaded mode the initial statuses are
     * dispatched on the new thread; otherwise they are dispatched here on the caller's thread.
     */
    public final DataReaderDispatcher<TYPE> start(){
        if(thread != null){
            thread.start();
        }
        else{
            dispatchInitialStatuses();
        }
        return this;
    }
    
    @Override
    public final void run() {
        dispatchInitialStatuses();
        try {
            while(!Thread.interrupted()){
                Collection<Status> toDispatch;
                synchronized(this){
                    //if no data are pending we wait till next triggering event
                    if(pendingStatuses.isEmpty()){
                        // awaitTriggeredConditions locks the same monitor and its wait releases
                        // it, letting onConditionTriggered queue statuses and wake this thread. It
                        // returns at once while the condition's trigger value is true, which lasts
                        // until dispatchStatus resets the flagged statuses.
                        super.awaitTriggeredConditions();
                    }
                    //here we sleep we have new data to dispatch in pendingData
                    toDispatch = pendingStatuses;
                    // Swapping the list lets the listener run outside the lock, so new statuses
                    // can queue while the previous batch is delivered.
                    pendingStatuses = new ArrayList<Status>();
                }
                
                //we dispatch pending data
                for(Status status : toDispatch){
                    dispatchStatus(status);
                }
            }
        } catch (InterruptedException e) {
            //Exit gracefully
        }
        
    }
    
    private void dispatchInitialStatuses(){
        for(Status status : initialStatuses){
            dispatchStatus(status);
        }
    }
    
    /**
     * In threaded mode the status is queued and the inherited call appends the condition to each
     * waiter list and calls notifyAll, waking the wait in run. The status is null when the
     * condition fires through trigger; dispatchStatus skips it.
     */
    public final synchronized void onConditionTriggered(Condition condition, Status status){
        if(condition == readerCondition){
            if(thread != null){
                pendingStatuses.add(status);
                // then we call the original impl, to release the await/wait
                super.onConditionTriggered(condition, status);
            }
            else{
                //Single Thread mode : we dispatch data immediately
                dispatchStatus(status);
            }
        }
        else{
            // Only the condition given to the constructor is expected; any other is logged and its
            // status dropped.
            CafeLoggers.mainLogger.error("INTERNAL ERROR: DataReaderListenerWaitSet is triggered by another condition {} than the one attached {}",
                    condition, readerCondition);
        }
    }
    
    /**
     * Null statuses and types not tested below are ignored. Each event gets a copy of the status
     * before reset clears the source, so the listener sees the counts as they were at dispatch,
     * and any Throwable from the listener is logged so the dispatcher thread keeps running.
     */
    private void dispatchStatus(Status status){
        if(status!=null){
            //An exception thrown by user listener MUST BE ABSORBED to keep the thread alive.
            if (status instanceof DataAvailableStatus) {
                // The data-available event carries a new status object rather than a copy of the
                // queued one.
                DataAvailableEventImpl<DataReader<TYPE>> event = 
                        new DataAvailableEventImpl<DataReader<TYPE>>(readerCondition.getParent(), new DataAvailableStatusImpl());
                ((ResettableStatus)status).reset();
                try{
                    listener.onDataAvailable(event);
                } catch(Throwable ex){
                    LOG.warn("Exception thrown in user's DataReaderListener: {}", ex);
                }
            }
            else if(status instanceof LivelinessChangedStatus){
                LivelinessChangedEventImpl<DataReader<TYPE>> event = 
                        new LivelinessChangedEventImpl<DataReader<TYPE>>(readerCondition.getParent(), 
                                new LivelinessChangedStatusImpl((LivelinessChangedStatus) status));
                ((ResettableStatus)status).reset();
                try{
                    listener.onLivelinessChanged(event);
                } catch(Throwable ex){
                    LOG.warn("Exception thrown in user's DataReaderListener: {}", ex);
                }
            }
            else if(status instanceof SubscriptionMatchedStatus){
                SubscriptionMatchedEventImpl<DataReader<TYPE>> event = 
                        new SubscriptionMatchedEventImpl<DataReader<TYPE>>(readerCondition.getParent(), 
                                new SubscriptionMatchedStatusImpl((SubscriptionMatchedStatus) status));
                ((ResettableStatus)status).reset();
                try{
                    listener.onSubscriptionMatched(event);
                } catch(Throwable ex){
                    LOG.warn("Exception thrown in user's DataReaderListener: {}", ex);
                }
            }
            else if(status instanceof RequestedDeadlineMissedStatus){
                RequestedDeadlineMissedEventImpl<DataReader<TYPE>> event = 
                        new RequestedDeadlineMissedEventImpl<DataReader<TYPE>>(readerCondition.getParent(),
                                new RequestedDeadlineMissedStatusImpl((RequestedDeadlineMissedStatus) status));
                ((ResettableStatus)status).reset();
                try{
                    listener.onRequestedDeadlineMissed(event);
                } catch(Throwable ex){
                    LOG.warn("Exception thrown in user's DataReaderListener: {}", ex);
                }
            }
        }
    }


    
    /**
     * Has no effect in single-thread mode. An interrupt seen by the loop test or thrown out of the
     * wait ends run.
     */
    public final void terminate(){
        if(thread != null){
            thread.interrupt();
        }
    }


}
