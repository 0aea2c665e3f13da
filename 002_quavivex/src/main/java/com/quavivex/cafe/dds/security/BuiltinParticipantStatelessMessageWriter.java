package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.entities.AbstractDiscoveryParticipant;
import com.quavivex.cafe.ddsi.entities.BesteffortWriter;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Best-effort writer for participant stateless messages. It keeps its own counter for message
 * identities.
 */
public class BuiltinParticipantStatelessMessageWriter extends BesteffortWriter {

	/**
	 * Starts at 1, so the first identity sequence number handed out is 1.
	 */
	private AtomicLong message_identity_sequence_number = new AtomicLong(1);

	/**
	 * Writer constructor
	 * 
	 * @param {@link
	 *            GUID_t} guid_t global unique identifier of the endpoint
	 * @param unicastLocatorList
	 *            {@link Locator}[] list of unicast locators (transport,
	 *            address,port) where data has to be sent
	 * @param multicastLocatorList
	 *            {@link Locator}[] list of multicast locators (transport,
	 *            address,port) where data has to be sent
	 * @param topicKind
	 *            The kind associated with the topic
	 * @param pushMode
	 *            DDS usually operates in a push mode.
	 * @param parentParticipant
	 *            Reference to the participant to which this endpoint belongs
	 * @param historyCache
	 *            a {@link DDSIWriterHistoryCache} implementation
	 * @param eventsManager
	 *            the {@link DDSIWriterEventsManager} handling writer events
	 */
	public BuiltinParticipantStatelessMessageWriter(GUID_t guid_t,
			Locator[] unicastLocatorList, Locator[] multicastLocatorList,
			int topicKind, boolean pushMode,
			TLongObjectMap<Parameter<?>> QoS,
			AbstractDiscoveryParticipant<?,?,?> parentParticipant,
			DDSIWriterHistoryCache historyCache,
			DDSIWriterEventsManager eventsManager) {
		super(guid_t, unicastLocatorList, multicastLocatorList, topicKind,
				pushMode, QoS, parentParticipant, historyCache, eventsManager);
	}
	
	/**
	 * getAndIncrement returns 1, then 2, then 3. Being atomic, concurrent callers never receive
	 * the same number.
	 */
	public long getNextMessageIdentitySequenceNumber(){
		return message_identity_sequence_number.getAndIncrement();
	}

}
