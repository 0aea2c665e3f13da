/*
 * Abstract EntityBase subclass that adds public, directly mutable fields for state, priority,
 * unicast and multicast locators, a topic and a long-keyed QoS parameter map, built from a GUID
 * and managing participant.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;

/**
 * Base class for entities that carry locators, a topic and QoS parameters.
 */
public abstract class Entity2 extends EntityBase {

    public int state;
    public int priority;
    public Locator[] unicastLocatorList;
    public Locator[] multicastLocatorList;
    public DDSITopic topic;
    public TLongObjectMap<Parameter<?>> QoS;

    protected Entity2(EntityKey guid, ManagedParticipant<?, ?, ?> manager) {
        super(guid, manager);
    }
}
