/*
 * A writer for the builtin participant volatile secure endpoint: it describes itself with one
 * endpoint-name property, reports itself as not authenticated, and hands out message sequence
 * numbers from its own counter. SecureDataReader takes a number from nextSequenceNumber for each
 * crypto-token message it pushes through this writer.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.entities.DdsiParticipant;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;

import gnu.trove.map.TLongObjectMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

import org.omg.dds.core.Duration;
import org.omg.dds.security.Property;

public final class SecureBuiltinWriter extends ConditionalSecureWriter implements CryptoHandleProvider{

	private AtomicLong nextSequence = new AtomicLong(1);

	public SecureBuiltinWriter(
			GUID_t guid,
			Duration heartbeatPeriod,
			Duration nackResponseDelay,
			TLongObjectMap<TypedParameter<?>> typedParameters,
			DdsiParticipant<?, ?, ?> participant,
			DDSIWriterHistoryCache writerHistoryCache) {
		super(guid, heartbeatPeriod, nackResponseDelay, typedParameters,
				participant, writerHistoryCache, null);
	}

	
	@Override
	public final Collection<Property> getProperties() {
		final ArrayList<Property> props = new ArrayList<Property>(1);
		props.add(new Property("dds.sec.builtin_endpoint_name", "BuiltinParticipantVolatileMessageSecureWriter"));
		return props;
	}

	@Override
	public final boolean isAuthenticated() {
		return false;
	}


	/**
	 * getAndIncrement is atomic, so concurrent callers each receive a distinct number: starting
	 * from the counter's initial 1, the calls return 1, then 2, then 3.
	 */
	public final long nextSequenceNumber() {
		return nextSequence.getAndIncrement();
	}

}
