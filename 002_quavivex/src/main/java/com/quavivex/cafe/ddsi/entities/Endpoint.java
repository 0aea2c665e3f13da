/*
 * Abstract base for endpoints, holding the topic, reliability level, unicast and multicast
 * locators and QoS parameters on top of an Entity's GUID and parent participant.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;

public abstract class Endpoint extends Entity{
    public int topicKind;
    public int reliabilityLevel;
    public Locator unicastLocatorList[];
    public Locator multicastLocatorList[];
    public DDSITopic topic;
    /**
     * QoS parameters kept in a Trove map keyed by primitive long.
     */
    public TLongObjectMap<Parameter<?>> QoS;
    
    protected Endpoint(GUID_t guid, AbstractDiscoveryParticipant<?, ?, ?> parentParticipant){
        super(guid,parentParticipant);
    }
}
