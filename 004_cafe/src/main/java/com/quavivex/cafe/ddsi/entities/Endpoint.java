/*
 * Abstract base for endpoints: holds topic kind, reliability level, unicast and multicast locator
 * arrays, a topic and a long-keyed QoS parameter map, and passes the GUID and owning participant
 * to Entity.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;

/**
 * This class represents the DDSIEndpoints.
 *
 */
public abstract class Endpoint extends Entity {
	
	public int topicKind;
	public int reliabilityLevel;
	public Locator[] unicastLocatorList;
	public Locator[] multicastLocatorList;
	
	protected DDSITopic topic;
	protected TLongObjectMap<Parameter<?>> QoS;
	/**
	 * Only subclasses can construct an endpoint; the locator arrays, topic and QoS map stay null
	 * until set.
	 */
	protected Endpoint(GUID_t guid, AbstractDiscoveryParticipant<?,?,?> participant){
		super(guid,participant);
	}
}
