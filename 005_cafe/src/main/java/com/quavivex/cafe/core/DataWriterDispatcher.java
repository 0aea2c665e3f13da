/*
 * Delivers a DataWriter's publication-matched and offered-deadline-missed statuses to a user
 * DataWriterListener, acting as a WaitSet attached to the writer's status condition. With shared
 * membership disabled, a dedicated thread drains statuses queued by onConditionTriggered;
 * otherwise statuses are dispatched at once on the notifying thread. start must follow
 * construction to deliver statuses already triggered and, in threaded mode, to launch the thread;
 * terminate interrupts it.
 */
package com.quavivex.cafe.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import com.quavivex.cafe.core.event.OfferedDeadlineMissedEventImpl;
import com.quavivex.cafe.core.event.PublicationMatchedEventImpl;
import com.quavivex.cafe.core.status.OfferedDeadlineMissedStatusImpl;
import com.quavivex.cafe.core.status.PublicationMatchedStatusImpl;
import com.quavivex.cafe.core.status.ResettableStatus;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.utils.CafeLoggers;

import org.omg.dds.core.Condition;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.core.status.PublicationMatchedStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.pub.DataWriter;
import org.omg.dds.pub.DataWriterListener;
import org.slf4j.Logger;

public final class DataWriterDispatcher<TYPE> 
extends WaitSetImpl implements Runnable{
    
    private static final Logger LOG = CafeLoggers.mainLogger;
    
    /**
     * Numbers thread names DWListener#1, DWListener#2 and so on across all writer dispatchers.
     */
    private static final AtomicInteger writerCount = new AtomicInteger();
    private Thread thread = null;
    
    public DataWriterListener<TYPE> listener;
    Collection<Status> pendingStatuses = new ArrayList<Status>();
    
    private StatusConditionImpl<DataWriter<TYPE>> writerCondition;
    /**
     * Statuses flagged and enabled when the dispatcher was built, delivered once by start or by
     * the thread's first step.
     */
    private Collection<Status> initialStatuses;
    
    public DataWriterDispatcher(StatusConditionImpl<DataWriter<TYPE>> condition, DataWriterListener<TYPE> listener){
        writerCondition = condition;
        // Three parent hops from the condition must reach a DomainParticipantImpl, or the cast
        // throws.
        DomainParticipantImpl dp = (DomainParticipantImpl)writerCondition.getParent().getParent().getParent();
        // Also registers this dispatcher with the condition, so its notifications reach
        // onConditionTriggered below.
        super.attachCondition(writerCondition);
        
        initialStatuses = writerCondition.getTriggeredStatuses();
        
        if(!dp.sharedMemberParticipant.enabled.value){
            //we only want a thread when sharedmembership is disabled
            this.thread = new Thread(this, "DWListener#"+writerCount.incrementAndGet());
        }
        this.listener = listener;
    }
    
    /**
     * Returns this for chaining; without a thread the initial statuses are dispatched on the
     * caller's thread.
     */
    public final DataWriterDispatcher<TYPE> start(){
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
                        // The wait releases this monitor so onConditionTriggered can queue
                        // statuses and notify; it returns at once while the condition still
                        // reports a trigger value of true.
                        super.awaitTriggeredConditions();
                    }
                    //here we sleep we have new data to dispatch in pendingData
                    toDispatch = pendingStatuses;
                    // Swapping lets listener callbacks run without holding the lock.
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
     * Threaded mode queues the status and wakes run through the inherited notifyAll; otherwise it
     * is dispatched right away while this monitor is held.
     */
    public final synchronized void onConditionTriggered(Condition condition, Status status){
        if(condition == writerCondition){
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
            CafeLoggers.mainLogger.error("INTERNAL ERROR: DataWriterListenerWaitSet is triggered by another condition {} than the one attached {}",
                    condition, writerCondition);
        }
    }
    
    /**
     * Null and unhandled statuses are skipped. The event copies the status before reset, and
     * listener Throwables are logged so the thread survives.
     */
    private void dispatchStatus(Status status){
        if(status!=null){
            if(status instanceof PublicationMatchedStatus){
                PublicationMatchedEventImpl<DataWriter<TYPE>> event =
                        new PublicationMatchedEventImpl<DataWriter<TYPE>>(writerCondition.getParent(),
                                new PublicationMatchedStatusImpl((PublicationMatchedStatus) status));
                ((ResettableStatus) status).reset();
                try{
                    listener.onPublicationMatched(event);
                } catch(Throwable ex){
                    LOG.warn("Exception thrown in user's DataWriterListener: {}", ex);
                }
            }
            else if(status instanceof OfferedDeadlineMissedStatus){
                OfferedDeadlineMissedEventImpl<DataWriter<TYPE>> event = 
                        new OfferedDeadlineMissedEventImpl<DataWriter<TYPE>>(writerCondition.getParent(),
                                new OfferedDeadlineMissedStatusImpl((OfferedDeadlineMissedStatus) status));
                ((ResettableStatus) status).reset();
                try{
                    listener.onOfferedDeadlineMissed(event);
                } catch(Throwable ex){
                    LOG.warn("Exception thrown in user's DataWriterListener: {}", ex);
                }
            }
        }
    }

    /**
     * A no-op when no thread was created.
     */
    public final synchronized void terminate() {
        if(thread != null){
            thread.interrupt();
        }
        
    }

}
