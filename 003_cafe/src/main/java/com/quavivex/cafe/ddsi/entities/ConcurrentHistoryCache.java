/*
 * Keeps the latest change for each instance handle as writer history, and also queues every added
 * change for a consumer thread. add_change stores the change in both places and wakes waiters. A
 * consumer blocks in wait_for_new_changes until a change arrives or terminate is called, then
 * drains the queue with take_new_changes. get_historical_changes and the sequence number bounds
 * read only the per-instance map. Every method synchronizes on this object, which is also the
 * wait/notify monitor.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;

public final class ConcurrentHistoryCache implements DDSIWriterHistoryCache {

	/**
	 * A second change with an equal handle replaces the first here, while both stay queued in
	 * newChanges.
	 */
	private Map<DDSIInstanceHandle, CacheChange> map = new ConcurrentHashMap<DDSIInstanceHandle, CacheChange>();
	private Collection<CacheChange> newChanges = new ArrayList<CacheChange>();
	/**
	 * Once set, both waiting loops stop; they then return true only if changes are still queued.
	 */
	private boolean terminate = false;
	
	@Override
	public final synchronized void add_change(CacheChange change) {
		map.put(change.getInstanceHandle(), change);
		newChanges.add(change);
		this.notifyAll();
	}

	@Override
	public final synchronized boolean wait_for_new_changes() {
		// The condition is checked again after each wake, so spurious wake-ups and swallowed
		// interrupts just wait again.
		while (!terminate && newChanges.isEmpty())
			try {
				this.wait();
			} catch (InterruptedException e) {}
		if (!newChanges.isEmpty()) return true;
		return false;
	}

	@Override
	public final synchronized boolean wait_for_new_changes(Duration timeout) {
		// Compared by value, so any duration equal to infiniteDuration waits without limit.
		if (timeout.equals(Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment())))
			return wait_for_new_changes();
		// dieTime is fixed once and each pass waits only the time left: with a 500 ms timeout and
		// a wake at 200 ms, the next wait is about 300 ms.
		long dieTime = System.currentTimeMillis() + timeout.getDuration(TimeUnit.MILLISECONDS);
		long duration = dieTime - System.currentTimeMillis();
		// duration > 0 also keeps wait(0) from running, since that would block with no limit; a
		// zero or negative timeout returns the current state at once.
		while (!terminate && newChanges.isEmpty() && duration > 0) {
			try {
				this.wait(duration);
			} catch (InterruptedException e) {}
			duration = dieTime - System.currentTimeMillis();
		}
		if (!newChanges.isEmpty()) return true;
		return false;
	}

	@Override
	public final synchronized Collection<CacheChange> get_new_changes() {
		// Returns a snapshot of the list; the list itself is replaced only by take_new_changes.
		return new ArrayList<CacheChange>(newChanges);
	}

	@Override
	public final synchronized Collection<CacheChange> take_new_changes() {
		// The old list goes to the caller and a fresh one takes its place, so later add_change
		// calls never touch the returned collection.
		Collection<CacheChange> tmpChanges = newChanges;
		newChanges = new ArrayList<CacheChange>();
		return tmpChanges;
	}
	
	@Override
	public final synchronized void get_historical_changes(com.quavivex.cafe.ddsi.Collection<CacheChange> explicitInlineQosChanges) {

		for (CacheChange ch : map.values())
			explicitInlineQosChanges.add( ch );
	}

	@Override
	public final synchronized long get_seq_num_min() {
        // Starts at MAX_VALUE so the first change lowers it; if no change lowers it, the map is
        // empty and 0 is returned, e.g. {4, 7} gives 4.
        long min = java.lang.Long.MAX_VALUE;
        for (CacheChange ch : map.values())
                min = Math.min(min, ((com.quavivex.cafe.ddsi.entities.CacheChange)ch).sequenceNumber);
        if (min == Long.MAX_VALUE)
        	min = 0;
        return min;
	}

	@Override
	public final synchronized long get_seq_num_max() {
        // Mirror of get_seq_num_min: {4, 7} gives 7, and an empty map gives 0.
        long max = java.lang.Long.MIN_VALUE;
        for (CacheChange ch : map.values())
                max = Math.max(max, ((com.quavivex.cafe.ddsi.entities.CacheChange)ch).sequenceNumber);
        if (max == Long.MIN_VALUE)
        	max = 0;
        return max;
	}

	@Override
	public final synchronized void terminate() {
		terminate = true;
		this.notifyAll();
	}
}
