/*
 * Runs the UDP transport for one participant. Incoming datagram sockets, unicast or multicast, are
 * bound through one bootstrap, and their pipelines hand received bytes to a shared MessageSlicer,
 * which feeds two local channels whose processors were passed to the constructor. Sending goes
 * through one cached local channel per target locator, whose pipeline queues and aggregates
 * submessages and writes them out on a single shared datagram socket that is bound on first use.
 * The incomingChannels and outgoingChannels maps each guard their own state, and closeAll sets the
 * closed flag under both locks, so channel creation after it returns null or throws.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.entities.LocatorSelector;
import com.quavivex.cafe.ddsi.entities.MinimumParticipant;
import com.quavivex.cafe.ddsi.entities.Proxy;
import com.quavivex.cafe.ddsi.entities.SimpleMulticastLocatorSelector;
import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.protocol.handlers.LoggingHandler;
import com.quavivex.cafe.ddsi.protocol.handlers.MessageSlicer;
import com.quavivex.cafe.ddsi.protocol.handlers.SubMessagesQueue;
import com.quavivex.cafe.ddsi.protocol.handlers.UdpConnectionHandler;
import com.quavivex.cafe.ddsi.protocol.handlers.UdpMessageAggregator;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.NamedThreadFactory;
import com.quavivex.cafe.ddsi.utils.NetworkManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.FixedReceiveBufferSizePredictor;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.DatagramChannel;
import org.jboss.netty.channel.socket.oio.OioDatagramChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.slf4j.Logger;

public class UdpChannelsManager implements ChannelsManager {
    private static final Logger LOG = Loggers.LOGGER_NETWORK;

    /* Associated rtps participant */
    private MinimumParticipant participant;
    /**
     * Used as the destination port of the discovery multicast locator built in
     * sendToRemoteParticipants.
     */
    private int discoveryMulticastPort;

    /**
     * Local channels that receive what the MessageSlicer extracts; the constructor adds the data
     * and ack-nack processors to their pipelines, and closeAll closes them through
     * LocalChannelFactory.
     */
    private Channel dataChannel;
    private Channel ackNackChannel;

    /**
     * Shared by both bootstraps, so closeAll releases its external resources only after every
     * socket made from it has been closed.
     */
    private OioDatagramChannelFactory udpOioDatagramChannelFactory;
    /**
     * Its reuseAddress option is shared bootstrap state, so each create method sets it again just
     * before binding: false for unicast, true for multicast.
     */
    private ConnectionlessBootstrap       incomingChannelsBootstrap;
    private ConnectionlessBootstrap       writingChannelsBootstrap;

    /* Map containing the created UDP/IP incoming channels */
    private Map<Locator, DatagramChannel> incomingChannels = new HashMap<Locator, DatagramChannel>();

    /* Map containing the created UDP/IP outgoing channels */
    private Map<Locator, Channel>         outgoingChannels = new HashMap<Locator, Channel>();

    /* UDP/IP writing channel */
    DatagramChannel writingChannel = null;

    /* Message handler */
    private ExecutionHandler  msgExecutionHandler;
    /**
     * One instance is added to every incoming pipeline, so all incoming sockets feed the same two
     * local channels.
     */
    private MessageSlicer     messageSlicer;

    /* Pipeline factory for new UDP/IP incoming channels */
    private class UdpIncomingChannelPipelineFactory implements ChannelPipelineFactory {

        @Override
        public ChannelPipeline getPipeline() throws Exception {
            ChannelPipeline pipeline = Channels.pipeline();
            // Pipeline order is connection handler, optional execution handler, slicer, then a
            // logging handler, which createMulticastIncommingChannel later looks up by class.
            pipeline.addLast(participant.toString() + "_UDPConnectionHandler", UdpConnectionHandler.getInstance());
            
            // Null when UDP_RECEIVER_THREAD_POOL_SIZE is zero or less; slicing then runs on the
            // thread that read the datagram rather than on a pool thread.
            if ( msgExecutionHandler != null ) {
                pipeline.addLast(participant.toString() + "_UDPExecutionHandler", msgExecutionHandler);
            }
            
            pipeline.addLast(participant.toString() + "_UDPMessageSlicer", messageSlicer);
            pipeline.addLast(participant.toString() + "_UDPLoggingHandler", new LoggingHandler(participant.toString() + "_UDPIncomingChannel"));
            return pipeline;
        }
    }

    /* Pipeline factory for new UDP/IP writing channels */
    private class UdpWritingChannelPipelineFactory implements ChannelPipelineFactory {

        @Override
        public ChannelPipeline getPipeline() throws Exception {
            ChannelPipeline pipeline = Channels.pipeline();
            // The writing socket's pipeline only logs; aggregation and queuing happen on the
            // per-locator outgoing channels.
            pipeline.addLast(participant.toString() + "_UDPLoggingHandler", new LoggingHandler(participant.toString() + "_UDPWritingChannel"));
            return pipeline;
        }
    }

    /**
     * The data and ack-nack channels must exist before the MessageSlicer, which is built with
     * them, and both bootstraps are configured last, so no socket can be bound before its pipeline
     * parts exist.
     */
    public UdpChannelsManager (MinimumParticipant participant, int discoveryMulticastPort, SimpleChannelUpstreamHandler dataProc, SimpleChannelUpstreamHandler ackNackProc ) throws DDSIException {
        this.participant = participant;
        this.discoveryMulticastPort = discoveryMulticastPort;

        // Field initializers run before the constructor body, so this selector, built from the
        // participant's network manager, replaces the default one from the field declaration.
        locatorSelector = new SimpleMulticastLocatorSelector(participant.getNetManager());

        this.dataChannel = LocalChannelFactory.getInstance().createChannel(participant + " DataChan", participant.getConfig().DATAPROCESSOR_THREAD_POOL_SIZE.value);
        this.dataChannel.getPipeline().addLast("DataProcessor", dataProc);

        this.ackNackChannel = LocalChannelFactory.getInstance().createChannel(participant + " AckNackChan", participant.getConfig().ACKNACKPROCESSOR_THREAD_POOL_SIZE.value);
        this.ackNackChannel.getPipeline().addLast("AckNackProcessor", ackNackProc );

        if ( participant.getConfig().UDP_RECEIVER_THREAD_POOL_SIZE.value > 0 ) {
            msgExecutionHandler = new ExecutionHandler(Executors.newFixedThreadPool(participant.getConfig().UDP_RECEIVER_THREAD_POOL_SIZE.value, new NamedThreadFactory(participant.toString() + " UDPInChan")));
        } else {
            msgExecutionHandler = null;
        }

        this.messageSlicer = new MessageSlicer( participant, this.dataChannel, this.ackNackChannel );

        udpOioDatagramChannelFactory = new OioDatagramChannelFactory(Executors.newCachedThreadPool());

        incomingChannelsBootstrap = new ConnectionlessBootstrap(udpOioDatagramChannelFactory);
        incomingChannelsBootstrap.setOption("reuseAddress", false); //SO_REUSEADDR
        // Every receive uses a buffer of the configured size instead of a size adapted from
        // earlier reads.
        incomingChannelsBootstrap.setOption("receiveBufferSizePredictor", new FixedReceiveBufferSizePredictor(participant.getConfig().UDP_RECEIVER_BUFFER_SIZE.value));
        incomingChannelsBootstrap.setPipelineFactory(new UdpIncomingChannelPipelineFactory());

        writingChannelsBootstrap = new ConnectionlessBootstrap(udpOioDatagramChannelFactory);
        writingChannelsBootstrap.setPipelineFactory(new UdpWritingChannelPipelineFactory());
    }

    /**
     * Binds on the wildcard address and stores the channel under a wildcard locator, but returns a
     * locator holding the participant's IPv4 address, which remote peers can actually reach.
     * Returns null once closed or when no port could be bound.
     */
    @Override
    public Locator[] createUnicastIncommingChannel(int port) {
        incomingChannelsBootstrap.setOption("reuseAddress", false);
        synchronized (incomingChannels) {
            if ( ! closed ) {
                DatagramChannel udpChannel = tryToBind(NetworkManager.WILDCARD_ADDRESS, port, 10, 10);
                if ( udpChannel == null ) return null;
                // The port is read back from the socket because tryToBind may have moved off the
                // requested one, e.g. 7410 busy gives 7420.
                incomingChannels.put(createUDPLocator(NetworkManager.WILDCARD_ADDRESS, udpChannel.getLocalAddress().getPort()), udpChannel);
                Locator locators[] = new Locator[1];
                locators[0] = createUDPLocator(participant.getNetManager().getIPV4Address(), udpChannel.getLocalAddress().getPort());
                return locators;
            } else {
                return null;
            }
        }
    }

    /**
     * The stored key equals the returned locator, so passing that locator to closeIncomingChannel
     * finds and closes this socket.
     */
    @Override
    public Locator createUnicastIncommingChannel(InetAddress NIF_address, int port) {
        incomingChannelsBootstrap.setOption("reuseAddress", false);
        synchronized (incomingChannels) {
            if ( ! closed ) {
                DatagramChannel udpChannel = tryToBind(NIF_address, port, 10, 10);
                if ( udpChannel == null ) return null;
                Locator locator = createUDPLocator (NIF_address, udpChannel.getLocalAddress().getPort());
                incomingChannels.put(locator, udpChannel);
                return locator;
            } else {
                return null;
            }
        }
    }

    /**
     * Keyed by group address and requested port, so a second call for the same group returns the
     * existing locator without binding or joining again.
     */
    @Override
    public Locator createMulticastIncommingChannel(InetAddress multicastAddress, int port, List<NetworkInterface> NICs) {
        incomingChannelsBootstrap.setOption("reuseAddress", true);
        synchronized (incomingChannels) {
            if ( ! closed ) {
                Locator locator = createUDPLocator(multicastAddress, port );
                DatagramChannel udpChannel = incomingChannels.get (locator);

                if ( udpChannel == null ) {
                    udpChannel = tryToBind(NetworkManager.WILDCARD_ADDRESS, port, 10, 10);

                    if ( udpChannel == null ) return null;

                    // With a non-empty interface list the group is joined once per interface;
                    // otherwise a single join uses the system's default interface.
                    if ( NICs != null && NICs.size() != 0 ) {
                        for ( NetworkInterface nif : NICs ) {
                            udpChannel.joinGroup(new InetSocketAddress ( multicastAddress, port ), nif);
                        }
                    } else {
                        udpChannel.joinGroup(multicastAddress);
                    }
                    
                    // The logging handler is found by class in the pipeline built by
                    // UdpIncomingChannelPipelineFactory and records the group and port.
                    LoggingHandler handler = (LoggingHandler) udpChannel.getPipeline().get(LoggingHandler.class);
                    handler.setJoinedGroup(multicastAddress, port);
                    
                    incomingChannels.put(locator, udpChannel);
                }

                return locator;
            } else {
                return null;
            }
        }
    }

    /**
     * Tries the start port and then up to maxTries more, each portStep higher. With 7410, step 10
     * and 10 tries it attempts 7410, 7420 up to 7510, then logs that range and returns null.
     */
    protected DatagramChannel tryToBind(InetAddress localAddress, int port, int portStep, int maxTries) {
        DatagramChannel udpChannel = null;

        final int basePort = port;
        int nbTries = 0;

        while(udpChannel == null) {
            try {
                LOG.trace("Try to create incoming channel listening on {}:{}", localAddress, port);
                // A failed bind shows up as a ChannelException, which triggers the next port;
                // other exceptions propagate to the caller.
                udpChannel = (DatagramChannel) incomingChannelsBootstrap.bind(new InetSocketAddress(localAddress, port));
                LOG.trace("Incoming channel {} created and listening on {}", udpChannel, udpChannel.getLocalAddress());
            } catch (ChannelException ce) {
                if ( nbTries < maxTries ) {
                    port += portStep;
                    nbTries++;
                } else {
                    LOG.warn("Unable to open a socket on local address {}. I tried to use ports between {} and {}", localAddress, basePort, port);
                    return null;
                }
            }
        }
        return udpChannel;
    }

    /* Locator kind 1 is UDPv4, kind 2 is UDPv6 */
    private Locator createUDPLocator(InetAddress inetAddress, int port) {
        // getAddress yields 4 bytes for IPv4 and 16 for IPv6, so the locator's address length
        // follows its kind.
        if (inetAddress instanceof Inet4Address)
            return new Locator(1, port, inetAddress.getAddress());
        else if (inetAddress instanceof Inet6Address)
            return new Locator(2, port, inetAddress.getAddress());
        else
            throw new IllegalArgumentException("InetAddress is neither Inet4Address neither Inet6Address");
    }

    @Override
    public void sendToRemoteParticipant(SubMessage sbm, SPDPdiscoveredParticipantData remoteParticipantData, boolean mustSendFragments ) {
        // Picks a metatraffic unicast locator the network manager considers reachable, and falls
        // back to the first listed one when none qualifies.
        Locator locator = participant.getNetManager().getReachableLocator(remoteParticipantData.metatrafficUnicastLocatorList);
       
        if ( locator == null ) {
            locator = remoteParticipantData.metatrafficUnicastLocatorList[0];
        }

        sendToLocator(sbm, locator,mustSendFragments);
    }

    @Override
    public void sendToRemoteParticipants(SubMessage sbm, boolean mustSendFragments ) {
        // Always a UDPv4 locator built from the configured SPDP multicast address bytes; it goes
        // through the same outgoing channel cache as unicast targets.
        Locator locator = new Locator(1, discoveryMulticastPort, participant.getConfig().SPDP_MULTICAST_IP.bytesValue);

        try {
            Channel outgoingChannel = getOutgoingChannel(locator);
            // The write passes down the per-locator pipeline built in getOutgoingChannel before
            // reaching the shared socket.
            outgoingChannel.write(sbm);
        } catch (CreationException ce) {
            // Send failures are logged rather than thrown; a closed manager logs only at trace
            // level, since sends racing shutdown are expected.
            LOG.warn("Failed to create a channel to locator {} : {}", locator, ce.getMessage());
        } catch (AlreadyClosedExceptionImpl e) {
            LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", locator);
        }
    }

    @Override
    public void sendToLocator(SubMessage sbm, Locator locator, boolean mustSendFragments) {
        try {
            Channel outgoingChannel = getOutgoingChannel(locator);
            outgoingChannel.write(sbm);
        } catch (CreationException ce) {
            LOG.warn("Failed to create a channel to locator {} : {}", locator, ce.getMessage());
        } catch (AlreadyClosedExceptionImpl e) {
            LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", locator);
        }
    }

    @Override
    public void sendToEntity(SubMessage sbm, Proxy remoteProxy, boolean mustSendFragments) {
        // The proxy chooses among its unicast locators; with none, the message is dropped after an
        // error is logged.
        Locator locator = remoteProxy.getReachableUnicastLocator(participant.getNetManager());

        if ( locator == null) {
            LOG.error("Cannot send a message to {} : it has no locator!", remoteProxy.remoteGuid );
        } else {
            try {
                Channel outgoingChannel = getOutgoingChannel(locator);
                outgoingChannel.write(sbm);
            } catch (CreationException ce) {
                LOG.warn("Failed to create a channel to locator {} : {}", locator, ce.getMessage());
            } catch (AlreadyClosedExceptionImpl e) {
                LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", locator);
            }
        }
    }

    /**
     * Default selector; the constructor replaces it with one tied to the participant's network
     * manager.
     */
    protected LocatorSelector locatorSelector = new SimpleMulticastLocatorSelector();

    @Override
    public void sendToEntities ( SubMessage sbm, Collection<? extends Proxy> remoteProxies, boolean mustSendFragments ) {
        // One write per locator the selector returns; a failure on one locator is logged and the
        // loop goes on to the rest.
        Collection<Locator> selectedLocators = locatorSelector.selectLocators(remoteProxies);
        for (Locator loc : selectedLocators ) {
            try {
                Channel outgoingChannel = getOutgoingChannel(loc);
                outgoingChannel.write(sbm);
            } catch (CreationException e) {
                LOG.warn("Failed to create a channel to locator {} : {}", loc, e.getMessage());
            } catch (AlreadyClosedExceptionImpl e) {
                LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", loc);
            }
        }
    }

    /**
     * Written only in closeAll while both map locks are held, and read under one of those locks by
     * the create and send paths.
     */
    private boolean closed = false;

    /**
     * A kind other than UDPv4 or UDPv6 raises an unchecked IllegalArgumentException, which the
     * send methods do not catch. Channels are created once per locator and cached until
     * closeOutgoingChannel or closeAll.
     */
    public Channel getOutgoingChannel(Locator targetLocator) throws CreationException {
        if (targetLocator.getKind() != 1 && targetLocator.getKind() != 2) {
            throw new IllegalArgumentException("targetLocator is not UDP");
        }

        synchronized (outgoingChannels) {
            if ( closed ) throw new AlreadyClosedExceptionImpl("UdpChannelsManager is closed; cannot get outgoing channel");

            Channel channel = outgoingChannels.get(targetLocator);

            if (channel != null) {
                return channel;
            }

            try {
                // Called while the outgoingChannels lock is held, which keeps the lazy bind in
                // getWritingChannel to a single socket.
                final Channel writingChannel = getWritingChannel();

                // Created with a size of 1, where the data and ack-nack channels use configured
                // pool sizes.
                channel = LocalChannelFactory.getInstance().createChannel(participant + " OutChan " + targetLocator.toString(), 1);
                // Each addFirst puts its handler at the head, so the final order is writing
                // handler, aggregator, queue. Downstream writes travel from tail to head, reaching
                // the queue first, which is given the locator's address and port as its
                // destination.
                channel.getPipeline().addFirst(participant + "_UDPSubMessagesQueue_" + targetLocator, new SubMessagesQueue(channel, new InetSocketAddress(InetAddress.getByAddress(targetLocator.getAddress()), (int)targetLocator.getPort())));
                channel.getPipeline().addFirst(participant + "_UDPMessageAgregator", UdpMessageAggregator.getMessageAgregator( participant.getConfig() ) );
                channel.getPipeline().addFirst(participant + "_WrittingHandler", new SimpleChannelDownstreamHandler(){
                    @Override
                    public void writeRequested(ChannelHandlerContext ctx,
                            MessageEvent e) throws Exception {
                        // Sends the aggregated message to the remote address carried by the event,
                        // using the one shared socket for every target.
                        writingChannel.write(e.getMessage(), e.getRemoteAddress());
                    }
                });
                outgoingChannels.put(targetLocator, channel);
                LOG.trace("Created channel to locator {} using local address: {}", targetLocator, writingChannel.getLocalAddress());
                return channel;
            } catch (Throwable e) {
                throw new CreationException("Failed to create UDP OutgoingChannel for targetLocator " + targetLocator, e);
            }
        }
    }

    /**
     * Binds port 0 on the participant's IPv4 address, so the system picks a free port; not
     * synchronized itself and relies on its caller's lock.
     */
    private DatagramChannel getWritingChannel() throws DDSIException {
        if ( writingChannel == null ) {
            writingChannel = (DatagramChannel) writingChannelsBootstrap.bind(new InetSocketAddress(participant.getNetManager().getIPV4Address(), 0));
        }

        return writingChannel;
    }

    @Override
    public void closeIncomingChannel(Locator incomingLocator) {
        synchronized (incomingChannels) {
            DatagramChannel channel = incomingChannels.remove(incomingLocator);
            if (channel != null) {
                channel.close();
            }
        }
    }

    /**
     * Removing from the cache means the next send to this locator builds a fresh outgoing channel.
     */
    @Override
    public void closeOutgoingChannel(Locator outgoingLocator) {
        synchronized (outgoingChannels) {
            Channel channel = outgoingChannels.remove(outgoingLocator);
            if (channel != null) {
                channel.close();
            }
        }
    }

    @Override
    public void closeAll() {
        synchronized (incomingChannels) {
            synchronized (outgoingChannels) {
                // Set before closing anything, so a create call that next gets a lock sees the
                // manager closed.
                closed = true;
                for (DatagramChannel channel : incomingChannels.values()) {
                    // Waits for each close, so sockets are shut before the channel factory's
                    // resources are released below.
                    channel.close().awaitUninterruptibly();
                }

                incomingChannels.clear();

                for (Channel channel : outgoingChannels.values()) {
                    channel.close().awaitUninterruptibly();
                }

                outgoingChannels.clear();

                if ( writingChannel != null ) {
                    // The shared writing socket is closed without waiting for completion.
                    writingChannel.close();
                }
            }
        }

        LocalChannelFactory.getInstance().closeChannel(dataChannel);
        LocalChannelFactory.getInstance().closeChannel(ackNackChannel);

        // Done only after every socket made from this factory has been closed above.
        udpOioDatagramChannelFactory.releaseExternalResources();
        
        if ( msgExecutionHandler != null ) {
            Executor executor = msgExecutionHandler.getExecutor();
            if ( executor != null && ( executor instanceof ExecutorService ) ) {
                ExecutorService service = (ExecutorService) executor;
                // shutdownNow interrupts receive pool threads still slicing messages instead of
                // letting queued work finish.
                service.shutdownNow();
            }
            msgExecutionHandler.releaseExternalResources();
        }
    }

    @Override
    public void resetTransportProperties(Locator[] locators) {
        return;
    }

    @Override
    public void registerParticipantConnection(byte[] prefix, Channel channel) {
    }

    @Override
    public void registerEntityConnection(GUID_t entityGuid, Channel channel) {
        return;
    }

    /**
     * Returns null rather than a channel; callers must handle null.
     */
    @Override
    public Channel unregisterParticipantConnection(GUID_t remoteGuid) {
        return null;
    }

    @Override
    public Channel[] unregisterEntitiesConnections(byte[] remoteGuidPrefix) {
        return null;
    }
}
