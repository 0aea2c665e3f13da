/*
 * An asynchronous writer that hands out its own sequence numbers from an AtomicLong starting at 1,
 * so concurrent callers of nextSequenceNumber each get a distinct value without locking.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.entities.AsyncWriter;
import com.quavivex.cafe.ddsi.entities.DdsiParticipant;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;

import gnu.trove.map.TLongObjectMap;

import java.util.concurrent.atomic.AtomicLong;

public final class SecureWriterEntity
		extends AsyncWriter {

	private AtomicLong sequenceCounter2;

	public SecureWriterEntity(GUID_t guid,
			TLongObjectMap<TypedParameter<?>> parameters,
			DdsiParticipant<?, ?, ?> p,
			DDSIWriterHistoryCache history) {
		super(guid, parameters, p, history, null);
		sequenceCounter2 = new AtomicLong(1);
	}

	public final long nextSequenceNumber() {
		// getAndIncrement returns the value before the increment: the first call gives 1, the
		// second 2.
		return sequenceCounter2.getAndIncrement();
	}

}
