/*
 * Declares the smallest participant view others rely on: transport flags, configuration, network
 * and channel managers, discovered remote participants, the built-in SPDP participant reader, and
 * start and shutdown.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.protocol.channels.ChannelsManager;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.NetworkManager;

import java.util.Map;

public interface MinimumParticipant {

    public boolean isTCP();
    public boolean isUDP_UNICAST();
    public DDSIConfiguration getConfig();
    public NetworkManager getNetManager();
    public ChannelsManager getChannelsManager();
    /**
     * Remote participants are keyed by their full GUID_t.
     */
    public Map<GUID_t, SPDPdiscoveredParticipantData> getRemoteParticipants();
    public SPDPbuiltinParticipantReader getSPDPbuiltinParticipantReader();
    public MinimumParticipant startCommunication() throws Exception;
    public void terminate();
    public Locator[] getMetatrafficUnicastLocatorList();
}
