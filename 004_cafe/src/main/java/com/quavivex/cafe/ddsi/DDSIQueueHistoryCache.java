/*
 * Unbounded first-in first-out history cache serving both writer and reader sides, with every
 * state change guarded by this object's monitor. Producers call add_change or remove_change, which
 * wake threads blocked in wait_for_new_changes. Consumers then either copy the queue with
 * get_new_changes or drain it with take_new_changes. Once terminate is called, the flag is never
 * reset, so later waits return without blocking.
 */
package com.quavivex.cafe.ddsi;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;

public class DDSIQueueHistoryCache implements DDSIWriterHistoryCache,
        DDSIReaderHistoryCache {
    protected java.util.Collection<CacheChange> changes;
    private boolean terminate;

    public DDSIQueueHistoryCache() {
        changes = new LinkedList<CacheChange>();
        terminate = false;
    }

    @Override
    public synchronized void add_change(CacheChange change) {
        changes.add(change);
        notifyAll();
    }

    public synchronized void remove_change(CacheChange a_change) {
        changes.remove(a_change);
        notifyAll();
    }

    @Override
    public synchronized java.util.Collection<CacheChange> get_new_changes() {
        // Returns a copy of the list, so the caller can iterate it while other threads add changes.
        return new LinkedList<CacheChange>(changes);
    }

    @Override
    public synchronized java.util.Collection<CacheChange> take_new_changes() {
        // Gives the caller the current list itself and installs a fresh one, so the caller owns
        // the returned changes and later additions go into the new list.
        java.util.Collection<CacheChange> retval = changes;
        changes = new LinkedList<CacheChange>();
        return retval;
    }

    public synchronized boolean isEmpty() {
        return changes.isEmpty();
    }

    @Override
    public synchronized boolean wait_for_new_changes() {

        // Loops to cover spurious wakeups and swallowed interrupts; the result is false only when
        // terminate ended the wait with nothing queued.
        while (!terminate && this.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        return !isEmpty();
    }

    @Override
    public synchronized boolean wait_for_new_changes(Duration timeout) {
        if(timeout.isInfinite()) {
            return wait_for_new_changes();
        }
        // Example: a 200 ms timeout sets deadline to now plus 200, each wait lasts the full 200
        // ms, and the loop ends once the deadline passes, a change arrives or terminate is called.
        long deadline = System.currentTimeMillis() + timeout.getDuration(TimeUnit.MILLISECONDS);
        while (!terminate && this.isEmpty() && System.currentTimeMillis() < deadline) {
    
            long millisecondsTimeout = timeout.getDuration(TimeUnit.MILLISECONDS);
            try {
                // Skips wait(0), which would block with no time limit; a zero timeout also leaves
                // the loop at once, because deadline equals the current time.
                if (millisecondsTimeout != 0) {
                    wait(millisecondsTimeout);
                }
            } catch (InterruptedException e) {
            }
        }
        return !isEmpty();
    }

    @Override
    public synchronized void terminate() {
        terminate = true;
        notifyAll();
    }

    @Override
    public void get_historical_changes(
            com.quavivex.cafe.ddsi.Collection<CacheChange> changesMap) {
        
    }

    @Override
    public void unregister_writer(DDSIInstanceHandle writerHandle,
            boolean auto_dispose) {
        
    }

    @Override
    public synchronized long get_seq_num_min() {
        // An empty cache yields 0; the cast requires every stored change to be an
        // entities.CacheChange, and get_seq_num_max has the same rules.
        long result = Long.MAX_VALUE;
        for (CacheChange change : changes) {
            result = Math.min(result, ((com.quavivex.cafe.ddsi.entities.CacheChange) change).sequenceNumber);
        }
        if (result == Long.MAX_VALUE) {
            result = 0;
        }
        
        return result;
    }

    @Override
    public synchronized long get_seq_num_max() {
        long result = Long.MIN_VALUE;
        for (CacheChange change : changes) {
            result = Math.max(result, ((com.quavivex.cafe.ddsi.entities.CacheChange) change).sequenceNumber);
        }
        if (result == Long.MIN_VALUE) {
            result = 0;
        }
        
        return result;
    }

}
