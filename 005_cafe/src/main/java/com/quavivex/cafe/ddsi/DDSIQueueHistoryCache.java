/*
 * An unbounded queue of changes that serves as both reader and writer history cache. Producers add
 * or remove changes and each mutation wakes waiters, while consumers either copy the pending
 * changes or take them all at once. All state is guarded by the object's monitor, which is also
 * the condition the wait methods block on. terminate releases every blocked waiter for good.
 */
package com.quavivex.cafe.ddsi;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;

public class DDSIQueueHistoryCache implements DDSIReaderHistoryCache,DDSIWriterHistoryCache {
	
	/**
	 * Kept in insertion order, and replaced rather than cleared by take_new_changes, so a
	 * collection already taken stays with its caller.
	 */
	protected Collection<CacheChange> changes = new LinkedList<CacheChange>(); 
	
	private boolean terminate = false;
	
	public DDSIQueueHistoryCache(){
	}
	@Override
	public synchronized void add_change(CacheChange a_change) {
		this.changes.add(a_change);
		// Wakes threads blocked in either wait_for_new_changes variant.
		notifyAll();
	}
	public synchronized void remove_change(CacheChange a_change) {
		this.changes.remove(a_change);
		notifyAll();
	}
	@Override
	public synchronized Collection<CacheChange> get_new_changes() {
		// Returns a copy, so the cache keeps its entries and the caller can iterate without
		// holding the lock.
		return new LinkedList<CacheChange>(this.changes);
	}
	@Override
	public void get_historical_changes(
			Collection<CacheChange> collection) {
		
	}
	@Override
	public synchronized Collection<CacheChange> take_new_changes() {
		// Hands over the live list and installs a fresh one, draining the cache without copying.
		Collection<CacheChange> ret = this.changes;
		this.changes = new LinkedList<CacheChange>();
		return ret;
	}
	@Override
	public synchronized long get_seq_num_min() {
		// Minimum sequence number, or 0 when empty instead of Long.MAX_VALUE; e.g. entries 5, 9, 7
		// give 5.
		long ret = Long.MAX_VALUE;
		for(CacheChange c:this.changes){
			ret = Math.min(ret, ((com.quavivex.cafe.ddsi.entities.CacheChange)c).sequenceNumber);
		}
		if(ret==Long.MAX_VALUE) ret=0L;
		return ret;
	}
	@Override
	public synchronized long get_seq_num_max() {
		// Maximum sequence number, or 0 when empty instead of Long.MIN_VALUE; e.g. entries 5, 9, 7
		// give 9.
		long ret = Long.MIN_VALUE;
		for(CacheChange c:this.changes){
			ret = Math.max(ret, ((com.quavivex.cafe.ddsi.entities.CacheChange)c).sequenceNumber);
		}
		if(ret==Long.MIN_VALUE) ret=0L;
		return ret;
	}
	@Override
	public void unregister_writer(DDSIInstanceHandle writerHandle,
			boolean purge_data) {
	}
	public synchronized boolean isEmpty() {
		return this.changes.isEmpty();
	}
	@Override
	public synchronized boolean wait_for_new_changes() {
		// Loops until a change arrives or terminate is called, swallowing interrupts and waiting
		// again. It returns false only when terminate wakes it while the cache is still empty.
		while(!terminate && isEmpty()){
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		if (!isEmpty())
			return true;
		else
			return false;
	}
	@Override
	public synchronized boolean wait_for_new_changes(Duration max_wait) {
		// An infinite duration blocks like the untimed variant.
		if(max_wait.isInfinite()){
			return wait_for_new_changes();
		}
		long start = System.currentTimeMillis();
		long wait_on_last_cycle=0;
		// The deadline is start plus max_wait in milliseconds; e.g. 200 ms started at t=1000 waits
		// until a change, terminate, or t=1200. With a zero-millisecond duration the loop never
		// runs, and the call just reports the current state.
		while(!terminate && isEmpty() && System.currentTimeMillis()<start+max_wait.getDuration(TimeUnit.MILLISECONDS)){
			wait_on_last_cycle = max_wait.getDuration(TimeUnit.MILLISECONDS);
			try {
				if(wait_on_last_cycle!=0)
					wait(wait_on_last_cycle);
			} catch (InterruptedException e) {
			}
		}
		if (!isEmpty())
			return true;
		else
			return false;
	}
	
	@Override
	public synchronized void terminate(){
		// Sticky flag: once it is set, both wait methods stop waiting and return the current
		// emptiness result.
		this.terminate=true;
		notifyAll();
	}
}
