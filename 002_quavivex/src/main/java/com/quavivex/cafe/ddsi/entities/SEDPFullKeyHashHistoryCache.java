/*
 * Stores the changes of a discovery writer, keeping one change per instance handle in map plus a
 * list of changes not yet taken, and lets a sender thread block until changes arrive or terminate
 * is called. add_change fills both structures, wait_for_new_changes waits on this object's
 * monitor, and take_new_changes hands over the pending list and starts an empty one. The history
 * and sequence-number queries read only the per-instance map. Every method synchronizes on the
 * instance, so the notifyAll in add_change and terminate wakes the waiters.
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
 * Writer history cache keeping the latest change of each instance, keyed by instance handle,
 * together with the changes added since the last take.
 */
public class SEDPFullKeyHashHistoryCache implements DDSIWriterHistoryCache {

  private Map<DDSIInstanceHandle, com.quavivex.cafe.ddsi.CacheChange> map = new ConcurrentHashMap<DDSIInstanceHandle, com.quavivex.cafe.ddsi.CacheChange>();
  private Collection<com.quavivex.cafe.ddsi.CacheChange> newChanges = new ArrayList<com.quavivex.cafe.ddsi.CacheChange>();
  private boolean terminate = false;

  @Override
  public synchronized void add_change(com.quavivex.cafe.ddsi.CacheChange change) {
    // A later change for the same instance handle replaces the earlier one in map, but both stay
    // in newChanges until they are taken.
    map.put(change.getInstanceHandle(), change);
    newChanges.add(change);
    notifyAll();
  }

  @Override
  public synchronized boolean wait_for_new_changes() {
    while (!terminate && newChanges.isEmpty()) {
      try {
        wait();
      } catch (InterruptedException ex) {
      }
    }
    // After terminate with nothing pending this returns false, so callers can tell shutdown from
    // new data.
    return !newChanges.isEmpty();
  }

  @Override
  public synchronized boolean wait_for_new_changes(Duration timeout) {
    // Any infinite Duration leads to the untimed wait.
    if (timeout.isInfinite()) {
      return wait_for_new_changes();
    }
    long deadlineTime = System.currentTimeMillis() + timeout.getDuration(TimeUnit.MILLISECONDS);
    // The remaining time is recomputed after each wake-up, so an early or interrupted wake only
    // waits out the rest; for example, a 500 ms timeout woken after 200 ms waits 300 ms more.
    long remainingTimeout = deadlineTime - System.currentTimeMillis();
    while (!terminate && newChanges.isEmpty() && remainingTimeout > 0) {
      try {
        wait(remainingTimeout);
      } catch (InterruptedException ex) {
      }
      remainingTimeout = deadlineTime - System.currentTimeMillis();
    }
    return !newChanges.isEmpty();
  }

  @Override
  public synchronized Collection<com.quavivex.cafe.ddsi.CacheChange> get_new_changes() {
    // Returns the live pending list, not a copy, so it keeps growing until take_new_changes swaps
    // it out.
    return newChanges;
  }

  @Override
  public synchronized Collection<com.quavivex.cafe.ddsi.CacheChange> take_new_changes() {
    Collection<com.quavivex.cafe.ddsi.CacheChange> result = newChanges;
    newChanges = new ArrayList<com.quavivex.cafe.ddsi.CacheChange>();
    return result;
  }

  @Override
  public synchronized void get_historical_changes(com.quavivex.cafe.ddsi.Collection<com.quavivex.cafe.ddsi.CacheChange> queue) {
    for (com.quavivex.cafe.ddsi.CacheChange change : map.values()) {
      queue.add(change);
    }
  }

  @Override
  public synchronized long get_seq_num_min() {
    long result = Long.MAX_VALUE;
    for (com.quavivex.cafe.ddsi.CacheChange change : map.values()) {
      result = Math.min(result, ((CacheChange) change).sequenceNumber);
    }
    if (result == Long.MAX_VALUE) {
      result = 0; // Cache is empty
    }
    return result;
  }

  @Override
  public synchronized long get_seq_num_max() {
    long result = Long.MIN_VALUE;
    for (com.quavivex.cafe.ddsi.CacheChange change : map.values()) {
      result = Math.max(result, ((CacheChange) change).sequenceNumber);
    }
    if (result == Long.MIN_VALUE) {
      result = 0; // Cache is empty
    }
    return result;
  }

  @Override
  public synchronized void terminate() {
    terminate = true;
    notifyAll();
  }
}
