/*
 * Keeps a writer's outgoing history. add_change files each change under its instance, restarts or
 * stops that instance's deadline timer, and appends the change to a pending list. A sender thread
 * blocks in wait_for_new_changes until a change arrives or terminate is called, then drains the
 * pending list with take_new_changes. The history queues answer queries for stored changes and for
 * the lowest and highest sequence numbers. One lock from the superclass guards the instance map
 * and the pending list, and changesAvailable is the condition that waiters sleep on.
 */
package com.quavivex.cafe.pub;

import com.quavivex.cafe.dcps.keys.DcpsKeyHash;
import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.domain.DomainParticipant2;
import com.quavivex.cafe.utils.history.BoundedQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

import org.omg.dds.core.Duration;

public final class WriterHistoryCache extends com.quavivex.cafe.utils.history.HistoryCache implements DDSIWriterHistoryCache {

   /**
    * Changes added since the last take_new_changes, including unregistrations, which are never
    * stored in an instance queue.
    */
   private Collection<CacheChange> newChanges = new ArrayList<CacheChange>(20);

    private boolean terminate = false;
    /**
     * Condition created from the shared lock; add_change and terminate signal it so that blocked
     * waiters re-check their loop conditions.
     */
    private final Condition changesAvailable;
    /**
     * Owning writer, used for its deadline QoS, for reaching the participant's timer through two
     * parent hops, and as the target of deadline-missed callbacks.
     */
    private final DataWriter2<?> writer;

    /**
     * Uses the superclass's default history depth.
     */
    public WriterHistoryCache(final DataWriter2<?> writer) {
        super();
        this.changesAvailable = this.lock.newCondition();
        this.writer = writer;
    }

    /**
     * historyDepth is read by createInstance: -1 gives a LinkedList, 0 gives no queue, and any
     * other value gives a BoundedQueue of that size, so depth 3 gives BoundedQueue(3).
     */
    public WriterHistoryCache(final DataWriter2<?> writer,int historyDepth) {
        super(historyDepth);
        this.changesAvailable = this.lock.newCondition();
        this.writer = writer;
    }

    // -1 means unbounded history, 0 means no stored history
    @Override
    protected final HistoryInstance createInstance(DDSIInstanceHandle instanceHandle) {
        return new DeadlineInstance(instanceHandle, 
                historyDepth==-1 ? 
                       new LinkedList<>() :
                       historyDepth==0 ? null :
                       new BoundedQueue<>(historyDepth));
    }
    
    private DeadlineInstance newInstanceEntry(DDSIInstanceHandle instanceHandle) {
       return (DeadlineInstance) createInstance(instanceHandle);
    }


    /**
     * One instance's stored changes plus its own repeating deadline timer; when the timer fires,
     * run reports a missed deadline for this instance to the writer.
     */
    public final class DeadlineInstance extends HistoryInstance<CacheChange> implements Runnable {
        
        private ScheduledFuture<?>  deadlineTask = null; 
        
        public DeadlineInstance(DDSIInstanceHandle instanceHandle, Queue<CacheChange> queue) {
            super(instanceHandle, queue);
        }
        
        @Override
        public final Queue<CacheChange> getQueue() {
            return this.queue;
        }

        @Override
        public void run() {
            WriterHistoryCache.this.writer.deadlineMissed(this.instanceHandle);
            
        }
        
        /**
         * cancel(false) lets a callback that is already running finish, and purge is then called
         * on the same participant timer.
         */
        public synchronized final void stopDeadlineTimer(){
            if(deadlineTask != null) {
                deadlineTask.cancel(false);
                ((DomainParticipant2)writer.getParent().getParent()).timer.purge();
            }
        }
        /**
         * The period serves as both the first delay and the repeat interval, so a 100 ms deadline
         * fires first after 100,000,000 ns and then every 100 ms until stopped; deadlineTask is
         * overwritten, so add_change stops any earlier task first.
         */
        public synchronized final void startDeadlineTimer(Duration deadline){
            this.deadlineTask = ((DomainParticipant2)writer.getParent().getParent()).timer.scheduleAtFixedRate(this, deadline.getDuration(TimeUnit.NANOSECONDS), deadline.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
        }
    }
    
    @Override
    public final void add_change(CacheChange cacheChange) {
        this.lock.lock();
        try {
            // Either unregister kind stops the instance's timer, if the instance exists, and
            // removes the instance, so the change is not stored in any history queue.
            if( cacheChange.getKind() == ChangeKind_t.NOT_ALIVE_UNREGISTERED ||
                cacheChange.getKind() == ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED ) {      
                    DeadlineInstance instance = (DeadlineInstance)map.get((DcpsKeyHash)cacheChange.getInstanceHandle());
                    if(instance!=null) instance.stopDeadlineTimer();                  
                    this.unregisterInstance((DcpsKeyHash)cacheChange.getInstanceHandle());         
            } else {
                // Alive and disposed changes are stored through the superclass, which returns the
                // instance they were filed under.
                final DeadlineInstance instance = (DeadlineInstance)super.addToInstance((DcpsKeyHash)cacheChange.getInstanceHandle(), cacheChange);   
                // Every non-disposed write restarts the countdown, so a deadline is missed only
                // after a full period with no write; a disposed change leaves any running timer as
                // it is, and an infinite deadline schedules nothing.
                if( cacheChange.getKind() != ChangeKind_t.NOT_ALIVE_DISPOSED) {      
                    if(!this.writer.getWriterQos().getDeadline().getPeriod().isInfinite()){
                        instance.stopDeadlineTimer();
                        instance.startDeadlineTimer(this.writer.getWriterQos().getDeadline().getPeriod());
                    }
                }
            }
            // Every kind is queued for sending, and signalAll wakes all waiting threads, not just
            // one.
            this.newChanges.add(cacheChange);
            this.changesAvailable.signalAll();
        }
        finally {
            this.lock.unlock();
        }
    }

