/*
 * Keeps the latest change for each instance handle in a map, plus a list of changes added since
 * the last take. add_change updates both and wakes threads blocked in wait_for_new_changes.
 * take_new_changes swaps the pending list out, and terminate sets a flag and wakes waiters so they
 * stop waiting. Every method synchronizes on the instance, whose monitor is also used for waiting.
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

/**
 * Cache for a keyed Writers history.
 * 
 */
public final class KeyedWriterHistoryCache implements DDSIWriterHistoryCache {

	/**
	 * One entry per handle, matched through the handle's equals and hashCode; a newer change for
	 * the same handle replaces the older one.
	 */
	private Map<DDSIInstanceHandle, com.quavivex.cafe.ddsi.CacheChange> map = new ConcurrentHashMap<DDSIInstanceHandle, com.quavivex.cafe.ddsi.CacheChange>();

	private Collection<com.quavivex.cafe.ddsi.CacheChange> newChanges = new ArrayList<com.quavivex.cafe.ddsi.CacheChange>();

	private boolean terminate = false;

	@Override
	public final synchronized void add_change(final com.quavivex.cafe.ddsi.CacheChange element) {
		map.put(element.getInstanceHandle(), element);
		newChanges.add(element);
		notifyAll();
	}

	@Override
	public final synchronized boolean wait_for_new_changes() {
		// Loops because notifyAll wakes all waiters and interrupts are swallowed; it returns false
		// only after terminate with nothing pending.
		while (!terminate && newChanges.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				// nothing happens here
			}
		}
		return !newChanges.isEmpty();
	}

	@Override
	public final synchronized boolean wait_for_new_changes(final Duration timeout) {
		//if timeout is infinite
		if (timeout.isInfinite()) {
			return wait_for_new_changes();
		} else {//timeout is not infinite
			final long startTime = System.currentTimeMillis();
			final long endTime = startTime + timeout.getDuration(TimeUnit.MILLISECONDS);
			// Remaining time is recomputed after each wake, so a 500 ms timeout woken at 200 ms
			// waits about 300 ms more, and the loop ends once it reaches 0.
			long remainingTime = endTime - System.currentTimeMillis();
			while (!terminate && newChanges.isEmpty() && remainingTime > 0) {
				try {
					wait(remainingTime);
				} catch (InterruptedException e) {
					// nothing happens here
				}
				remainingTime = endTime - System.currentTimeMillis();
			}
			return !newChanges.isEmpty();
		}
	}

	@Override
	public final synchronized Collection<com.quavivex.cafe.ddsi.CacheChange> get_new_changes() {
		return newChanges;
	}

	@Override
	public final synchronized Collection<com.quavivex.cafe.ddsi.CacheChange> take_new_changes() {
		// Hands the caller the current list and starts a new one, so later adds never reach the
		// returned collection.
		final Collection<com.quavivex.cafe.ddsi.CacheChange> tmp = newChanges; 
		newChanges = new ArrayList<com.quavivex.cafe.ddsi.CacheChange>();
		return tmp;
	}

	@Override
	public final synchronized void get_historical_changes(final com.quavivex.cafe.ddsi.Collection<com.quavivex.cafe.ddsi.CacheChange> c) {
		for (com.quavivex.cafe.ddsi.CacheChange cc : map.values()) {
			c.add(cc);
		}
	}

	@Override
	public final synchronized long get_seq_num_min() {
		// An empty map leaves Long.MAX_VALUE, which is reported as 0; get_seq_num_max does the
		// same with Long.MIN_VALUE.
		long r = Long.MAX_VALUE;
		for (com.quavivex.cafe.ddsi.CacheChange cc : map.values()) {
			r = Math.min(r, ((CacheChange)cc).sequenceNumber);
		}
		if (r == Long.MAX_VALUE) {
			r = 0;
		}
		return r;
	}

	@Override
	public final synchronized long get_seq_num_max() {
		long r = Long.MIN_VALUE;
		for (com.quavivex.cafe.ddsi.CacheChange cc : map.values()) {
			r = Math.max(r, ((CacheChange)cc).sequenceNumber);
		}
		if (r == Long.MIN_VALUE) {
			r = 0;
		}
		return r;
	}

	@Override
	public final synchronized void terminate() {
		terminate = true;
		notifyAll();
	}
}
