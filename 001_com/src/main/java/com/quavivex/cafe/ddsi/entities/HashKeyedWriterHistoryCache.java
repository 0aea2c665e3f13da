/*
 * Keeps the latest change for each instance, keyed by an int taken from the instance handle's key
 * hash, next to a list of changes added since the last take. Producers call add_change, which
 * wakes threads blocked in wait_for_new_changes; consumers then call take_new_changes to swap the
 * pending list out. terminate sets a flag and wakes waiters so they return even with nothing
 * pending. Every method synchronizes on the instance, whose monitor is also used for waiting.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;

/**
 * Cache for a keyed Writers history based on a hash-map of keys.
 * 
 */
public final class HashKeyedWriterHistoryCache implements DDSIWriterHistoryCache {

	/**
	 * Holds one change per int key, so a change whose key hash narrows to an existing key replaces
	 * that entry and history keeps only the latest per key.
	 */
	private TIntObjectMap<com.quavivex.cafe.ddsi.CacheChange> changesByKey = new TIntObjectHashMap<com.quavivex.cafe.ddsi.CacheChange>();

	/**
	 * Changes added since the last take; take_new_changes replaces this list instead of clearing
	 * it, so a list already handed out is not emptied.
	 */
	private Collection<com.quavivex.cafe.ddsi.CacheChange> newChanges = new ArrayList<com.quavivex.cafe.ddsi.CacheChange>();

	private boolean terminate = false;

	@Override
	public final synchronized void add_change(final com.quavivex.cafe.ddsi.CacheChange element) {
		changesByKey.put((int)element.getInstanceHandle().getKeyHash2(), element); //XXX: Direct cast to int might not be safe
		newChanges.add(element);
		notifyAll();
	}

	@Override
	public final synchronized boolean wait_for_new_changes() {
		// Re-checks after every wake because notifyAll wakes all waiters and interrupts are
		// swallowed; it returns false only when terminate was called with nothing pending.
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
	public final synchronized Collection<com.quavivex.cafe.ddsi.CacheChange> take_new_changes() {
		final Collection<com.quavivex.cafe.ddsi.CacheChange> tmp = newChanges; 
		newChanges = new ArrayList<com.quavivex.cafe.ddsi.CacheChange>();
		return tmp;
	}

	@Override
	public final synchronized Collection<com.quavivex.cafe.ddsi.CacheChange> get_new_changes() {
		return newChanges;
	}

	@Override
	public final synchronized void get_historical_changes(com.quavivex.cafe.ddsi.Collection<com.quavivex.cafe.ddsi.CacheChange> c) {
		for (com.quavivex.cafe.ddsi.CacheChange cc : changesByKey.valueCollection()) {
			c.add(cc);
		}
	}

	@Override
	public final synchronized boolean wait_for_new_changes(final Duration maxWaitingTime) {
		//if timeout is infinite
		if (maxWaitingTime.isInfinite()) {
			return wait_for_new_changes();
		} else {//timeout is not infinite
			final long endTime = System.currentTimeMillis() + maxWaitingTime.getDuration(TimeUnit.MILLISECONDS);
			while (!terminate && newChanges.isEmpty() && System.currentTimeMillis() < endTime) {
				try {
                    // Each wait uses the full timeout rather than the time left, and the deadline
                    // check ends the loop; a zero timeout skips wait(), since wait(0) would block
                    // until notified.
                    long remainingTime = (maxWaitingTime.getDuration(TimeUnit.MILLISECONDS));
                    if (remainingTime != 0)
                        wait(remainingTime);
				} catch (InterruptedException e) {
					// nothing happens here
				}
			}
			return !newChanges.isEmpty();
		}
	}

	@Override
	public final synchronized void terminate() {
		terminate = true;
		notifyAll();
	}

	@Override
	public final synchronized long get_seq_num_min() {
		// Starts at Long.MAX_VALUE so any stored number lowers it, and an empty history yields 0;
		// stored numbers 5 and 9 give 5 here and 9 from get_seq_num_max.
		long r = Long.MAX_VALUE;
		for (com.quavivex.cafe.ddsi.CacheChange cc : changesByKey.valueCollection()) {
			// Casts to this package's CacheChange to read its sequenceNumber field; any other
			// change type throws ClassCastException.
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
		for (com.quavivex.cafe.ddsi.CacheChange cc : changesByKey.valueCollection()) {
			r = Math.max(r, ((CacheChange)cc).sequenceNumber);
		}
		if (r == Long.MIN_VALUE) {
			r = 0;
		}
		return r;
	}
}
