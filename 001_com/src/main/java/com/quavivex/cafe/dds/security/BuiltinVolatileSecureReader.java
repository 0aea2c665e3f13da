/*
 * A reliable secure reader for the participant volatile message channel: it passes no events
 * manager to its parent and reports itself as unauthenticated. It also advertises one builtin
 * endpoint name property, which the parent constructor hands to its crypto manager.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.DdsiParticipant;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;

import gnu.trove.map.TLongObjectMap;

import java.util.ArrayList;
import java.util.Collection;

import org.omg.dds.core.Duration;
import org.omg.dds.security.Property;

public final class BuiltinVolatileSecureReader extends SecureReliableReader implements SecureReader {
	
	public BuiltinVolatileSecureReader(final GUID_t aReaderGUID, final Duration ackNackResponseDelay, final TLongObjectMap<TypedParameter<?>> readerQoS, final DdsiParticipant<?, ?, ?> participant, final DDSIReaderHistoryCache cache) {
		super(aReaderGUID, ackNackResponseDelay, readerQoS, participant, cache, null);
	}
	
	@Override
	public final Collection<Property> getProperties() {
		// Capacity 1 fits the single property. SecureReliableReader's constructor calls this
		// method, so the name reaches the SecureDataReader that constructor creates.
		final ArrayList<Property> properties = new ArrayList<Property>(1);
		properties.add(new Property("dds.sec.builtin_endpoint_name", "BuiltinParticipantVolatileMessageSecureReader"));
		return properties;
	}
	
	@Override
	public final boolean isAuthenticated() {
		// The parent's addWriterProxy passes this value to matchWriter, so this reader matches
		// writers as unauthenticated.
		return false;
	}

}