    @Override
    public final boolean wait_for_new_changes() {
        this.lock.lock();
        try {
            // Loops to absorb spurious wakeups, and an interrupt only resumes the wait; returns
            // false only when terminated with nothing pending.
            while (!this.terminate && this.newChanges.isEmpty()) {
                try {
                    this.changesAvailable.await();
                }
                catch (final InterruptedException e) {
                }
            }
            return !this.newChanges.isEmpty();
        }
        finally {
            this.lock.unlock();
        }
    }

    @Override
    public final boolean wait_for_new_changes(final Duration dds_duration) {
        this.lock.lock();
        try {
            if (dds_duration == Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment())) {
                return wait_for_new_changes();
            }
            // endTime caps the total wait, and each await may last up to the whole duration before
            // the loop re-checks the clock; with a zero duration, endTime equals the current time,
            // so the loop is skipped and the result reflects only what is already pending.
            final long endTime = System.currentTimeMillis() + dds_duration.getDuration(TimeUnit.MILLISECONDS);
            while (!this.terminate && this.newChanges.isEmpty() && System.currentTimeMillis() < endTime) {
                final long rem = dds_duration.getDuration(TimeUnit.MILLISECONDS);
                try {
                    if (rem != 0) {
                        this.changesAvailable.await(rem, TimeUnit.MILLISECONDS);
                    }
                }
                catch (final InterruptedException e) {
                }
            }
            return !this.newChanges.isEmpty();
        }
        finally {
            this.lock.unlock();
        }
    }

    @Override
    public final Collection<CacheChange> get_new_changes() {
        // Returns the live pending list itself, so its contents keep changing until
        // take_new_changes swaps it out.
        return this.newChanges;
    }

    @Override
    public final Collection<CacheChange> take_new_changes() {
        this.lock.lock();
        final Collection<CacheChange> retVal;
        try {
            // Swapping in a fresh list under the lock hands the caller sole use of the old one,
            // while later add_change calls fill the new list.
            retVal = this.newChanges;
            this.newChanges = new ArrayList<CacheChange>();
        }
        finally {
            this.lock.unlock();
        }
        return retVal;
    }

    @Override
    public final void terminate() {
        this.lock.lock();
        try {
            // The flag makes every current and future wait return at once.
            this.terminate = true;
            this.changesAvailable.signalAll();
        }
        finally {
            this.lock.unlock();
        }
    }

    @Override
    public final void get_historical_changes(final com.quavivex.cafe.ddsi.Collection<CacheChange> outChanges) {
        // A depth of 0 keeps no history, so nothing is added and the lock is not taken; instances
        // with a null queue are also skipped.
        if (this.historyDepth != 0) {
            this.lock.lock();
            try {
                Queue instanceQueue;
                for (final Object next : this.map.values()) {
                    instanceQueue = ((HistoryInstance)next).getQueue();
                    if (instanceQueue != null) {
                        for (final Object instance : instanceQueue) {
                            outChanges.add((CacheChange)instance);
                        }
                    }
                }
            }
            finally {
                this.lock.unlock();
            }
        }
    }

    @Override
    public final long get_seq_num_min() {
        if (this.historyDepth != 0) {
            // Long.MAX_VALUE is a sentinel meaning no stored change was seen; for stored sequence
            // numbers 4, 7 and 2 the result is 2, and with none stored it is 0.
            long retVal = Long.MAX_VALUE;
            this.lock.lock();
            try {
                Queue instanceQueue;
                for (final Object next : this.map.values()) {
                    instanceQueue = ((HistoryInstance)next).getQueue();
                    if (instanceQueue != null) {
                        for (final Object instance : instanceQueue) {
                            final CacheChange change = (CacheChange)instance;
                            retVal = Math.min(retVal, change.getSequenceNumber());
                        }
                    }
                }
            }
            finally {
                this.lock.unlock();
            }
            if (retVal == Long.MAX_VALUE) {
                retVal = 0L;
            }
            return retVal;
        }
        return 0L;
    }

    @Override
    public final long get_seq_num_max() {
        if (this.historyDepth != 0) {
            // Mirror of get_seq_num_min: the Long.MIN_VALUE sentinel becomes 0 when nothing is
            // stored, so for 4, 7 and 2 the result is 7.
            long retVal = Long.MIN_VALUE;
            this.lock.lock();
            try {
                Queue instanceQueue;
                for (final Object next : this.map.values()) {
                    instanceQueue = ((HistoryInstance)next).getQueue();
                    if (instanceQueue != null) {
                        for (final Object instance : instanceQueue) {
                            final CacheChange change = (CacheChange)instance;
                            retVal = Math.max(retVal, change.getSequenceNumber());
                        }
                    }
                }
            }
            finally {
                this.lock.unlock();
            }
            if (retVal == Long.MIN_VALUE) {
                retVal = 0L;
            }
            return retVal;
        }
        return 0L;
    }
}
