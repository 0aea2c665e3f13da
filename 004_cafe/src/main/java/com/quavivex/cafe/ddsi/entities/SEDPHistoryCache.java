/*
 * Keeps a writer history like the full-key variant, except that stored changes are indexed by the
 * instance handle's key hash truncated to an int. add_change stores the change, queues it as new
 * and wakes waiters. wait_for_new_changes blocks until a change is queued or terminate is called,
 * and take_new_changes drains the queue. get_historical_changes copies every stored change into a
 * given queue, and the sequence-number queries report 0 for an empty history.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;

public class SEDPHistoryCache implements DDSIWriterHistoryCache {
    private TIntObjectMap<com.quavivex.cafe.ddsi.CacheChange> map = new TIntObjectHashMap<com.quavivex.cafe.ddsi.CacheChange>();
    private Collection<com.quavivex.cafe.ddsi.CacheChange> newChanges = new ArrayList<com.quavivex.cafe.ddsi.CacheChange>();
    private boolean terminate = false;
    @Override
    public synchronized void add_change(com.quavivex.cafe.ddsi.CacheChange change) {
        // The cast to int keeps only the low 32 bits of getKeyHash2(), so two handles that agree
        // there share a slot and the later change replaces the earlier one.
        map.put((int) change.getInstanceHandle().getKeyHash2(), change);
        this.newChanges.add(change);
        this.notifyAll();
    }
    @Override
    public synchronized boolean wait_for_new_changes() {
    // Interrupts are ignored; the loop ends only on a new change or terminate.
    while (!terminate && newChanges.isEmpty()) {
            try {
                this.wait();
            } catch (InterruptedException e) {}
        }
        return !newChanges.isEmpty();
    }
    @Override
    public synchronized Collection<com.quavivex.cafe.ddsi.CacheChange> take_new_changes() {
        // The caller receives the old list, and new changes go to the fresh one.
        Collection<com.quavivex.cafe.ddsi.CacheChange> result = newChanges;
        newChanges = new ArrayList<com.quavivex.cafe.ddsi.CacheChange>();
        return result;
    }
    @Override
    public synchronized Collection<com.quavivex.cafe.ddsi.CacheChange> get_new_changes() {
        // Returns the live list, which add_change still appends to.
        return newChanges;
    }
    @Override
    public synchronized void get_historical_changes(com.quavivex.cafe.ddsi.Collection<com.quavivex.cafe.ddsi.CacheChange> queue) {
        for (com.quavivex.cafe.ddsi.CacheChange change:map.valueCollection()) {
            queue.add(change);
        }
    }
    @Override
    public synchronized boolean wait_for_new_changes(Duration timeout) {
    	// Any infinite Duration waits without a deadline.
    	if (timeout.isInfinite()) {
            return wait_for_new_changes();
        } else {
            // With a 250 ms timeout, the loop rechecks after each wakeup until a change arrives,
            // terminate is called or 250 ms have passed. A zero timeout returns immediately.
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
    public synchronized void  terminate() {
        // Sets the flag and wakes every waiter; each wait then returns whether changes are
        // pending.
        terminate = true;
        this.notifyAll();
    }
	@Override
	public synchronized long get_seq_num_min() {
		// Scans all stored changes, each of which must be this package's CacheChange for the cast;
		// an empty history gives 0.
		long result = Long.MAX_VALUE;
		for (com.quavivex.cafe.ddsi.CacheChange change:map.valueCollection()) {
			result = Math.min(result, ((CacheChange) change).sequenceNumber);
		}
		if (result == Long.MAX_VALUE) result = 0;
		return result;
	}
	@Override
	public synchronized long get_seq_num_max() {
		long result = Long.MIN_VALUE;
		for (com.quavivex.cafe.ddsi.CacheChange change:map.valueCollection()) {
			result = Math.max(result, ((CacheChange) change).sequenceNumber);
		}
		if (result == Long.MIN_VALUE) result = 0;
		return result;
	}
    
}
