/*
 * Tracks, on the writer side, the reliability state of one remote reader: the sequence numbers and
 * fragments it asked to be resent, and the sent changes it has not yet acknowledged. A writer
 * queues each sent change with unacked_change_set, records resend requests with
 * requested_changes_set, and drops everything up to a committed sequence number with
 * acked_changes_set, which also wakes threads waiting on this proxy. Every method except
 * nb_unacked_changes synchronizes on the proxy. The accessors return the live internal
 * collections, not copies.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.entities.data.FragmentData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.THashSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;
import org.slf4j.Logger;

/*
 * The class ReliableReaderProxy provides the means to store 
 * the state of a remote RTPS Reader endpoint to be tracked by an RTPS Writer
 */
public class ReliableReaderProxy extends ReaderProxy {
	
	private static final Logger LOG = Loggers.LOGGER_ENTITES;
	/**
	 * Map from sequence number to change that also acts as a cache Collection, so a history cache
	 * can fill it through add. Adding a change whose sequence number is already present replaces
	 * the earlier entry.
	 */
	public static class ReliabilityQueue extends TLongObjectHashMap<CacheChange>
			implements com.quavivex.cafe.ddsi.Collection<com.quavivex.cafe.ddsi.CacheChange> {
		
		@Override
		public boolean add(com.quavivex.cafe.ddsi.CacheChange val) {
			// The cast requires each added change to be this package's CacheChange; any other kind
			// throws ClassCastException.
			CacheChange changeImpl = (CacheChange) val;
			super.put(changeImpl.sequenceNumber, changeImpl);
			return true;
		}
		
	}
	/*
	 * requested_changes_*: The set of sequence numbers
	 * corresponding to changes in the WriterHistoryCache 
	 * that the RTPS Reader has requested to be resent.
	 */
	protected TLongSet requested_changes = new TLongHashSet(50);
	
	/**
	 * Fragments the reader asked to be resent; clean_requested_changes clears them together with
	 * requested_changes.
	 */
	protected Set<FragmentData>requested_fragments = new THashSet<FragmentData>();
	
	/* unacked_changes: The set of sequence numbers
	 * corresponding to changes in the WriterhistoryCache 
	 * that have not been acknowledged by the RTPS Reader.
	 * (that is, they are the sequence numbers from the 
	 * WriterhistoryCache that are greater than 
	 * highestSeqNumAcknowledged and not present in the
	 * "acked_changes_set" of the RTPS AckNack message) .
	 */
	protected ReliabilityQueue unacked_changes = new ReliabilityQueue();
	
	/**
	 * Maximum number of unacknowledged changes. A negative value means no limit, and 0 makes the
	 * queue always full.
	 */
	protected int reliabilityQueueSize;

    public ReliableReaderProxy(final GUID_t remoteReaderGuid, final Locator[] defaultUnicastLocatorList,
            final Locator[] defaultMulticastLocatorList, TLongObjectMap<Parameter<?>> QoS,boolean expectsInlineQos, final Collection<CacheChange> unacked_changes,int relibilityQueueSize) {
        super(defaultUnicastLocatorList, defaultMulticastLocatorList, QoS, remoteReaderGuid, expectsInlineQos);
        this.unacked_changes = new ReliabilityQueue();
        // The passed collection may be null, which gives an empty queue. Entries are keyed by
        // sequence number, so of two changes with the same number only the later one is kept.
        if (unacked_changes != null) {
            for (CacheChange change : unacked_changes) {
                this.unacked_changes.put(change.sequenceNumber, change);
            }
        }
        reliabilityQueueSize = relibilityQueueSize;
    }
	/**
	 * Returns the live set, so later requests and clears are visible through it.
	 */
	@Override
	public synchronized TLongSet requested_changes() {
		return requested_changes;
	}
	
	@Override
	public synchronized void requested_changes_set(long[] req_seq_num_set) {
		for (long seq_num:req_seq_num_set) {
			requested_changes.add(seq_num);
		}
	}
	@Override
	public synchronized void clean_requested_changes() {
		requested_changes.clear();
		requested_fragments.clear();
	}
	
	@Override
	public synchronized void unacked_change_set(CacheChange change, Duration timeout) throws TimeoutException {
		if ((reliabilityQueueSize >= 0) && (unacked_changes.size() >= reliabilityQueueSize)) {
			LOG.error("INTERNAL ERROR: The local reliability queue for remote Reader {} is full",remoteGuid);
			throw new TimeoutException();
		}
		unacked_changes.put(change.sequenceNumber,change);
	}

    @Override
    public synchronized void acked_changes_set(long committed_seq_num) {
        TLongIterator it = unacked_changes.keySet().iterator();
        while (it.hasNext()) {
            Long seq_num = it.next();
            if ((long) seq_num <= committed_seq_num) {
                it.remove();
            }
        }
        it = requested_changes.iterator();
        while (it.hasNext()) {
            Long seq_num = it.next();
            if ((long) seq_num <= committed_seq_num) {
                it.remove();
            }
        }
        this.notifyAll();
    }
    
    
    @Override
	public synchronized long[] unacked_changes() {
		return unacked_changes.keys();
	}
	
	/**
	 * Returns the live queue. reset replaces it, so a reference obtained before reset no longer
	 * reflects the proxy.
	 */
	public synchronized ReliabilityQueue unacked_changesMap() {
		return unacked_changes;
	}
	
	
	@Override
	public synchronized boolean is_acked(long seq_num) {
		return !unacked_changes.containsKey(seq_num);
	}
	
	@Override
	public synchronized CacheChange getChange(Long seq_num) {
		return  unacked_changes.get(seq_num);
	}
	
	@Override
	public synchronized Set<FragmentData> requested_fragments() {
		return requested_fragments;
	}
	
	@Override
	public synchronized boolean isReliabilityQueueFull() {
		return (reliabilityQueueSize >= 0) && (unacked_changes.size() >= reliabilityQueueSize);
	}
	@Override
	public long nb_unacked_changes() {
		return unacked_changes.size();
	}
	/**
	 * Discards the current queue and fills a new one with every historical change the cache
	 * reports, so the acknowledgements recorded so far are forgotten.
	 */
	protected synchronized void reset(DDSIWriterHistoryCache cache) {
		unacked_changes = new ReliabilityQueue();
		cache.get_historical_changes(unacked_changes);
	}
}
