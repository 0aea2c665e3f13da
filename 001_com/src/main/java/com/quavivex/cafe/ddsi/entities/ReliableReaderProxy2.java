/*
 * Defines a reader that passes true and a null last argument to the FragmentAwareReader
 * constructor and routes every incoming change through routeChange, ignoring the writer argument.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;

import gnu.trove.map.TLongObjectMap;

public class ReliableReaderProxy2 extends FragmentAwareReader {

	public ReliableReaderProxy2(final GUID_t guid,
			final TLongObjectMap<TypedParameter<?>> propList,
			final DdsiParticipant<?, ?, ?> participant,
			final DDSIReaderHistoryCache hCache) {
		super(guid, true, propList, participant, hCache, null);
	}

	@Override
	public final void handleChange(CacheChange change, Writer w) {
		routeChange(change);
	}
}
