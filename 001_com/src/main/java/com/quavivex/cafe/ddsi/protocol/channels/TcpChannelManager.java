/*
 * Carries RTPS traffic over TCP with Netty 3. It opens listening sockets, accepts incoming
 * connections and opens outgoing ones on demand, all through one pipeline recipe that frames
 * bytes, decodes RTPS messages and hands them to the shared submessage handler. An outgoing send
 * first looks for a connected channel already registered for the remote entity or participant.
 * Only if there is none does it use a per-locator-group OutgoingConnection, which queues data,
 * connects, moves on to the next locator on failure and flushes the queue once connected (after an
 * SSL handshake when TCP_SSL is on). Incoming channels are registered against participant GUIDs by
 * sendRaw and against entity GUIDs by associateChannel, so replies reuse the peer's connection.
 * close2 sets the closed flag that stops new connections, closes the outgoing and listening
 * channels and releases the Netty resources.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.core.NanoDuration;
import com.quavivex.cafe.ddsi.entities.RemoteEndpointInfo;
import com.quavivex.cafe.ddsi.entities.Reader;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.Writer;
import com.quavivex.cafe.ddsi.entities.DefaultLocatorResolver;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.entities.LocatorResolver;
import com.quavivex.cafe.ddsi.entities.Participant2;
import com.quavivex.cafe.ddsi.mem.GuidPool;
import com.quavivex.cafe.ddsi.messages.RtpsHeader;
import com.quavivex.cafe.ddsi.protocol.handlers.ChannelLoggingHandler;
import com.quavivex.cafe.ddsi.protocol.handlers.RtpsFrameDecoder;
import com.quavivex.cafe.ddsi.protocol.handlers.RtpsMessageDecoder;
import com.quavivex.cafe.ddsi.protocol.handlers.SecureForwardHandler;
import com.quavivex.cafe.ddsi.protocol.handlers.TcpSender;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.NetworkInterfaceUtils;
import com.quavivex.cafe.ddsi.utils.ThrowableUtils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSession;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.ssl.SslHandler;
import org.omg.dds.core.Duration;
import org.slf4j.Logger;

public final class TcpChannelManager extends ChannelSink
{
   
    private final static Logger LOG = Loggers.netLogger; 
    /**
     * Passed unchanged to findReachableLocator, selectLocator and selectLocators in every locator
     * choice this class makes.
     */
    private final static int DEFAULT_PARTICIPANT_ID = 12;
    
    private Participant2 participant;
    /**
     * Runs each PendingSendTask flush after a connection completes, and is handed to every
     * TcpSender created for a pipeline.
     */
    private ScheduledThreadPoolExecutor executor;
    private GUID_t localGuid;
    
    private ServerBootstrap serverBootstrap;
    private NioServerSocketChannelFactory serverChannelFactory;
    private ClientBootstrap clientBootstrap = null;
    private NioClientSocketChannelFactory clientChannelFactory = null;
    /**
     * This handler and acceptHandler are single instances added to every pipeline, so per-channel
     * state is kept in the channel attachment (a ChannelSession), not in the handlers.
     */
    private ConnectHandler connectHandler;
    private ConnectionAcceptHandler acceptHandler;
    private ExecutionHandler executionHandler;
    /**
     * One decoder instance is shared by all pipelines, whereas each pipeline gets its own
     * RtpsFrameDecoder and TcpSender.
     */
    private RtpsMessageDecoder messageSlicer;
    private ChannelUpstreamHandler subMessagesSwitch;
    private SecureForwardHandler upstreamHandler;
    /**
     * Checked by sendToLocators, dispatch and OutgoingConnection.send, so that once close2 has run
     * no new data is queued and no new connection is started.
     */
    private boolean closed = false;
    /**
     * Used only by dispatchToDestinations, for endpoints that have no connected channel.
     */
    private LocatorResolver locatorResolver = new DefaultLocatorResolver();
    private ConnectionListener connectionListener;
    Object lock;
    
      /**
       * Keyed by Locator.locatorGroupToString of the target group. A single locator and an array
       * of locators both map into this one map, so each distinct group shares one connection and
       * one retry budget.
       */
      private Map<String, OutgoingConnection> outgoingConnections = new HashMap<String, OutgoingConnection>();
    /**
     * Server channels bound by locatorAt and createLocator, keyed so that addLocator and close2
     * can close them.
     */
    private Map<Locator, Channel> listenChannels = new HashMap<Locator, Channel>();
    /**
     * Accepted incoming channels; with SSL a channel is added only after its handshake succeeds,
     * and it is removed on disconnect.
     */
    private Collection<Channel> acceptedChannels = new ArrayList<Channel>();

    /**
     * Channel on which a remote participant's traffic arrived, filled by sendRaw. It is concurrent
     * because it is read on the send paths and updated by sendRaw and channelFor.
     */
    private Map<GUID_t, Channel> participantChannels = new ConcurrentHashMap<GUID_t, Channel>();
    /**
     * Channel per remote entity GUID, filled by associateChannel and emptied per prefix by
     * channelsFor.
     */
    private Map<GUID_t, Channel> entityChannels = new ConcurrentHashMap<GUID_t, Channel>();

    /**
     * Delegates through the byte overload to the public char constructor with a zero marker.
     */
    private TcpChannelManager(Participant2 participant, ScheduledThreadPoolExecutor executor, ExecutionHandler executionHandler, GUID_t localGuid, ChannelUpstreamHandler subMessagesSwitch) throws DDSIException
    {
        this(participant, executor, executionHandler, localGuid, subMessagesSwitch, (byte) 0);
    }

    private TcpChannelManager(Participant2 participant, ScheduledThreadPoolExecutor executor, ExecutionHandler executionHandler, GUID_t localGuid, ChannelUpstreamHandler subMessagesSwitch, byte marker) throws DDSIException
    {
        this(participant, executor, executionHandler, localGuid, subMessagesSwitch, '\0');
    }

    /**
     * Builds the two pipeline factories and configures both bootstraps; no socket is opened here.
     * Listening starts with locatorAt or createLocator, and outgoing connections start lazily in
     * OutgoingConnection.connect.
     */
    public TcpChannelManager(Participant2 participant, ScheduledThreadPoolExecutor executor, ExecutionHandler executionHandler, GUID_t localGuid, ChannelUpstreamHandler subMessagesSwitch, char marker) throws DDSIException
    {
        this.participant = participant;
        this.executor = executor;
        this.localGuid = localGuid;
        this.subMessagesSwitch = subMessagesSwitch;
        this.executionHandler = executionHandler;
        this.connectHandler = new ConnectHandler();
        this.acceptHandler = new ConnectionAcceptHandler();
        this.messageSlicer = new RtpsMessageDecoder(participant);
        TcpPipelineFactory sf;
        TcpPipelineFactory cf;
        // Server and client factories share one SslSetup; the server flag tells each pipeline
        // which side of the handshake its SSLEngine takes.
        if (participant.getConfiguration().TCP_SSL.value)
        {
            SslSetup ss = new SslSetup(participant.getConfiguration());
            sf = new TcpPipelineFactory(true, ss);
            cf = new TcpPipelineFactory(false, ss);
        } else
        {
            sf = new TcpPipelineFactory(true);
            cf = new TcpPipelineFactory(false);
        }
        // Cached pools for boss and worker threads, with a worker count of 1, so all accepted
        // sockets share one NIO worker; the client factory below is set up the same way.
        this.serverChannelFactory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool(), 1);
        this.serverBootstrap = new ServerBootstrap(serverChannelFactory);
        // The "child." prefix makes Netty apply these options to each accepted socket rather than
        // to the listening socket. The buffer size and write-buffer watermarks come from the
        // participant configuration.
        this.serverBootstrap.setOption("child.tcpNoDelay", true);
        this.serverBootstrap.setOption("child.keepAlive", true);
        this.serverBootstrap.setOption("child.receiveBufferSize", participant.getConfiguration().SOCKET_BUFFER_SIZE.value);
        this.serverBootstrap.setOption("child.writeBufferHighWaterMark", participant.getConfiguration().SENDER_WRITEBUFFER_HIGHWATERMARK.value);
        this.serverBootstrap.setOption("child.writeBufferLowWaterMark", participant.getConfiguration().SENDER_WRITEBUFFER_LOWWATERMARK.value);
        this.serverBootstrap.setPipelineFactory(sf);
        this.clientChannelFactory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool(), 1);
        this.clientBootstrap = new ClientBootstrap(clientChannelFactory);
        // Client options carry no prefix because they apply directly to each connecting socket.
        this.clientBootstrap.setOption("tcpNoDelay", true);
        this.clientBootstrap.setOption("keepAlive", true);
        this.clientBootstrap.setOption("receiveBufferSize", participant.getConfiguration().SOCKET_BUFFER_SIZE.value);
        this.clientBootstrap.setOption("writeBufferHighWaterMark", participant.getConfiguration().SENDER_WRITEBUFFER_HIGHWATERMARK.value);
        this.clientBootstrap.setOption("writeBufferLowWaterMark", participant.getConfiguration().SENDER_WRITEBUFFER_LOWWATERMARK.value);
        this.clientBootstrap.setPipelineFactory(cf);

    }

    /**
     * Maps an IPv4 address to locator kind 4 and an IPv6 address to kind 8, with the raw 4- or
     * 16-byte address. These are the only kinds that sendToLocators and dispatch accept.
     */
    private static Locator toLocator(InetAddress address, int port)
    {

        if (address instanceof Inet4Address)
            return new Locator(4, port, address.getAddress());
        else if (address instanceof Inet6Address)
            return new Locator(8, port, address.getAddress());
        else
            throw new IllegalArgumentException("InetAddress is neither Inet4Address neither Inet6Address");
    }

    /**
     * Binds on the wildcard address at the given port; with port 0 the system picks a free port,
     * which is read back from the bound channel. The channel is stored under a wildcard locator,
     * but the returned locator carries the IPv4 address of the configured TCP interface. For
     * example, binding port 0 that ends on 7410 stores wildcard:7410 and returns iface:7410.
     */
    @Override
    public final Locator locatorAt(int port) throws CreationException
    {
        InetSocketAddress hp = new InetSocketAddress(NetworkInterfaceUtils.wildcardAddress, port);

        try
        {
            // Netty's bind throws ChannelException when the address or port cannot be bound, which
            // is turned into a CreationException below.
            Channel c = this.serverBootstrap.bind(hp);

            /*
             * Store the open channel so that it can be closed later.
             */
            this.listenChannels.put(toLocator(NetworkInterfaceUtils.wildcardAddress, ((InetSocketAddress) c.getLocalAddress()).getPort()), c);

            return toLocator(NetworkInterfaceUtils.getIpv4Address(participant.getUtilities().getTcpInterface()), ((InetSocketAddress) c.getLocalAddress()).getPort());
        } catch (ChannelException ce)
        {
            LOG.error("Unable to open TCP listening socket ! Try to configure another port using {} system property.", participant.getConfiguration().SPDP_TCP_PORT.key);

            throw new CreationException("TCP UnicastIncommingChannel", ce);
        }
    }

    /**
     * Same as locatorAt but binds the given address, and both stores and returns a locator built
     * from that address and the actual bound port, so the returned value is the map key.
     */
    @Override
    public final Locator createLocator(InetAddress address, int port) throws CreationException
    {
        InetSocketAddress hp = new InetSocketAddress(address, port);

        try
        {
            Channel c = this.serverBootstrap.bind(hp);
            Locator l = toLocator(address, ((InetSocketAddress) c.getLocalAddress()).getPort());

            /*
             * Store the open channel so that it can be closed later.
             */
            this.listenChannels.put(l, c);

            return l;
        } catch (ChannelException ce)
        {
            LOG.error("Unable to open TCP listening socket ! Try to configure another port using {} system property.", participant.getConfiguration().SPDP_TCP_PORT.key);

            throw new CreationException("TCP UnicastIncommingChannel", ce);
        }

    }

    /**
     * TCP has no multicast; this always logs and throws an Error.
     */
    @Override
    public final Locator createMulticastLocator(InetAddress addr, int port, Set<NetworkInterface> nis, boolean loopBackDisabled)
    {
        LOG.error("INTERNAL ERROR: " + this.getClass().getName() + ".createMulticastIncommingChannel() shoud not be called with TCP!!");
        throw new Error("INTERNAL ERROR: " + this.getClass().getName() + ".createMulticastIncommingChannel() shoud not be called with TCP!!");

    }

    /**
     * Writes on the channel the participant connected over, if it is still connected. Otherwise it
     * goes through the participant's advertised metatraffic locators.
     */
    @Override
    public final void sendPayload(List<RtpsHeader> payload, DiscoveredParticipantData pdata)
    {
        if (!writeIfConnected(participantChannels.get(pdata.participantGUID), payload))
        {
            sendViaLocators(payload, pdata);
        }

    }

    /**
     * Returns silently when the participant advertised no metatraffic locators, since then there
     * is nowhere to connect.
     */
    private void sendViaLocators(List<RtpsHeader> payload, DiscoveredParticipantData pdata)
    {
        if ((pdata.metatrafficUnicastLocatorList == null) || (pdata.metatrafficUnicastLocatorList.length == 0))
        {
            LOG.debug("Remote Participant {} has no locators and did not yet open a connection to me. Cannot send him a message", pdata.participantGUID);
            return;
        }
        // Prefers a locator the local utilities judge reachable, and falls back to the first
        // advertised one when none is found.
        Locator target = participant.getUtilities().findReachableLocator(pdata.metatrafficUnicastLocatorList, DEFAULT_PARTICIPANT_ID);

        if (target == null)
        {
            target = pdata.metatrafficUnicastLocatorList[0];
        }

        sendMessagesToLocator(payload, target);

    }

    /**
     * Broadcasts a discovery payload. It goes first to each configured locator group, then to
     * every known remote participant. An empty payload sends nothing.
     */
    @Override
    public final void sendMessages(List<RtpsHeader> payload)
    {

        if (payload.size() > 0)
        {

            // SPDP_TCP_LOCATORS is read as a collection of collections. Each inner collection
            // becomes one Locator[] group, so one connection is tried per group with fallback
            // inside it.
            for (Iterator<?> it = ((Collection<?>) participant.getConfiguration().SPDP_TCP_LOCATORS.value).iterator(); it.hasNext();)
            {
                sendToLocators(payload, ((Collection<?>) it.next()).toArray(new Locator[0]));
            }

            for (DiscoveredParticipantData pdata : this.participant.getEndpointsByGuid().values())
            {
                // Skips the local participant; when localGuid is null nothing is skipped.
                if ((this.localGuid == null || !this.localGuid.equals(pdata.participantGUID)))
                {
                    // If the SPDP is UDP it will get in the exception ....
                    try
                    {
                        // dispatch and sendToLocators throw IllegalArgumentException for locator
                        // kinds other than 4 and 8. Such an exception on this path is logged at
                        // trace and that participant is skipped, so the loop goes on.
                        if (!writeIfConnected(participantChannels.get(pdata.participantGUID), payload))
                        {
                            sendViaLocators(payload, pdata);
                        }
                    } catch (IllegalArgumentException iae)
                    {
                        LOG.trace("Do not send TCP message to UDP participant {}", pdata.participantGUID);
                    }
                }
            }
        }

    }

    /**
     * Synchronized so that looking up and creating the connection for a group happens once per
     * group under concurrent sends.
     */
    private synchronized void sendToLocators(List<RtpsHeader> payload, Locator[] targets)
    {
        if (this.closed)
        {
            /* Don't start new connection if closing. */
            return;
        }

        if ((payload == null) || (payload.size() <= 0))
        {
            return;
        }

        // Every locator is checked before any connection is created, so one non-TCP locator
        // rejects the whole group with IllegalArgumentException.
        for (Locator l : targets)
        {
            if ((l.getKind() != 4) && (l.getKind() != 8))
            {
                throw new IllegalArgumentException("targetLocator is not TCP (" + Locator.locatorKindToString(l.getKind()) + ")");
            }
        }

        // Reuses the existing connection for this exact group string, or creates and registers
        // one. OutgoingConnection.send then either writes directly or queues and connects.
        OutgoingConnection channel = this.outgoingConnections.get(Locator.locatorGroupToString(targets));

        if (channel == null)
        {
            channel = new OutgoingConnection(targets);
            this.outgoingConnections.put(Locator.locatorGroupToString(targets), channel);
        }

        channel.send(payload);
    }

    /**
     * Returns the channel of the connection registered for this single-locator group, but only
     * when it has started connecting and its channel is connected.
     */
    private Channel findConnectedChannel(Locator location)
    {
        OutgoingConnection oc =  this.outgoingConnections.get(Locator.locatorGroupToString(location));

        if ((oc != null) && (oc.future != null) && oc.future.getChannel().isConnected())
        {

            return oc.future.getChannel();
        }

        return null;
    }

    /**
     * Same lookup as findConnectedChannel but keyed by a whole locator group.
     */
    private Channel findConnectedChannelForLocators(Locator[] locations)
    {
        OutgoingConnection oc = this.outgoingConnections.get(Locator.locatorGroupToString(locations));

        if ((oc != null) && (oc.future != null) && oc.future.getChannel().isConnected())
        {
            return oc.future.getChannel();
        }

        return null;
    }

    /**
     * Closes and forgets the listening channel stored under this exact locator, waiting up to 500
     * ms for the close. A locator that is not a key in listenChannels is ignored.
     */
    @Override
    public final void addLocator(Locator l)
    {
        Channel lc = this.listenChannels.remove(l);

        if (lc != null)
        {
            lc.close().awaitUninterruptibly(500L);
        }
    }

    /**
     * Closes and removes the outgoing connection for this single-locator group. A later send to
     * the same locator creates a fresh connection with a full retry budget.
     */
    @Override
    public final synchronized void removeLocator(Locator l)
    {

        OutgoingConnection connchannel = this.outgoingConnections.remove(Locator.locatorGroupToString(l));

        if (connchannel != null)
        {
            connchannel.close();
        }
    }

    /**
     * Sets closed before closing, so concurrent sends stop queueing and connecting while channels
     * are shut down.
     */
    @Override
    public final void close2()
    {
        this.closed = true;
        // Each connection's close waits up to 500 ms for its channel, so shutdown can take roughly
        // 500 ms per connection plus 500 ms per listening channel.
        synchronized (this.outgoingConnections)
        {
            for (OutgoingConnection connchannel : this.outgoingConnections.values())
            {
                connchannel.close();
            }
            this.outgoingConnections.clear();
        }
        
        synchronized (this.listenChannels)
        {
            for (Channel channel : this.listenChannels.values())
            {
                channel.close().awaitUninterruptibly(500L);
            } 
            this.listenChannels.clear();
        }
        
         // Releases the Netty thread pools behind both bootstraps; after this neither bootstrap
         // can bind or connect again.
         this.clientBootstrap.releaseExternalResources();
         this.clientBootstrap.shutdown();

         this.serverBootstrap.releaseExternalResources();       
         this.serverBootstrap.shutdown();
         
         // The execution handler is optional and is released only when one was supplied.
         if (this.executionHandler != null) this.executionHandler.releaseExternalResources();
    }

    /**
     * Registers the channel a participant's traffic arrived on, so sendPayload and findChannel can
     * answer over it. The first registration for a GUID wins; later channels for the same GUID are
     * ignored.
     */
    @Override
    public final void sendRaw(byte[] payload, Channel from)
    {
        // Takes a GUID from the pool built from the payload bytes. When stored below, the pooled
        // GUID stays as the map key and is not released.
        GUID_t pguid = GuidPool.acquire(payload, 449);

        if (participantChannels.get(pguid) == null)
        {
            LOG.trace("register participant {} on connection {}-{}", pguid, from.getLocalAddress(), from.getRemoteAddress());
            participantChannels.put(pguid, from);
        } else
        {
            // Already registered, so the pooled GUID is not kept and goes back to the pool.
            GuidPool.release(pguid);
        }

    }

    /**
     * Replaces any earlier channel for this entity, so the last channel associated wins.
     * findChannel checks this map before the participant map.
     */
    @Override
    public final void associateChannel(GUID_t g, Channel channel)
    {
        LOG.trace("register entity {} on connection {}-{}", g, channel.getLocalAddress(), channel.getRemoteAddress());
        entityChannels.put(g, channel);
    }

    /**
     * Returns true as soon as the write is queued on a connected channel. A write that later fails
     * is only logged, so callers do not fall back to locators in that case. A null or disconnected
     * channel returns false.
     */
    private static boolean writeIfConnected(Channel channel, Object msg)
    {
        if (channel != null && channel.isConnected())
        {
            channel.write(msg).addListener(new ChannelFutureListener()
            {

                @Override
                public void operationComplete(ChannelFuture future) throws Exception
                {
                    if (!future.isSuccess())
                    {
                        LOG.warn("Failed to send a message : {} ", future.getCause());
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Returns false when no connected channel is known for the entity or its participant, which
     * sends dispatchToDestination down the locator path.
     */
    private boolean sendToEntity(GUID_t guid, Object msg)
    {
        return writeIfConnected(findChannel(guid), msg);
    }

    /**
     * Looks first at the entity's own channel, then at the channel registered for its participant
     * (same GUID prefix). A channel found but no longer connected counts as absent.
     */
    private Channel findChannel(GUID_t guid)
    {
        Channel res = entityChannels.get(guid);
        if (res != null && res.isConnected())
        {
            return res;
        }
        // Builds a participant GUID from the prefix only for this lookup; the finally block
        // returns it to the pool on every path.
        GUID_t pguid = GuidPool.acquire(guid.getGuidPrefix(), 449);
        try
        {
            res = participantChannels.get(pguid);
            if (res != null && res.isConnected())
            {
                return res;
            }
            return null;
        } finally
        {
            GuidPool.release(pguid);
        }
    }

    /**
     * Removes the participant's registration and returns the channel it had, or null. The channel
     * is closed only if no other participant is still mapped to it, so a connection shared by
     * several participants stays open. The containsValue check walks the whole map.
     */
    @Override
    public final Channel channelFor(GUID_t guid)
    {
        Channel res = participantChannels.remove(guid);
        if (res != null) {
            if (!participantChannels.containsValue(res))
            {
                res.close();
            }
        }
        return res;
    }

    /**
     * Removes every entity registration whose GUID prefix matches and returns those channels,
     * without closing them. The same channel can appear more than once when several entities
     * shared it.
     */
    @Override
    public final Channel[] channelsFor(byte[] prefix)
    {
        List<Channel> result = new ArrayList<Channel>();
        for (Iterator<Map.Entry<GUID_t, Channel>> it = entityChannels.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<GUID_t, Channel> p = it.next();
            if (Arrays.equals(p.getKey().getGuidPrefix(), prefix))
            {
                result.add(p.getValue());
                it.remove();
            }
        }
        return result.toArray(new Channel[0]);
    }

    
    /*
     * Resets the connection retry counter of the connection to the given
     * locators, if such a connection exists.
     */
    @Override
    public final void bindLocators(Locator[] targets)
    {
        // Null targets are ignored, and so is a group with no existing connection; unlike
        // dispatch, nothing is created here.
        if ((targets != null))
        {
            OutgoingConnection channel = this.outgoingConnections.get(Locator.locatorGroupToString(targets));

            if (channel != null)
            {
                channel.resetRetry();
            }
        }
    }
    
    /**
     * Sends one object to one locator, creating the single-locator connection on first use. It is
     * synchronized with sendToLocators and removeLocator, which touch the same connection map.
     */
    @Override
    protected final synchronized void dispatch(Object o, Locator loc)
    {
        
        if (this.closed)
        {
            /* Don't start new connection if closing. */
            return;
        }

    
        // Kinds 4 and 8 are those toLocator produces for IPv4 and IPv6; any other kind means a
        // non-TCP locator reached the TCP sink.
        if ((loc.getKind() != 4) && (loc.getKind() != 8))
        {
            throw new IllegalArgumentException("targetLocator is not TCP (" + Locator.locatorKindToString(loc.getKind()) + ")");
        }

        OutgoingConnection channel = this.outgoingConnections.get(Locator.locatorGroupToString(loc));

        if (channel == null)
        {
            channel = new OutgoingConnection(new Locator[] { loc });
            this.outgoingConnections.put(Locator.locatorGroupToString(loc), channel);
        }

        channel.send(o);
    }

    

    /**
     * Tries the connected entity or participant channel first. Only when there is none does it
     * pick a locator from the destination and dispatch there, which may open a new connection.
     */
    @Override
    protected final void dispatchToDestination(Object o, RemoteEndpointInfo destination)
    {
        GUID_t remoteGuid = destination.remoteGuid;
        if (!sendToEntity(remoteGuid, o))
        {
            // A null locator means the remote endpoint advertised nothing usable and has not
            // connected to us, so the message is dropped with a debug log.
            Locator loc = destination.selectLocator(participant.getUtilities(), DEFAULT_PARTICIPANT_ID);
            if (loc == null)
            {
                LOG.debug(
                        "Remote {} {} has no locators and did not yet open a connection to me. Cannot send him a message",
                        (destination instanceof Reader) ? "Reader" : (destination instanceof Writer) ? "Writer"
                                : "Entity", remoteGuid);
                return;

            } 
            dispatch(o, loc);
        }
    }
    
    /**
     * Sends one payload to many endpoints. The payload is written once per distinct connected
     * channel, and endpoints without a channel are sent to through resolved locators.
     */
    @Override
    protected final void dispatchToDestinations(Object payload, Collection<? extends RemoteEndpointInfo> destinations)
    {
        
        Collection<RemoteEndpointInfo> mustResolveLocators = new ArrayList<RemoteEndpointInfo>();
        // A set, so that endpoints reached through the same channel get the payload once; for
        // example, three readers of one remote participant sharing its channel cause a single
        // write.
        Set<Channel> channelsToWrite = new HashSet<Channel>();
        for (RemoteEndpointInfo rp : destinations)
        {
            int locatorKind = rp.preferredKind(); 
            // Endpoints preferring another transport are skipped; -1 is accepted with 4 and 8.
            if (locatorKind == 4 || locatorKind == 8 || locatorKind == -1)
            {
                /* Avoid self-send. */
                if (localGuid == null || !Arrays.equals(rp.remoteGuid.getGuidPrefix(), localGuid.getGuidPrefix()))
                {
                    Channel channel = findChannel(rp.remoteGuid);
                    if (channel != null)
                    {
                        channelsToWrite.add(channel);
                    }
                    else
                    {
                        mustResolveLocators.add(rp);
                    }
                }

            }
        }
        
        // Channels are written only after the loop, so each distinct channel is written exactly
        // once.
        for (Channel channel : channelsToWrite)
        {
            writeIfConnected(channel, payload);
        }
        
        // The resolver picks locators for the unconnected endpoints, and each returned locator is
        // dispatched, creating connections as needed.
        for (Iterator<?> it = locatorResolver.selectLocators(mustResolveLocators, DEFAULT_PARTICIPANT_ID).iterator(); it.hasNext();)
        {
            dispatch(payload, (Locator) it.next());
        }
    }
    
    /**
     * Builds the per-channel pipeline. The server flag adds the accept handler, and a non-null
     * SslSetup adds an SSL handler whose engine side follows the server flag.
     */
    final class TcpPipelineFactory implements ChannelPipelineFactory
    {

        private boolean server = false;
        private SslSetup sslConfig;

        
        public TcpPipelineFactory(boolean server, SslSetup sslConfig)
        {
            this.server = server;
            this.sslConfig = sslConfig;
        }

        public TcpPipelineFactory(boolean server)
        {
            this(server, null);
        }

        /**
         * Resulting order from head (socket side) to tail: SSL handler if configured, TcpSender,
         * accept handler on server channels, ConnectHandler, RtpsFrameDecoder, execution handler
         * if any, message decoder, submessage switch, logging. Incoming bytes are therefore
         * decrypted before framing, and outgoing writes pass TcpSender before encryption.
         */
        @Override
        public final ChannelPipeline getPipeline() throws Exception
        {
            ChannelPipeline result = Channels.pipeline();

            // Register ConnectionAcceptHandler which handles incoming
            // connections only if this is a server socket.
            if (server)
                result.addLast(participant.toString() + "_TCPAcceptHandler", acceptHandler);

            // Register ConnectHandler which tracks the TCP connection status
            result.addLast(participant.toString() + "_TCPConnectHandler", connectHandler);

            // Decode the byte into a RtpsFrame
            result.addLast(participant.toString() + "_TCPConnectionHandler", new RtpsFrameDecoder());

            // Register the ExecutionHandler to separate TCP IO intensive
            // thread from RTPS treatments threads.
            if (executionHandler != null)
                result.addLast(participant.toString() + "_TCPExecutionHandler", executionHandler);

            // Register the RtpsMessageDecoder which filters and decodes RTPS
            // Messages
            result.addLast(participant.toString() + "_TCPMessageSlicer", messageSlicer);

            result.addLast(participant.toString() + "_TCPSubMessagesSwitch", subMessagesSwitch);

            result.addLast(participant.toString() + "_TCPLoggingHandler", new ChannelLoggingHandler(participant.toString() + "_TCPChannel"));
            // Added with addFirst after the tail handlers, so it sits near the socket.
            // ConnectHandler.channelOpen later finds it by this exact name, so the name must stay
            // in sync.
            result.addFirst(participant.toString() + "_TCPMessageAgregator", new TcpSender(executor, participant.getConfiguration()));
            if (sslConfig != null)
            {
                // Added first last of all, which puts SSL at the very head, nearest the socket,
                // wrapping every other handler's traffic.
                result.addFirst(participant.toString() + "_SSLHandler", new SslHandler(sslConfig.createSSLEngine(server)));
            }
            return result;
        }

        /**
         * Appends the same handlers, in the same order and with the same names, as getPipeline
         * does, but to a pipeline passed in.
         */
        private void addPipelineHandlers(ChannelPipeline pl)
        {
            // Register ConnectionAcceptHandler which handles incoming
            // connections
            // only if this is a server socket.
            if (server)
                pl.addLast(participant.toString() + "_TCPAcceptHandler", acceptHandler);

            // Register ConnectHandler which tracks the TCP connection status
            pl.addLast(participant.toString() + "_TCPConnectHandler", connectHandler);

            // Decode the byte into a RtpsFrame
            pl.addLast(participant.toString() + "_TCPConnectionHandler", new RtpsFrameDecoder());

            // Register the ExecutionHandler to separate TCP IO intensive
            // thread from RTPS treatments threads.
            if (executionHandler != null)
                pl.addLast(participant.toString() + "_TCPExecutionHandler", executionHandler);

            // Register the RtpsMessageDecoder which filters and decodes RTPS
            // Messages
            pl.addLast(participant.toString() + "_TCPMessageSlicer", messageSlicer);

            pl.addLast(participant.toString() + "_TCPSubMessagesSwitch", subMessagesSwitch);

            pl.addLast(participant.toString() + "_TCPLoggingHandler", new ChannelLoggingHandler(participant.toString() + "_TCPChannel"));
            pl.addFirst(participant.toString() + "_TCPMessageAgregator", new TcpSender(executor, participant.getConfiguration()));
            if (sslConfig != null)
            {
                pl.addFirst(participant.toString() + "_SSLHandler", new SslHandler(sslConfig.createSSLEngine(server)));
            }

        }
    }

    /**
     * Server-side handler, present only in pipelines built with the server flag; it tracks
     * accepted channels and runs the server side of the SSL handshake.
     */
    final class ConnectionAcceptHandler extends SimpleChannelUpstreamHandler
    {

        @Override
        public final void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
        {
            try
            {
                final Channel c = e.getChannel();
                // The attachment gives ConnectHandler.channelDisconnected a ChannelSession to
                // reset; for accepted channels that reset does nothing.
                TcpSessionState cs = new TcpSessionState();
                c.setAttachment(cs);

                LOG.trace("{} incoming connection from {}", c.getLocalAddress(), c.getRemoteAddress());

                // With SSL, the channel counts as accepted only once the handshake succeeds; a
                // failed handshake logs the root cause and disconnects the channel.
                if (participant.getConfiguration().TCP_SSL.value)
                {
                    SslHandler sslHandler = ctx.getPipeline().get(SslHandler.class);
                    if (sslHandler != null)
                    {
                        LOG.trace("{} (server socket) starting handshake with {}", c.getLocalAddress(), c.getRemoteAddress());
                        ChannelFuture handshakeFuture = sslHandler.handshake();
                        handshakeFuture.addListener(new ChannelFutureListener()
                        {

                            @Override
                            public void operationComplete(ChannelFuture arg) throws Exception
                            {
                                if (arg.isSuccess())
                                {
                                    LOG.debug("SSL handshake between {} (server socket) and {} succeed", c.getLocalAddress(), c.getRemoteAddress());
                                    cs.sslSession = sslHandler.getEngine().getSession();
                                    acceptedChannels.add(c);
                                }
                                else
                                {
                                    LOG.warn("SSL handshake between {} (server socket) and {} failed: {}", c.getLocalAddress(), c.getRemoteAddress(), arg.getCause().toString());
                                    if (arg.getCause().getCause() != null)
                                        LOG.warn("... First cause: {}", ThrowableUtils.getRootCause(arg.getCause()).getMessage());
                                    c.disconnect();
                                }
                            }

                        });
                    }
                    else
                    {
                        LOG.error("INTERNAL ERROR: Unable to find SSL handler.");
                    }
                }
                else
                {
                    acceptedChannels.add(c);
                }

                // The connected event is passed on at once, without waiting for the handshake. If
                // anything above throws, the event is logged and not passed on.
                ctx.sendUpstream(e);
            } catch (Throwable t)
            {
                LOG.error("INTERNAL ERROR: Exception registering a new connected channel: {}", t);
                t.printStackTrace();
            }

        }

        /**
         * Drops the channel from the accepted list before passing the event on; a channel that was
         * never added is simply not found.
         */
        @Override
        public final void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
        {

            try
            {
                acceptedChannels.remove(e.getChannel());
                ctx.sendUpstream(e);
            } catch (Throwable t)
            {
                LOG.error("INTERNAL ERROR: Exception unregistering a disconnected channel: {}", t);
                t.printStackTrace();
            }
        }

    }

    /**
     * Shared by client and server pipelines. It wires each new channel's TcpSender to its channel
     * and resets the channel's session when the channel disconnects.
     */
    final class ConnectHandler extends SimpleChannelUpstreamHandler
    {

        @Override
        public final void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
        {

            // Looks the sender up by the name getPipeline gave it; if the name differs, the sender
            // is never bound and an error is logged.
            TcpSender tcpSender = (TcpSender) e.getChannel().getPipeline().get(participant.toString() + "_TCPMessageAgregator");

            if (tcpSender != null)
            {

                tcpSender.setChannel(e.getChannel());

            } else
            {
                LOG.error("INTERNAL ERROR: unable to find SubMessagesQueue for channel {}" + e.getChannel());
            }

            ctx.sendUpstream(e);
        }

        /**
         * For an outgoing channel the attachment is its OutgoingConnection, and resetting it
         * clears the future and the queues, so the next send reconnects. A channel whose
         * attachment was never set has none, and nothing is reset.
         */
        @Override
        public final void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
        {
            try
            {            
                ChannelSession cs = (ChannelSession) e.getChannel().getAttachment();

                if (cs != null)
                {
                cs.reset();
                }
                ctx.sendUpstream(e);
            } catch (Throwable t)
            {
                LOG.error("INTERNAL ERROR: Exception unregistering a disconnected channel: {}", t);
                t.printStackTrace();
            }
        }

    }

    /**
     * Per-channel state stored as the Netty channel attachment; it keeps the SSL session once a
     * handshake succeeds.
     */
    public abstract class ChannelSession
    {
        public SSLSession sslSession = null;
        TcpChannelManager owner;

        public abstract void reset();
    }

    /**
     * One outgoing connection per locator group. It queues data while disconnected, connects
     * lazily to locators[locatorIndex], moves to the next locator on failure and flushes the queue
     * once connected. Its public methods synchronize on the instance, and the connect listener
     * locks it too.
     */
    final class OutgoingConnection extends ChannelSession
    {

        /**
         * Serves both as the listener on the connect future and as the task that flushes the
         * queued data on the executor once the connection (and any SSL handshake) is ready.
         */
        final class PendingSendTask implements Runnable, ChannelFutureListener
        {

            Channel channel = null;

            @Override
            public final void run()
            {
                try
                {
                    // The channel can drop between the handshake and this task, in which case
                    // nothing is written and a warning is logged.
                    if (this.channel.isConnected())
                    {
                        // The queued RTPS headers are written as one List message, then each
                        // queued raw buffer is written separately, in queue order.
                        this.channel.write(OutgoingConnection.this.pendingMessages).addListener(new ChannelFutureListener()
                        {

                            @Override
                            public void operationComplete(ChannelFuture future) throws Exception
                            {
                                if (!future.isSuccess())
                                {
                                    LOG.warn("Failed to send pending messages to {} : {} ", OutgoingConnection.this.locators[OutgoingConnection.this.locatorIndex], future.getCause());

                                }
                            }
                        });

                        for (ChannelBuffer cb : OutgoingConnection.this.pendingBuffers)
                        {
                            this.channel.write(cb).addListener(new ChannelFutureListener()
                            {

                                @Override
                                public void operationComplete(ChannelFuture future) throws Exception
                                {
                                    if (!future.isSuccess())
                                    {
                                        LOG.warn("Failed to send pending buffers to {} : {} ", OutgoingConnection.this.locators[OutgoingConnection.this.locatorIndex],
                                                future.getCause());

                                    }
                                }
                            });
                        }

                    } else
                    {
                        LOG.warn("Failed to send pending messages on connection to {} (channel is not connected)", OutgoingConnection.this.locators[OutgoingConnection.this.locatorIndex]);
                    }
                } catch (Throwable t)
                {
                    LOG.warn("Failed to send pending messages on connection to {} : {}", OutgoingConnection.this.locators[OutgoingConnection.this.locatorIndex], t.toString());
                }
            }

            /**
             * Runs the flush on the shared executor rather than on the Netty I/O thread that
             * completed the connect or handshake.
             */
            protected final void startTask(Channel c) throws CreationException
            {
                this.channel = c;

                executor.execute(this);
            }

            /**
             * Holds the connection's lock, so send, close and reset cannot interleave with
             * handling the connect result.
             */
            @Override
            public final void operationComplete(ChannelFuture future)
            {
                synchronized (OutgoingConnection.this) {
                try {
                    // A failed connect spends one retry and resets the connection, which clears
                    // the future and both queues. Throwing the cause moves to the catch block
                    // below, which tries the next locator.
                    if (!future.isSuccess())
                    {
                        OutgoingConnection.this.retriesLeft--;
                        reset();
    
                        throw future.getCause();
                    }
    
                    Channel channel = future.getChannel();
    
                    // Attaching the connection lets ConnectHandler.channelDisconnected reset it
                    // when this channel later drops.
                    channel.setAttachment(OutgoingConnection.this);
    
                    // A successful connect restores the full retry budget and clears the failure
                    // time.
                    OutgoingConnection.this.retriesLeft = participant.getConfiguration().CONN_RETRY_NB.value;
                    OutgoingConnection.this.firstFailureTime = 0;
    
                    // With SSL the flush waits for the client-side handshake; a failed handshake
                    // disconnects the channel, and the disconnect handler then resets this
                    // connection.
                    if (participant.getConfiguration().TCP_SSL.value)
                    {
                        LOG.trace("{} (client socket) starting handshake with {}", channel.getLocalAddress(), channel.getRemoteAddress());
                        final SslHandler sslHandler = channel.getPipeline().get(SslHandler.class);
                        if (sslHandler == null)
                            throw new CreationException("null sslHandler");
                        ChannelFuture handshakeFuture = sslHandler.handshake();
                        handshakeFuture.addListener(new ChannelFutureListener()
                        {
    
                            @Override
                            public void operationComplete(ChannelFuture arg) throws Exception
                            {
                                try {
                                    if (arg.isSuccess())
                                    {
                                        LOG.debug("SSL handshake between {} (client socket) and {} succeed", arg.getChannel().getLocalAddress(), arg.getChannel().getRemoteAddress());
                                        OutgoingConnection.this.sslSession = sslHandler.getEngine().getSession();
                                        startTask(arg.getChannel());
                                    }
                                    else
                                    {
                                        LOG.warn("SSL handshake between {} (client socket) and {} failed: {}", arg.getChannel().getLocalAddress(), arg.getChannel().getRemoteAddress(), arg.getCause().toString());
                                        if (arg.getCause().getCause() != null)
                                            LOG.warn("... First cause is : {}", ThrowableUtils.getRootCause(arg.getCause()).getMessage());
                                        arg.getChannel().disconnect();
                                    }
                                } catch (Throwable t)
                                {
                                    LOG.debug("Problem during SSL handshake with {} : {}", OutgoingConnection.this.locators[OutgoingConnection.this.locatorIndex], t.toString());
                                }
                            }
    
                        }  
                        );
                    }
                    else
                    {
                        startTask(channel);
                    }
                }
                catch (Throwable t)
                {
                    // Fallback across the group: after a failure at index i, index i+1 is tried at
                    // once, and so on until the last locator. The index is never moved back to 0,
                    // so later connects keep using the last locator tried.
                    LOG.debug("TCP Connection failed to {} : {}", OutgoingConnection.this.locators[OutgoingConnection.this.locatorIndex], t.toString());
                    if (OutgoingConnection.this.locatorIndex < OutgoingConnection.this.locators.length - 1) 
                    {
                        OutgoingConnection.this.locatorIndex++;
                        LOG.debug("Now try to connect to next locator: {}", OutgoingConnection.this.locators[OutgoingConnection.this.locatorIndex]);
                        OutgoingConnection.this.connect();
                    }
                }
                }
                
            }
        }

        /**
         * Starts at the configured retry count; connect() stops trying when it reaches 0, until
         * the retry period has passed.
         */
        int retriesLeft = participant.getConfiguration().CONN_RETRY_NB.value;
        /**
         * Zero means not stamped. It is set at the first connect call that finds no retries left,
         * and the retry period is measured from that moment.
         */
        long firstFailureTime = 0;

        /**
         * Null means no connection attempt is in progress or alive; connect() starts one only
         * then, so sends during a pending connect only queue.
         */
        ChannelFuture future = null;

        // Sending Tasks, used to send messages when the TCP Handshake is
        // completed.
        PendingSendTask connectTask;
        /**
         * Data waiting for the connection; it is cleared by reset().
         */
        List<RtpsHeader> pendingMessages = new ArrayList<RtpsHeader>();
        List<ChannelBuffer> pendingBuffers = new ArrayList<ChannelBuffer>();
        /**
         * The group's locators in fallback order; locatorIndex selects the one currently used.
         */
        Locator[] locators = null;
        int locatorIndex = 0;

        public OutgoingConnection(Locator[] locs)
        {
            this.locators = locs;
        }

        /**
         * Closes the current channel, waiting up to 500 ms, and clears the future so a later send
         * connects again. Queued data is kept.
         */
        public final synchronized void close()
        {
            if (this.future != null)
            {
                Channel channel = this.future.getChannel();

                if (channel != null)
                {
                    channel.close().awaitUninterruptibly(500L);
                }

                this.future = null;
            }
        }

        /*
         * This method can be called to give additional connection retry to this connection.
         */
        public final synchronized void resetRetry()
        {
            this.retriesLeft = participant.getConfiguration().CONN_RETRY_NB.value;
            this.firstFailureTime = 0;
        }

        /**
         * Writes at once on a connected channel. Otherwise a ChannelBuffer or a List of RtpsHeader
         * is queued and a connect is started. Objects of any other type are neither queued nor
         * sent.
         */
        public final synchronized void send(Object o)
        {
            // Reads the manager's closed flag, so sends made after close2 are dropped here.
            if (closed) return;
            
            if ((this.future != null) && (this.future.getChannel() != null) && this.future.getChannel().isConnected())
            {
                this.future.getChannel().write(o).addListener(new ChannelFutureListener()
                {

                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception
                    {
                        if (!future.isSuccess())
                        {
                            LOG.warn("Failed to send a message to {}: {} ", OutgoingConnection.this.locators[OutgoingConnection.this.locatorIndex], future.getCause());
                        }
                    }
                });
            } else
            {
                if (o instanceof ChannelBuffer)
                {
                    this.pendingBuffers.add((ChannelBuffer) o);
                    this.connect();
                }
                else if (o instanceof List)
                {
                    this.pendingMessages.addAll((Collection<RtpsHeader>)o);
                    this.connect();
                }
            }
        }

        /**
         * Starts a connect only when none is in progress. When retries are exhausted it blocks
         * attempts until the configured retry period has passed since the first blocked call.
         */
        private void connect()
        {
            if (this.future == null)
            {
                long elapsedTime;
                if (this.retriesLeft == 0)
                {

                    if (this.firstFailureTime != 0) {
                        elapsedTime = System.currentTimeMillis()-this.firstFailureTime;
                    } else {
                        elapsedTime = 0;
                        this.firstFailureTime = System.currentTimeMillis(); 
                    }
                    
                    Duration elapsedRetryDuration = new NanoDuration(elapsedTime, TimeUnit.MILLISECONDS);
                    
                    // The period is still running if it is longer than the time elapsed. For
                    // example, with a 30 s period the first blocked call stamps the time and
                    // returns, a call 10 s later returns too, and a call after 31 s restores the
                    // budget and connects.
                    if (participant.getConfiguration().CONN_RETRY_PERIOD.value.compareTo(elapsedRetryDuration) > 0)
                    {
                        LOG.debug("Maximum of TCP connection retry ({}) is reached to locators {}.", participant.getConfiguration().CONN_RETRY_NB.value, Locator
                                .locatorGroupToString(this.locators));
                        return;
                    } else
                    {
                        // Once the period has passed, the retry count and failure time start over.
                        resetRetry();
                        LOG.debug("TCP connection retry period ({} sec) passed. Allow TCP connection attempts to locators {} again...", participant.getConfiguration().CONN_RETRY_PERIOD.value
                                .getDuration(TimeUnit.SECONDS), Locator.locatorGroupToString(this.locators));
                    }
                }

                InetSocketAddress hp;
                try
                {
                    // getByAddress fails only for a raw address of the wrong length; then the call
                    // returns with no future, and the data stays queued.
                    hp = new InetSocketAddress(InetAddress.getByAddress(this.locators[this.locatorIndex].getAddress()), (int) this.locators[this.locatorIndex].getPort());
                } catch (UnknownHostException uhe)
                {
                    return;
                }

                // Binds the local end to the wildcard address with port 0, so the system chooses
                // the local address and port.
                InetSocketAddress bindHp = new InetSocketAddress(NetworkInterfaceUtils.wildcardAddress, 0);

                LOG.debug("Trying to connect to location {} from {}", hp, bindHp);

                // A fresh listener per attempt; it handles success, failure and fallback for this
                // future only.
                this.connectTask = new PendingSendTask();
                this.future = clientBootstrap.connect(hp, bindHp);
                this.future.addListener(this.connectTask);
            }
        }

        /**
         * Forgets the connection and all queued data, so the next send starts a new connect with
         * empty queues.
         */
        @Override
        public final synchronized void reset()
        {
            this.future = null;

            this.pendingMessages.clear();
            this.pendingBuffers.clear();

            this.connectTask = null;
        }
    }

    /**
     * Session attached to accepted channels; its reset does nothing because these channels have no
     * queue or reconnect state.
     */
    final class TcpSessionState extends ChannelSession
    {
        TcpChannelManager owner;

        @Override
        public final void reset()
        {
        }

    }
    
}
