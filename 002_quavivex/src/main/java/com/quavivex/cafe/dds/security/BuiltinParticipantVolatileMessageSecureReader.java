/*
 * Reliable stateful secure reader for the builtin participant volatile message secure endpoint.
 * The constructor only forwards its arguments to SecureStatefulReliableReader. The class adds the
 * two SecureReader answers: a single property naming this builtin endpoint, and a false answer to
 * shouldSendCryptoTokens. The volatile message secure writer is the channel CryptoManagerForReader
 * uses to send datareader crypto tokens.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.AbstractDiscoveryParticipant;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;

import java.util.ArrayList;
import java.util.Collection;

import org.omg.dds.core.Duration;
import org.omg.dds.security.Property;

public class BuiltinParticipantVolatileMessageSecureReader extends SecureStatefulReliableReader implements SecureReader {
	/**
	 * Reader constructor.
	 * 
	 * @param guid
	 * 
	 * @param defaultUnicastLocatorList
	 * @param defaultMulticastLocatorList
	 * @param topicKind
	 * @param expectsInLineQos
	 * @param heartbeatResponsedelay
	 *            delay applied before sending out any ACKNACK message
	 * @param heartbeatSuppressionDuration
	 * @param QoS
	 * @param parentParticipant
	 * @param cache
	 * @param eventsManager
	 *            the associated DDSI reader events manager to schedule events
	 */
	public BuiltinParticipantVolatileMessageSecureReader(GUID_t guid,
														 Locator[] defaultUnicastLocatorList,
														 Locator[] defaultMulticastLocatorList,
														 int topicKind,
														 boolean expectsInLineQos,
														 Duration heartbeatResponsedelay,
														 Duration heartbeatSuppressionDuration,
														 TLongObjectMap<Parameter<?>> QoS,
														 AbstractDiscoveryParticipant<?, ?, ?> parentParticipant,
														 DDSIReaderHistoryCache cache,
														 DDSIReaderEventsManager eventsManager) {
		super(guid, defaultUnicastLocatorList, defaultMulticastLocatorList, topicKind, expectsInLineQos, heartbeatResponsedelay, heartbeatSuppressionDuration, QoS, parentParticipant, cache, eventsManager);
	}

	@Override
	public Collection<Property> getCryptoProperties() {
		// Sized for the one property returned, whose value is this endpoint's builtin name under
		// the dds.sec.builtin_endpoint_name key.
		Collection<Property> props = new ArrayList<Property>(1);
		props.add(new Property(
				"dds.sec.builtin_endpoint_name",
				"BuiltinParticipantVolatileMessageSecureReader"));
		return props;
	}

	@Override
	public boolean shouldSendCryptoTokens() {
		// Always false for this endpoint, whatever writer it is matched with.
		return false;
	}
}
