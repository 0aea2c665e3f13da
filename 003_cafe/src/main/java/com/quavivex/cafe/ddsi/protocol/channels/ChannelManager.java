package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.entities.RemoteEntity;
import com.quavivex.cafe.ddsi.entities.data.ParticipantData2;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.SubMessage;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.List;

import org.jboss.netty.channel.Channel;

/**
 * Owns one participant's UDP receive sockets and per-locator outgoing channels. All send methods
 * take a list of SubMessages for one destination. The *Locator methods return null when no channel
 * could be created.
 */
public interface ChannelManager {

	/**
	 * Creates a Unicast Channel
	 * @param port is the port to listen on
	 * @return the locator to listen on or NULL if a problem occurred binding the port
	 * @throws CreationException
	 */
	public Locator[] bindUnicast(int port) throws CreationException;

	/**
	 * Creates an incoming Channel, which listen on the specified port.
	 * @param address is the the address to listen on
	 * @param port is the port to listen on
	 * @return a Locator specifying the created listening point or NULL if a problem occurred binding the port
	 * @throws CreationException
	 */
	public abstract Locator createIncomingChannel(InetAddress address, int port) throws CreationException ;

	/**
	 * Allow Participant to join an additional multicast group
	 * @param address the multicast group to join
	 * @param port the port on which join the multicast group
	 * @param networkInterfaces the Network Interfaces to use to join the group. If this list is null or empty, the group is joined without specifying an interface
	 * @return the Locator of the multicast group or NULL if a problem occurred
	 * @throws CreationException
	 */
	public abstract Locator joinMulticastGroup(InetAddress address, int port,
			List<NetworkInterface> networkInterfaces) throws CreationException;

	/**
	 * Write the specified SubMessages on the outgoing channel relative to the specified locator.
	 * @param submessages  a list of SubMessage to send
	 * @param targetLocator the locator the messages will be sent to
	 */
	public abstract void sendToLocator(List<SubMessage> submessages, Locator targetLocator);

	/**
	 * Write the specified SubMessages on the outgoing channel for the specified remote Participant [the channel for a metatraffic unicast locator]
	 * @param submessages a list of SubMessage to send
	 * @param targetParticipant the participant the messages will be sent to
	 */
	public abstract void sendToParticipant(List<SubMessage> submessages, ParticipantData2 targetParticipant);

	/**
	 * Write the specified SubMessages on the outgoing multicast channel to SPDP Address
	 * @param submessages a list of SubMessage to send
	 */
	public abstract void sendToMulticast(List<SubMessage> submessages);

	/**
	 * Write the specified SubMessages on the outgoing channel for the specified remote Entity.
	 * If the Entity has more than one possible Locator, one is selected.
	 * @param submessage a list of SubMessage to send
	 * @param targetEntity the entity the messages will be sent to
	 */
	public abstract void sendToRemoteEntity(List<SubMessage> submessage, RemoteEntity targetEntity);

	/**
	 * Write the specified SubMessages on the outgoing channel for the specified remote Endpoints (all a part of the same Participant).
	 * The Message is sent once to each Locator resolved for the Endpoints.
	 * @param submessages a list of SubMessage to send
	 * @param targetEndpoints a collection of remote Endpoint the Messages will be sent to
	 */
	public abstract void sendToEndpoints(List<SubMessage> submessages, Collection<? extends RemoteEntity> targetEndpoints);

	/**
	 * Close a specific incoming channel. This will unbind the NIC from the receiving port.
	 * @param incomingChannelLocator
	 */
	public abstract void closeIncomingChannel(Locator incomingChannelLocator);

	/**
	 * Close a specific outgoing channel.
	 * @param outgoingChannelLocator
	 */
	public abstract void closeOutgoingChannel(Locator outgoingChannelLocator);

	/**
	 * Unbind all the incoming channel and close all outgoing channel
	 */
	public abstract void close2();

	/**
	 * UDP-Only
	 * @param data
	 * @param senderChannel
	 */
	public abstract void onBytesReceived(byte[] data, Channel senderChannel);
	
	/**
	 * UDP-Only
	 * @param guid
	 * @param senderChannel
	 */
	public abstract void onGuidChannel(Guid guid, Channel senderChannel);
	
	/**
	 * Removes the association between Channels and Locators.
	 * @param incomingLocator
	 */
	public void unbindLocators(Locator[] incomingLocator);
	/**
	 * UdpChannelManager always returns null here and from channelsFor, so callers of that
	 * implementation must handle null.
	 */
	public Channel channelFor(Guid guid);
	/**
	 * Looks up channels by raw locator bytes. UdpChannelManager does not implement this and
	 * returns null.
	 */
	public Channel[] channelsFor(byte[] locator);
}
