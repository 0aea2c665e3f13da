/*
 * In-memory writer history that keeps the latest change per truncated key hash, plus a separate
 * queue of changes not yet taken by the sending thread. add_change fills both and wakes waiters;
 * the send loop waits, then takes the queue. Every method synchronizes on the instance, whose
 * monitor also carries the wait and notify signalling.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;

public final class WriterHistoryCache implements DDSIWriterHistoryCache
{
    /**
     * Keyed by the key hash cast to int, so a newer change for the same key, or for a key whose
     * hash truncates to the same int, replaces the older one.
     */
    private TIntObjectMap<CacheChange> changesByKeyHash;
    /**
     * Changes added since the last take_new_changes; the list is replaced rather than cleared, so
     * a taken batch is not touched by later adds.
     */
    private Collection<CacheChange> newChanges;
    private boolean terminate;
    
    public WriterHistoryCache() {
        changesByKeyHash = new TIntObjectHashMap<>();
        newChanges = new ArrayList<>();
        terminate = false;
    }
    
    @Override
    public final synchronized void add_change(CacheChange cacheChange) {
        changesByKeyHash.put((int)cacheChange.getInstanceHandle().getKeyHash2(), cacheChange);
        newChanges.add(cacheChange);
        // Wakes every waiter, both untimed and timed.
        notifyAll();
    }

    @Override
    public final synchronized boolean wait_for_new_changes()
    {
        // Interrupts are swallowed and the wait resumes, so only a new change or terminate ends
        // it; a false return means terminated with nothing queued.
        while (!terminate && newChanges.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {}
        }
        if (!newChanges.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final synchronized Collection<CacheChange> take_new_changes()
    {
        Collection<CacheChange> log = newChanges;
        newChanges = new ArrayList<>();
        return log;
    }

    @Override
    public final synchronized Collection<CacheChange> get_new_changes() {
        // Returns the live queue, not a copy; it grows with later adds until the next take.
        return newChanges;
    }
    
    @Override
    public final synchronized void get_historical_changes(com.quavivex.cafe.ddsi.Collection<CacheChange> dst) {
        for (CacheChange c: changesByKeyHash.valueCollection()) {
            dst.add(c);
        }
    }
    
    @Override
    public final synchronized boolean wait_for_new_changes(Duration max_delay)
    {
    
        // Compared by reference, so only the exact infinite-duration object returned for the
        // service environment selects the untimed wait.
        if (max_delay == Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment())) {
            return wait_for_new_changes();
        } else {
            // E.g. a 200 ms delay at time T gives a deadline of T+200; each wait asks for the full
            // 200 ms, and the loop condition stops at the deadline, on a change, or on terminate.
            long noLaterThan = System.currentTimeMillis() + max_delay.getDuration(TimeUnit.MILLISECONDS);
            
        	while (!terminate && newChanges.isEmpty() && System.currentTimeMillis() < noLaterThan) {
                long wait_for = max_delay.getDuration(TimeUnit.MILLISECONDS);
            	// wait until list is not empty or time left is 0
        		try {
        			// A zero delay never reaches this point, since its deadline is already the
        			// current time; wait(0) would block with no timeout.
        			if (wait_for != 0) {
        				wait(wait_for);
        			}
        		} catch (InterruptedException e) {
        		}
        	}
        	if (!newChanges.isEmpty()) {
        		return true;
        	} else {
        		return false;
        	}
        }
    }
    
    @Override
    public final synchronized void terminate()
    {
        // Stays set permanently, so every later wait returns at once.
        terminate = true;
        notifyAll();
    }

    @Override
    public final synchronized long get_seq_num_min()
    {
        long min_seq_num = Long.MAX_VALUE;
        for (CacheChange c : changesByKeyHash.valueCollection()) {
            // The cast requires every stored change to be the entities CacheChange subclass.
            min_seq_num = Math.min(min_seq_num, ((com.quavivex.cafe.ddsi.entities.CacheChange) c).sequenceNumber);
        }
        // An empty cache reports 0 for both the minimum and the maximum; e.g. stored numbers 5 and
        // 9 give 5 here and 9 from get_seq_num_max.
        if (min_seq_num == Long.MAX_VALUE) {
            min_seq_num = 0;
        }
        return min_seq_num;
    }

    @Override
    public final synchronized long get_seq_num_max()
    {
        long max_seq_num = Long.MIN_VALUE;
        for (CacheChange c : changesByKeyHash.valueCollection()) {
            max_seq_num = Math.max(max_seq_num, ((com.quavivex.cafe.ddsi.entities.CacheChange) c).sequenceNumber);
        }
        if (max_seq_num == Long.MIN_VALUE) {
            max_seq_num = 0;
        }
        return max_seq_num;
    }    
}
