/*
 * Declares accessors for the enabled flag, configuration, a NetworkInterfaceSelector, the channel
 * manager, remote ParticipantData2 keyed by Guid and an SpdpParticipantReader, plus copy, which
 * may throw, and terminate.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.data.ParticipantData2;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.protocol.channels.ChannelManager;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.NetworkInterfaceSelector;

import java.util.Map;

public interface Context {

	boolean isEnabled();

	DDSIConfiguration getConfiguration();

	NetworkInterfaceSelector getClock();

	ChannelManager getChannel();

	Map<Guid, ParticipantData2> getRemoteProxies();
	
	SpdpParticipantReader getScheduler();

	Context copy() throws Exception;

	void terminate();
	
}
