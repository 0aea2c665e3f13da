/*
 * Tracks a single value for a best-effort remote writer: the highest sequence number seen.
 * Received changes and lost-change updates can both raise it, and available_change_max reads it
 * back. All three methods synchronize on the proxy, so each compare and assign happens atomically.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;

public class BestEffortWriterProxy extends WriterProxy {

	// highest sequence number seen as available from the remote writer
	long availableChangeMax = Long.MIN_VALUE;

	public BestEffortWriterProxy(GUID_t remoteWriterGuid, Locator[] defaultUnicastLocatorList, 
			Locator[] defaultMulticastLocatorList, TLongObjectMap<Parameter<?>> QoS) {
		super(defaultUnicastLocatorList, defaultMulticastLocatorList, QoS, remoteWriterGuid);
	}

	/**
	 * WriterProxy method available_change_max
	 */
	@Override
	public synchronized long available_change_max() {
		// Returns Long.MIN_VALUE until a change or lost-change update has been recorded.
		return availableChangeMax;
	}

	/**
	 * WriterProxy method lost_changes_update, with Best Effort behavior
	 */
	
	@Override
	public synchronized void lost_changes_update(long first_available_seq_num) {
		// Only ever raises the maximum: with a maximum of 7, an update of 5 is ignored while 9
		// moves it to 9.
		if(first_available_seq_num > availableChangeMax)
			availableChangeMax = first_available_seq_num;
	}


	/**
	 * WriterProxy method received_change_set
	 */
	
	@Override
	public synchronized void received_change_set(long seq_num) {
		// A received change that arrives out of order with a lower number leaves the maximum
		// unchanged.
		if(seq_num > this.availableChangeMax)
			availableChangeMax = seq_num;
	}
}
