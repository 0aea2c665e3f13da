/*
 * Declares the operations a participant offers for its configuration, networking, channels and
 * discovery state, so callers can work with any participant implementation through this one type.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredParticipantData;
import com.quavivex.cafe.ddsi.protocol.channels.ChannelManagerInterface;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.NetworkInterfaceUtils;

import java.util.Map;

/**
 * Common supertype of DDSI participant objects.
 * 
 */
public interface Participant2 {

    public abstract boolean isEnabled();

    DDSIConfiguration getConfiguration();

    NetworkInterfaceUtils getUtilities();

    /**
     * Declared to throw CreationException, so callers must handle a channel that could not be
     * created.
     */
    ChannelManagerInterface createChannel() throws CreationException;

    /**
     * Retrieves the data of the discovered participants by GUID.
     */
    public Map<GUID_t, DiscoveredParticipantData> getEndpointsByGuid();

    public SpdpParticipantReader getStatistics();

    /**
     * Returns a Participant2 and may throw any checked Exception, which callers must catch or
     * declare.
     */
    public abstract Participant2 withDefaults() throws Exception;

    public abstract void terminate();

    public abstract Locator[] getMetatrafficUnicastLocatorList();

}
