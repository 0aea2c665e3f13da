/*
 * Provides a reader proxy for a remote reader that keeps no acknowledgement or resend bookkeeping,
 * with every reliability hook of ReaderProxy overridden to do nothing. Queries answer as if
 * nothing were pending: the change, sequence-number and fragment queries return null, is_acked is
 * always true, the queue is never full and the unacked count is zero. Callers of
 * requested_changes, unacked_changes, getChange and requested_fragments must handle null.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.data.FragmentData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.set.TLongSet;

import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;

public class BestEffortReaderProxy extends ReaderProxy {

	/**
	 * The remote GUID goes after the locator lists and QoS because that is the parent
	 * constructor's argument order.
	 */
	public BestEffortReaderProxy(GUID_t remoteReaderGuid, Locator[] defaultUnicastLocatorList, 
			Locator[] defaultMulticastLocatorList,  TLongObjectMap<Parameter<?>> QoS, boolean expectsInlineQos) {
		super(defaultUnicastLocatorList, defaultMulticastLocatorList, QoS, remoteReaderGuid, expectsInlineQos);
	}

	@Override
	public TLongSet requested_changes() {
		// does nothing
		return null;
	}

	@Override
	public void requested_changes_set(long[] req_seq_num_set) {
		// does nothing
	}

	@Override
	public void clean_requested_changes() {
		// does nothing
	}

	/**
	 * Ignores max_blocking_time and never throws the declared TimeoutException, so it returns at
	 * once.
	 */
	@Override
	public void unacked_change_set(CacheChange change, Duration max_blocking_time) throws TimeoutException {
		// does nothing
	}

	@Override
	public void acked_changes_set(long committed_seq_num) {
		// does nothing
	}

	@Override
	public long[] unacked_changes() {
		// does nothing
		return null;
	}

	/**
	 * Returns true for every sequence number without any lookup, so no change is ever reported as
	 * pending for this reader.
	 */
	@Override
	public boolean is_acked(long seq_num) {
		// does nothing
		return true;
	}

	@Override
	public CacheChange getChange(Long seq_num) {
		// does nothing
		return null;
	}

	@Override
	public Set<FragmentData> requested_fragments() {
		// does nothing
		return null;
	}

	@Override
	public boolean isReliabilityQueueFull() {
		// does nothing
		return false;
	}
	
	@Override
	public long nb_unacked_changes() {
		return 0;
	}

}
