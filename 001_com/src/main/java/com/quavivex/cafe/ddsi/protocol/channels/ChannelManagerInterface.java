/*
 * Declares what a networking front end offers: access to two channel managers, sending submessage
 * lists to everyone, to one locator, to one proxy or to a collection of proxies, keeping the
 * locator set, and mapping GUIDs or raw byte keys to Netty channels. associateChannel records a
 * pairing of GUID and channel, and channelFor looks a channel up by GUID.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.entities.Proxy;
import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.SubMessage;

import java.util.Collection;
import java.util.List;

import org.jboss.netty.channel.Channel;

/**
 * Groups a primary and a secondary ChannelsManager with the send and channel lookup operations. Both
 * sink getters may throw DDSIException.
 */
public interface ChannelManagerInterface
{
    public abstract ChannelsManager getPrimaryChannel() throws DDSIException;
    public abstract ChannelsManager getSecondaryChannel() throws DDSIException;

    /**
     * Unlike the three targeted variants below, this one names no destination; it takes a
     * discovered participant data payload to go with the messages.
     */
    public abstract void send(List<SubMessage> msgs, SPDPdiscoveredParticipantData payload);
    public abstract void sendToLocator(List<SubMessage> msgs, Locator l);
    public abstract void sendToDestination(List<SubMessage> msgs, Proxy to);
    public abstract void sendToDestinations(List<SubMessage> msgs, Collection<? extends Proxy> tos);

    public abstract void addLocator(final Locator l);
    public abstract void removeLocator(final Locator l);

    public abstract void close();

    public abstract void sendRaw(byte[] v, Channel ch);

    public abstract void associateChannel(GUID_t p, Channel c);

    public abstract void bindLocators(Locator[] locs);

    public abstract Channel channelFor(GUID_t g);

    public abstract Channel[] channelsFor(byte[] x);
}
