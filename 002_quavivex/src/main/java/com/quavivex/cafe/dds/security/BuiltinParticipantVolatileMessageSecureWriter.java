package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.entities.AbstractDiscoveryParticipant;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

import org.omg.dds.core.Duration;
import org.omg.dds.security.Property;

/**
 * Reliable secure writer for participant volatile messages. It also numbers the message identities
 * it sends.
 */
public class BuiltinParticipantVolatileMessageSecureWriter extends SecureStatefulReliableWriter implements SecureWriter {

	/**
	 * Starts at 1, so the first message identity sequence number is 1.
	 */
	private AtomicLong message_identity_sequence_number = new AtomicLong(1);

	/**
	 * Writer constructor
	 * @param {@link GUID_t} guid_t global unique identifier of the endpoint
	 * @param unicastLocatorList {@link Locator}[] list of unicast locators (transport, address,port) where data has to be sent
	 * @param multicastLocatorList {@link Locator}[] list of multicast locators (transport, address,port) where data has to be sent
	 * @param topicKind The kind associated with the topic
	 * @param pushMode DDS usually operates in a push mode.
	 * @param parentParticipant Reference to the participant to which this endpoint belongs
	 * @param historyCache a {@link DDSIWriterHistoryCache} implementation
	 * @param eventsManager the {@link DDSIWriterEventsManager} handling writer events
	 */
	public BuiltinParticipantVolatileMessageSecureWriter(
			GUID_t guid_t, 
			Locator[] unicastLocatorList,
			Locator[] multicastLocatorList,
			int topicKind,
			boolean pushMode,
			Duration nackResponseDelay, 
			Duration nackSuppressionDuration, 
			Duration heartbeatPeriod, 
			TLongObjectMap<Parameter<?>> QoS,
			AbstractDiscoveryParticipant<?,?,?> parentParticipant, 
			DDSIWriterHistoryCache historyCache,
			DDSIWriterEventsManager eventsManager) {
		super(guid_t, unicastLocatorList, multicastLocatorList, topicKind, pushMode, nackResponseDelay, nackSuppressionDuration, heartbeatPeriod, QoS, parentParticipant, historyCache, eventsManager);
	}

	/**
	 * A single property naming this builtin endpoint to the crypto plugin.
	 */
	@Override
	public Collection<Property> getCryptoProperties() {
		Collection<Property> props = new ArrayList<Property>(1);
		props.add(new Property(
				"dds.sec.builtin_endpoint_name",
				"BuiltinParticipantVolatileMessageSecureWriter"));
		return props;
	}

	/**
	 * This builtin endpoint always reports that no crypto tokens should be sent for it.
	 */
	@Override
	public boolean shouldSendCryptoTokens() {
		return false;
	}

	/**
	 * Atomic getAndIncrement gives 1, 2, 3 and so on, with no number repeated across threads.
	 */
	public long getNextMessageIdentitySequenceNumber(){
		return message_identity_sequence_number.getAndIncrement();
	}
}
