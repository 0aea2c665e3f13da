/*
 * Keeps writer history in a Trove primitive map keyed by the instance key hash cast to int, and
 * queues every added change for a consumer thread. add_change fills both and wakes waiters.
 * wait_for_new_changes blocks until a change is queued, terminate is called or the timeout passes.
 * take_new_changes then drains the queue. Every method synchronizes on this object, which is also
 * the wait/notify monitor.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;

public final class KeyHashHistoryCache implements DDSIWriterHistoryCache {

	/**
	 * Changes whose key hashes give the same int replace one another here, but each stays queued
	 * in newChanges.
	 */
	private TIntObjectMap<CacheChange> changesByHash =
			new TIntObjectHashMap<CacheChange>();
	private Collection<CacheChange> newChanges = new ArrayList<CacheChange>();
	private boolean terminate = false;
	
	@Override
	public final synchronized void add_change(CacheChange change) {
		changesByHash.put((int) change.getInstanceHandle().getKeyHash2(), change);
		newChanges.add(change);
		this.notifyAll();
	}

	@Override
	public final synchronized boolean wait_for_new_changes() {
		while (!terminate && newChanges.isEmpty())
			try {
				this.wait();
			} catch (InterruptedException e) {}
		if (!newChanges.isEmpty()) return true;
		return false;
	}

	@Override
	public final synchronized Collection<CacheChange> take_new_changes() {
		Collection<CacheChange> tmpChanges = newChanges;
		newChanges = new ArrayList<CacheChange>();
		return tmpChanges;
	}

	@Override
	public final synchronized Collection<CacheChange> get_new_changes() {
		// Returns the live list, not a copy; take_new_changes swaps in a new list, so a reference
		// kept from here stops seeing later adds.
		return newChanges;
	}

	@Override
	public final synchronized void get_historical_changes(
			com.quavivex.cafe.ddsi.Collection<com.quavivex.cafe.ddsi.CacheChange> explicitInlineQosChanges) {

		for (CacheChange ch : changesByHash.valueCollection())
			explicitInlineQosChanges.add(ch);
	}

	@Override
	public final synchronized boolean wait_for_new_changes(Duration timeout) {
		// Infinite durations fall back to the untimed wait.
		if (timeout.isInfinite())
			return wait_for_new_changes();
		long dieTime = System.currentTimeMillis() + timeout.getDuration(TimeUnit.MILLISECONDS);
		while (!terminate && newChanges.isEmpty()) {
			// With a zero timeout, dieTime equals the start time, so this check fails at once and
			// the method returns the current state.
			if (System.currentTimeMillis() < dieTime) {
				long duration = timeout.getDuration(TimeUnit.MILLISECONDS);
				try {
					if (duration != 0)
						this.wait(duration);
				} catch (InterruptedException e) {
				}
			} else
				break;
		}
		// Changes still queued give true, even after terminate.
		if (!newChanges.isEmpty())
			return true;
		return false;
	}

	@Override
	public final synchronized void terminate() {
		// The flag is never cleared, so every later wait returns at once.
		terminate = true;
		this.notifyAll();
	}

	@Override
	public final synchronized long get_seq_num_min() {
        // Empty map leaves MAX_VALUE, which becomes 0; {4, 7} gives 4.
        long min = java.lang.Long.MAX_VALUE;
        for (CacheChange ch : changesByHash.valueCollection())
                min = Math.min(min, ((com.quavivex.cafe.ddsi.entities.CacheChange)ch).sequenceNumber);
        if (min == Long.MAX_VALUE)
        	min = 0;
        return min;
	}

	@Override
	public final synchronized long get_seq_num_max() {
        // Empty map gives 0; {4, 7} gives 7.
        long max = java.lang.Long.MIN_VALUE;
        for (CacheChange ch : changesByHash.valueCollection())
                max = Math.max(max, ((com.quavivex.cafe.ddsi.entities.CacheChange)ch).sequenceNumber);
        if (max == Long.MIN_VALUE)
        	max = 0;
        return max;
	}
}
