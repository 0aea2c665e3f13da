/*
 * Holds the latest change for each instance handle of a writer's history, and separately queues
 * the changes added since the last take. add_change stores the change, appends it to the
 * new-change list and wakes waiting threads. A consumer blocks in wait_for_new_changes and then
 * drains the list with take_new_changes, while terminate releases all waiters.
 * get_historical_changes hands every stored change to a queue such as a reader proxy's reliability
 * queue.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;

public class SEDPFullKeyHashHistoryCache implements DDSIWriterHistoryCache {
    /**
     * A newer change for the same instance handle replaces the stored one, so the history keeps
     * one change per instance.
     */
    private Map<DDSIInstanceHandle, com.quavivex.cafe.ddsi.CacheChange> map = new ConcurrentHashMap<DDSIInstanceHandle, com.quavivex.cafe.ddsi.CacheChange>();
    private Collection<com.quavivex.cafe.ddsi.CacheChange> newChanges = new ArrayList<com.quavivex.cafe.ddsi.CacheChange>();
    private boolean terminate = false;
    @Override
    public synchronized void add_change(com.quavivex.cafe.ddsi.CacheChange change) {
        map.put(change.getInstanceHandle(), change);
        this.newChanges.add(change);
        this.notifyAll();
    }
    @Override
    public synchronized boolean wait_for_new_changes() {
    // Interrupts are swallowed and the wait resumes; only a new change or terminate ends it.
    while (!terminate && newChanges.isEmpty()) {
            try {
                this.wait();
            } catch (InterruptedException e) {}
        }
        // After terminate with no pending changes, this returns false.
        return !newChanges.isEmpty();
    }
    @Override
    public synchronized boolean wait_for_new_changes(Duration timeout) {
        // Any infinite Duration takes the unbounded path.
        if (timeout.isInfinite()) {
            return wait_for_new_changes();
        } else {
            // A zero timeout sets the deadline to now, so the loop never runs and the current
            // state is returned at once.
            long deadline = System.currentTimeMillis() + timeout.getDuration(TimeUnit.MILLISECONDS);
            
            while ((!terminate) && newChanges.isEmpty() && System.currentTimeMillis() < deadline) {
                long millisecondsTimeout = timeout.getDuration(TimeUnit.MILLISECONDS);
                try {
                    if (millisecondsTimeout != 0) {
                    this.wait(millisecondsTimeout);
                    }
                } catch (InterruptedException e) {}
            }
            return !newChanges.isEmpty();
        }
    }
    @Override
    public synchronized Collection<com.quavivex.cafe.ddsi.CacheChange> get_new_changes() {
        // Returns the live list, which add_change keeps appending to.
        return newChanges;
    }
    @Override
    public synchronized Collection<com.quavivex.cafe.ddsi.CacheChange> take_new_changes() {
        Collection<com.quavivex.cafe.ddsi.CacheChange> result = newChanges;
        // Swaps in a fresh list, so the caller owns the returned one and later additions go to the
        // new list.
        newChanges = new ArrayList<com.quavivex.cafe.ddsi.CacheChange>();
        return result;
    }
    @Override
    public synchronized void get_historical_changes(com.quavivex.cafe.ddsi.Collection<com.quavivex.cafe.ddsi.CacheChange> queue) {
        for (com.quavivex.cafe.ddsi.CacheChange change:map.values()) {
            queue.add(change);
        }
    }
    @Override
	public synchronized long get_seq_num_min() {
		long result = Long.MAX_VALUE;
		for (com.quavivex.cafe.ddsi.CacheChange change:map.values()) {
			result = Math.min(result, ((CacheChange) change).sequenceNumber);
		}
		// An empty history reports 0 instead of Long.MAX_VALUE; get_seq_num_max likewise reports 0
		// instead of Long.MIN_VALUE.
		if (result == Long.MAX_VALUE) result = 0;
		return result;
	}
    @Override
	public synchronized long get_seq_num_max() {
		long result = Long.MIN_VALUE;
		for (com.quavivex.cafe.ddsi.CacheChange change:map.values()) {
			result = Math.max(result, ((CacheChange) change).sequenceNumber);
		}
		if (result == Long.MIN_VALUE) result = 0;
		return result;
	}
    
    
    

	@Override
    public synchronized void  terminate() {
        terminate = true;
        this.notifyAll();
    }
}
