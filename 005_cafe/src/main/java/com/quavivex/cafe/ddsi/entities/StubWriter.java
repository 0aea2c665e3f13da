/*
 * A ReaderProxy built only from locators, QoS and an entity key, whose every overridden operation
 * either does nothing or returns a fixed value.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.data.FragmentData;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.set.TLongSet;

import java.util.Set;
import java.util.concurrent.TimeoutException;

public final class StubWriter extends ReaderProxy {

	public StubWriter(EntityKey entityKey, Locator[] unicastLocators,
			Locator[] multicastLocators, TLongObjectMap<Parameter<?>> qos) {
		super(unicastLocators, multicastLocators, qos, entityKey);

	}

	@Override
	public final TLongSet getRequestedSeqNums() {
		// Returns null rather than an empty set.
		return null;
	}

	@Override
	public final void requestChanges(long[] set) {

	}

	@Override
	public final void clearRequests() {

	}

	@Override
	public final void sendChange(CacheChange change) throws TimeoutException {

	}

	@Override
	public final void removeChange(long seqNum) {

	}

	@Override
	public final long[] getMissingSeqNums() {

		return null;
	}

	@Override
	public final boolean hasChange(long seqNum) {

		// Reports every sequence number as present, whatever value is asked for.
		return true;
	}

	@Override
	public final CacheChange getChange(Long seqNum) {

		// Always null, even though hasChange claims every change exists.
		return null;
	}

	@Override
	public final Set<FragmentData> getChangeFragments() {

		return null;
	}

	@Override
	public final boolean isPending() {

		return false;
	}

	@Override
	public final long getHighestAcked() {

		// Always 0, whatever has been sent.
		return 0;
	}

}
