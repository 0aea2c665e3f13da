/*
 * Threaded writer, created with no events argument, that also hands out sequential ids from an
 * atomic counter.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.entities.ManagedParticipant;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;

import java.util.concurrent.atomic.AtomicLong;

public final class SequencedParticipant extends com.quavivex.cafe.ddsi.entities.ThreadedWriter {
	private AtomicLong counter = new AtomicLong (1);

	public SequencedParticipant(EntityKey guid,
			Locator[] unicastLocatorList,
			TLongObjectMap<Parameter<?>> qos,
			ManagedParticipant<?,?,?> participant,
			DDSIWriterHistoryCache history) {
		super(guid, unicastLocatorList, qos, participant, history, null);
	}

	/**
	 * Returns 1, then 2, 3 and so on. getAndIncrement keeps each value unique across threads.
	 */
	public final long nextId () { return counter.getAndIncrement(); };
}
