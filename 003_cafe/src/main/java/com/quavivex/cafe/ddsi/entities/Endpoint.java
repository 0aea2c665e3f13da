/*
 * Holds what local endpoints add to EntityBase: entity kind and index, unicast and multicast
 * locator lists, the topic, and a QoS map keyed by long.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;

import gnu.trove.map.TLongObjectMap;

public abstract class Endpoint extends EntityBase {
    public int entityKind;
    public int entityIndex;
    public Locator[] unicastLocatorList;
    public Locator[] multicastLocatorList;
    protected DDSITopic topic;
    protected TLongObjectMap<PidValue<?>> QoS;

    protected Endpoint(Guid id, DomainEntities<?, ?, ?> e) {
        super(id, e);
    }
}
