package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.protocol.channels.ChannelsManager;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.NetworkManager;

import java.util.Map;

/**
 * The core of a DDSI participant: exposes common methods of all DDSI
 * Participants.
 * 
 */
public interface MinimumParticipant
{

	/**
	 * Get the transport used for communication
	 */
	public boolean isTCP();

	/**
	 * Retrieve the participant programatic configuration
	 */
	public DDSIConfiguration getConfig();

	/**
	 * Get the network manager
	 */
	public NetworkManager getNetManager();

	/**
	 * Get the channel manager
	 */
	public ChannelsManager getChannelsManager();

	/**
	 * Get the remote participants
	 */
	public Map<GUID_t, SPDPdiscoveredParticipantData> getRemoteParticipants();

	/**
	 * Get the discovery Reader
	 */
	public SPDPbuiltinParticipantReader getSPDPbuiltinParticipantReader();

	/**
	 * Start the communication of the participant.
	 */
	public MinimumParticipant startCommunication()
	    throws Exception;

	/**
	 * Stop timers/channels/threads.
	 */
	public void terminate();
}
