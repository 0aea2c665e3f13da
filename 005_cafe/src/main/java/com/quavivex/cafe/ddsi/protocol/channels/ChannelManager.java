/*
 * Defines the contract for a component that opens network channels and reports them as Locators,
 * sends lists of submessages to everyone, to a participant, to a locator or to remote endpoints,
 * sends raw bytes on a given channel, looks channels up, and closes or removes them.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.entities.RemoteEndpoint;
import com.quavivex.cafe.ddsi.entities.data.ParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.SubMessage;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.List;

import org.jboss.netty.channel.Channel;

public interface ChannelManager {
	Locator[] createLocators(int enabledOptions) throws CreationException;
	/**
	 * Both creation methods return the Locator that identifies the new channel, or throw
	 * CreationException.
	 */
	Locator createChannel(InetAddress multicastAddress, int port) throws CreationException;
	Locator createMulticastChannel(InetAddress multicastAddress, int port, List<NetworkInterface> multicastInterfaces) throws CreationException;
	void sendMessages(List<SubMessage> messages);
	void sendMessagesWithEntity(List<SubMessage> messages, ParticipantData key);
	void sendMessagesToLocator(List<SubMessage> messages, Locator receiver);
	public void sendMessagesToEntity(List<SubMessage> messages, RemoteEndpoint endpoint);
	public void sendMessagesToEntities(List<SubMessage> messages, Collection<? extends RemoteEndpoint> endpoints);
	public void closeChannel(Locator receiver);
	void removeChannel(Locator locator);

    void stop();
	/**
	 * These operate on Netty channels directly, not on Locators.
	 */
	void sendBytes(byte[] bytes, Channel channel);
	public void sendBytesToEntity(EntityKey entityKey, Channel channel);
	void removeChannels(Locator[] locators);
	/**
	 * Finds the channel for an entity key; findChannels matches channels against a byte array.
	 */
	Channel findChannel(EntityKey entityKey);
	Channel[] findChannels(byte[] bytes);
}
