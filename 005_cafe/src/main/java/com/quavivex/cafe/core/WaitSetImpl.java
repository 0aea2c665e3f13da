package com.quavivex.cafe.core;

import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.domain.CafeParticipantFactory;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Condition;
import org.omg.dds.core.Duration;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.WaitSet;
import org.omg.dds.core.status.Status;

/**
 * WaitSet that hands each waiting thread the conditions triggered while it waited. Waiters are
 * keyed by thread id, so each thread has at most one pending wait.
 */
public class WaitSetImpl extends WaitSet {

    private Collection<Condition> conditions = new ArrayList<Condition>();
    /**
     * Holds one list per blocked thread. onConditionTriggered appends to every list, and a waiter
     * stops waiting once its list is non-empty.
     */
    private TLongObjectMap<Collection<Condition>> waitersByThread = new TLongObjectHashMap<Collection<Condition>>();
 
    @Override
    public ServiceEnvironment getEnvironment() {
       return CafeParticipantFactory.getServiceEnvironment();
    }
   
    private Collection<Condition> getTriggeredConditions(){
        Collection<Condition> result = new ArrayList<Condition>(conditions.size());
        for(Condition c : conditions){
            if(c.getTriggerValue()){
                result.add(c);
            }
        }
        return result;
    }
    
    public final synchronized Collection<Condition> awaitTriggeredConditions() throws InterruptedException {
        // Conditions that are already triggered are returned at once, without registering a
        // waiter.
        Collection<Condition> result = getTriggeredConditions();
        if(!result.isEmpty()){
            return result;
        }
        
        // The list must be registered before wait(), because wait() releases the monitor; a
        // trigger arriving after that lands in this list.
        waitersByThread.put(Thread.currentThread().getId(), new ArrayList<Condition>());
        //While the WaiterList is empty, we wait. If an interruption is notified, we detect it
        while(waitersByThread.get(Thread.currentThread().getId()).isEmpty() && !Thread.interrupted()){
            // An InterruptedException thrown here propagates to the caller. An interrupt seen by
            // Thread.interrupted() instead ends the loop and returns an empty collection.
            this.wait();
        }
        //We remove the waiterlist
        result = waitersByThread.remove(Thread.currentThread().getId());        
        return result;
    }
    
    @Override
    public synchronized Collection<Condition> waitForConditions() {
        Collection<Condition> result = getTriggeredConditions();
        if(!result.isEmpty()){
            return result;
        }
        
        waitersByThread.put(Thread.currentThread().getId(), new ArrayList<Condition>());
        //While the WaiterList is empty, we wait. If an interruption is notified, we detect it
        while(waitersByThread.get(Thread.currentThread().getId()).isEmpty() && !Thread.interrupted()){
            try {
                this.wait();
            } catch (InterruptedException e) {
                //if wait() throws an InterruptedException, keep the interrupt status and stop waiting
                Thread.currentThread().interrupt();
                break;
            }
        }
        //We remove the waiterlist
        result = waitersByThread.remove(Thread.currentThread().getId());        
        return result;
    }
    
    @Override
    public synchronized Collection<Condition> waitForConditions(Duration timeout) throws TimeoutException {
        // An infinite timeout goes to the untimed wait instead of being turned into a deadline.
        if(timeout.isInfinite()){
            //infinite duration : we already have the method for that
            return waitForConditions();
        }
        
        // startTime is reused as the current time on each pass. For example, a 500 ms timeout
        // started at t=1000 gives endAt=1500; after waking at t=1200 the next wait is 300 ms.
        long startTime = System.currentTimeMillis();
        long toWait = timeout.getDuration(TimeUnit.MILLISECONDS); 
        long endAt = startTime+toWait;
        Collection<Condition> result = getTriggeredConditions();
        if(!result.isEmpty()){
            return result;
        }

        waitersByThread.put(Thread.currentThread().getId(), new ArrayList<Condition>());
        // The startTime < endAt guard keeps the value passed to wait() positive, so it never
        // becomes wait(0), which would mean waiting forever. A zero timeout skips the loop
        // entirely.
        while(waitersByThread.get(Thread.currentThread().getId()).isEmpty() && startTime < endAt && !Thread.interrupted()){
            try {
                this.wait(endAt-startTime);
            } catch (InterruptedException e) {
                //Usually gets caught at the end of the while, not here.
            }
            startTime = System.currentTimeMillis();
        }
        //We remove the waiterList
        result = waitersByThread.remove(Thread.currentThread().getId());
        // Both an expired deadline and an interrupt with no condition delivered end up here as a
        // TimeoutException.
        if(result.isEmpty()){
            throw new TimeoutException();
        }
        return result;
    }
    
    @Override
    public Collection<Condition> waitForConditions(long timeout, TimeUnit unit) throws TimeoutException {
        return waitForConditions(Duration.newDuration(timeout, unit, getEnvironment()));
        
    }

    @Override
    public void attachCondition(Condition condition) {
        // Only conditions implementing TriggerableCondition can notify this WaitSet. Others are
        // rejected.
        if(condition instanceof TriggerableCondition){
            if(!((TriggerableCondition)condition).isClosed()){
                // The WaitSet must also be registered on the condition, or the condition's
                // trigger() would never reach onConditionTriggered. The list is an ArrayList, so
                // attaching the same condition twice adds it twice.
                synchronized(this){
                    conditions.add(condition);
                }
                ((TriggerableCondition) condition).attachWaitSet(this);
            }
            else{
                throw new PreconditionNotMetExceptionImpl("Cannot detach a closed condition");
            }
        }
        else{
            throw new PreconditionNotMetExceptionImpl("Invalid condition (created by another DDS implementation?)");
        }
        
    }

    @Override
    public void detachCondition(Condition condition) {
        if(condition instanceof TriggerableCondition){
            if(!((TriggerableCondition)condition).isClosed()){
                // Removes a single occurrence and unregisters this WaitSet from the condition.
                synchronized(this){
                    conditions.remove(condition);
                }
                ((TriggerableCondition) condition).detachWaitSet(this);
            }
            else{
                throw new PreconditionNotMetExceptionImpl("Cannot detach closed condition");
            }
        }
        else{
            throw new PreconditionNotMetExceptionImpl("Invalid condition (created by another DDS implementation?)");
        }
        
    }

    @Override
    public Collection<Condition> getConditions() {
        // Returns the live internal list, not a copy.
        return conditions;
    }

    /**
     * This method is used by condition to communicate with the WaitSet.
     * 
     * @param cond the condition that is triggered.
     * @param s the triggering status, may be null.
     */
    public synchronized void onConditionTriggered(Condition cond, Status s) {
        //Waiters will be updated next time they re-acquire the monitor (once the dispatching thread releases it) 
            for(Collection<Condition> waiter : waitersByThread.valueCollection()){
                // Each waiter sees the added condition only after it reacquires this monitor. The
                // status is ignored here.
                waiter.add(cond);
            }
        this.notifyAll();
    }


}
