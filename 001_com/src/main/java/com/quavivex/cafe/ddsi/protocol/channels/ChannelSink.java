/*
 * Abstract transport sink. Each public send-to-locator or send-to-destination method drops null or
 * empty input and otherwise forwards to one of three protected dispatch hooks. The hook receives
 * either a list of RtpsHeader messages or a Netty ChannelBuffer as a plain Object. Subclasses
 * implement those hooks plus broadcasting, locator management, closing, raw sends, lookup of a
 * channel by GUID and locator creation.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.entities.RemoteEndpointInfo;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.RtpsHeader;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;

public abstract class ChannelSink
{
    /**
     * Callbacks for connection lifecycle events plus two status queries; no method in this class
     * invokes them.
     */
    public static interface ConnectionListener<TYPE> {
        void onOpen();
        void onClose();
        void onError();
        void onConnect();
        void onDisconnect();
        void onReset();
        boolean isActive();
        boolean isClosed();
    }

    public abstract Locator locatorAt(int index) throws CreationException;

    /**
     * Receives either a List of RtpsHeader or a ChannelBuffer, so an implementation has to tell
     * the two apart by runtime type; the same holds for both other dispatch hooks.
     */
    protected abstract void dispatch(Object msgs, Locator loc);

    public void sendMessagesToLocator(final List<RtpsHeader> msgs, final Locator loc) {
        // An empty list sends nothing and dispatch is never called, so the hooks never get empty
        // input through these wrappers.
        if (null != msgs && msgs.size() > 0)
            dispatch(msgs, loc);
    }

    public void sendBufferToLocator(final ChannelBuffer buf, final Locator loc) {
        // A buffer counts as empty by readable bytes, not capacity: a 1024-byte buffer whose
        // reader index has reached its writer index is skipped.
        if (null != buf && buf.readableBytes() > 0)
            dispatch(buf, loc);
    }

    protected abstract void dispatchToDestination(Object msgs, RemoteEndpointInfo to);

    public void sendMessagesToDestination(final List<RtpsHeader> msgs, final RemoteEndpointInfo to) {
        if (null != msgs && msgs.size() > 0)
            dispatchToDestination(msgs, to);
    }

    public void sendBufferToDestination(final ChannelBuffer buf, final RemoteEndpointInfo to) {
        if (null != buf && buf.readableBytes() > 0)
            dispatchToDestination(buf, to);
    }

    protected abstract void dispatchToDestinations(Object msgs, Collection<? extends RemoteEndpointInfo> tos);

    public void sendMessagesToDestinations(final List<RtpsHeader> msgs, final Collection<? extends RemoteEndpointInfo> tos) {
        if (null != msgs && msgs.size() > 0)
            dispatchToDestinations(msgs, tos);
    }

    public void sendBufferToDestinations(final ChannelBuffer buf, final Collection<? extends RemoteEndpointInfo> tos) {
        if (null != buf && buf.readableBytes() > 0)
            dispatchToDestinations(buf, tos);
    }

    public abstract void sendMessages(final List<RtpsHeader> msgs);

    public abstract void sendPayload(final List<RtpsHeader> msgs, final DiscoveredParticipantData payload);

    public abstract void addLocator(final Locator l);

    public abstract void removeLocator(final Locator l);

    public abstract void close2();

    public abstract void sendRaw(byte[] v, Channel ch);

    public abstract void associateChannel(GUID_t p, Channel c);

    public abstract void bindLocators(Locator[] locs);

    public abstract Channel channelFor(GUID_t g);

    public abstract Channel[] channelsFor(byte[] x);

    public abstract Locator createLocator(InetAddress iad, int port) throws CreationException;

    public abstract Locator createMulticastLocator(InetAddress iad, int port, Set<NetworkInterface> interfaces, boolean loopback) throws CreationException;
}
