/*
 * Declares the contract for the transport layer. It opens incoming unicast or multicast channels
 * and reports the locators they listen on. It sends lists of submessages to all remote
 * participants, to one participant, to a locator, or to one or more proxies, and it closes
 * channels. It also records which channel belongs to a participant address or entity GUID, so
 * replies can reuse that connection.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.entities.Proxy;
import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.SubMessage;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.List;

import org.jboss.netty.channel.Channel;

public interface ChannelsManager {

	/**
	 * The port-only form returns an array of locators, while the address-specific form returns a
	 * single locator.
	 */
	public Locator[] createUnicastIncommingChannel(int port) throws CreationException;
	public Locator createUnicastIncommingChannel(InetAddress address, int port) throws CreationException;
	public Locator createMulticastIncommingChannel(InetAddress address, int port, List<NetworkInterface> networksInterfaces) throws CreationException;
	
	/**
	 * Each send method takes forceFlush, which lets the caller ask for the submessages to go out
	 * at once instead of waiting.
	 */
	public void sendToRemoteParticipants(List<SubMessage> submessages,boolean forceFlush);
	public void sendToRemoteParticipant(List<SubMessage> submessages, SPDPdiscoveredParticipantData participant, boolean forceFlush);
	public void sendToLocator(List<SubMessage> submessages, Locator locator,boolean forceFlush);
	public void sendToEntity(List<SubMessage> submessages, Proxy entity,boolean forceFlush);
	public void sendToEntities(List<SubMessage> submessages, Collection<? extends Proxy> entities,boolean forceFlush);
	
	public void closeIncomingChannel(Locator locator);
	public void closeOutgoingChannel(Locator locator);
	public void closeAll();
	
    /**
     * Participant connections are registered by a raw address byte array but removed by GUID
     * through unregisterParticipantConnection.
     */
    void registerParticipantConnection(byte[] address,Channel client);
    void registerEntityConnection(GUID_t guid, Channel client);
    
    public void resetTransportProperties(Locator[] dataOptions);
	Channel unregisterParticipantConnection(GUID_t guid);
	/**
	 * Removes every entity connection that shares the given GUID prefix and returns the channels
	 * it removed.
	 */
	Channel[] unregisterEntitiesConnections(byte[] guidPrefix);
	
}
