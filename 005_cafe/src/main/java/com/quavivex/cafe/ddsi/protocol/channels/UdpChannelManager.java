/*
 * Manages a participant's UDP traffic. Incoming unicast and multicast datagram channels feed a
 * shared pipeline that slices RTPS messages into a local data channel and a local ack-nack
 * channel. Outgoing traffic goes through one local channel per target locator; each aggregates
 * submessages and then writes them through a single shared send socket. The two maps hold the
 * incoming and outgoing channels by Locator; each map's monitor guards that map and the closed
 * flag, and stop holds both while it closes everything. Send methods choose locators, create
 * outgoing channels lazily, and log creation failures or the closed state instead of throwing.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.entities.ParticipantContext;
import com.quavivex.cafe.ddsi.entities.EntityConverter;
import com.quavivex.cafe.ddsi.entities.LocatorCollector;
import com.quavivex.cafe.ddsi.entities.RemoteEndpoint;
import com.quavivex.cafe.ddsi.entities.data.ParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.protocol.handlers.MessageAggregator;
import com.quavivex.cafe.ddsi.protocol.handlers.ChannelLoggingHandler;
import com.quavivex.cafe.ddsi.protocol.handlers.RtpsMessageHandler;
import com.quavivex.cafe.ddsi.protocol.handlers.RtpsMessageHandler2;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.NamedThreadFactory;
import com.quavivex.cafe.ddsi.utils.NetworkInterfaceSelector;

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
import java.util.concurrent.ScheduledThreadPoolExecutor;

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

/**
 * Implementation of ChannelManager handling only UDP Channels.
 *
 */
public final class UdpChannelManager implements ChannelManager
{
    private final static Logger LOG = Loggers.netLogger;

    private ParticipantContext      participant;
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Destination port of the SPDP multicast send in sendMessages.
     */
    private int spdpPort;

    /**
     * Local channels that receive the submessages sliced from incoming datagrams; both are closed
     * through LocalChannelFactory in stop.
     */
    private Channel dataChannel;
    private Channel ackNackChannel;

    /**
     * One blocking-I/O datagram factory shared by both bootstraps; stop releases its external
     * resources.
     */
    private OioDatagramChannelFactory datagramFactory;
    private ConnectionlessBootstrap unicastBootstrap;
    private ConnectionlessBootstrap outgoingBootstrap;

    // incomingChannels lock is also used to control access to 'closed'
    private Map<Locator, DatagramChannel> incomingChannels = new HashMap<Locator, DatagramChannel>();
    // outgoingChannels lock is also used to control access to 'closed'
    private Map<Locator, Channel> outgoingChannels = new HashMap<Locator, Channel>();
    /**
     * The single UDP socket that all outgoing local channels write through; getSendChannel binds
     * it lazily on first use.
     */
    DatagramChannel sendChannel = null;

    /**
     * Null when the configured UDP receiver pool size is 0, in which case incoming pipelines run
     * without a pool stage; when set, one instance is shared by every incoming channel.
     */
    private ExecutionHandler udpExecutionHandler;
    /**
     * One slicer instance is placed in every incoming pipeline, so all incoming sockets deliver
     * into the same data and ack-nack channels.
     */
    private RtpsMessageHandler2 messageSlicer;
    
    /**
     * Once stop sets this, the create methods return null and getOutgoingChannel throws
     * AlreadyClosedExceptionImpl.
     */
    private boolean closed = false;

    /**
     * Replaced in the constructor by a collector built with the participant's address selector.
     */
    protected EntityConverter locatorSelector = new LocatorCollector();

    public UdpChannelManager(
            ParticipantContext participant,
            ScheduledThreadPoolExecutor scheduler,
            int spdpPort,
            SimpleChannelUpstreamHandler dataProcessor,
            SimpleChannelUpstreamHandler ackNackProcessor) throws DDSIException
    {
        // Passes a dummy byte so the call resolves to the private constructor that does the setup.
        this(participant, scheduler, spdpPort, dataProcessor, ackNackProcessor, (byte) 0) ;
    }

    // Just for overloading
    @SuppressWarnings("unused")
    private UdpChannelManager(
            ParticipantContext participant,
            ScheduledThreadPoolExecutor scheduler,
            int spdpPort,
            SimpleChannelUpstreamHandler dataProcessor,
            SimpleChannelUpstreamHandler ackNackProcessor, byte unused) throws DDSIException
    {
        this.participant = participant;
        this.scheduler = scheduler;
        this.spdpPort = spdpPort;
        this.locatorSelector = new LocatorCollector(participant.getAddressSelector());

        // Both local channels must exist before messageSlicer is built, because the slicer takes
        // them as its targets.
        dataChannel = LocalChannelFactory.getInstance().openChannel(participant + " DataChan", participant.getConfiguration().DATAPROCESSOR_THREAD_POOL_SIZE.value.intValue());
        dataChannel.getPipeline().addLast("DataProcessor", dataProcessor);
        ackNackChannel = LocalChannelFactory.getInstance().openChannel(participant + " AckNackChan", participant.getConfiguration().ACKNACKPROCESSOR_THREAD_POOL_SIZE.value.intValue());
        ackNackChannel.getPipeline().addLast("AckNackProcessor", ackNackProcessor);

        // The pool size is read twice; a value of 0 or less leaves udpExecutionHandler null, and
        // IncomingPipelineFactory then skips that stage.
        if (participant.getConfiguration().UDP_RECEIVER_THREAD_POOL_SIZE.value.intValue()  > 0)
            udpExecutionHandler = new ExecutionHandler(Executors.newFixedThreadPool(participant.getConfiguration().UDP_RECEIVER_THREAD_POOL_SIZE.value.intValue(), new NamedThreadFactory(participant.toString() + " UDPInChan")));
        else 
            udpExecutionHandler = null;

        datagramFactory = new OioDatagramChannelFactory(Executors.newCachedThreadPool());
        // Bootstrap for outgoing Unicast channels creation
        outgoingBootstrap = new ConnectionlessBootstrap(this.datagramFactory);
        // Outgoing sockets get only a logging handler; the aggregation and routing live on the
        // local channels built in getOutgoingChannel.
        this.outgoingBootstrap.setPipelineFactory(new OutgoingPipelineFactory());
        
        messageSlicer = new com.quavivex.cafe.ddsi.protocol.handlers.RtpsMessageHandler2(this.participant, dataChannel, ackNackChannel);

        // Bootstrap for incoming Unicast and Multicast Channel creation
        unicastBootstrap = new ConnectionlessBootstrap(this.datagramFactory);
        // The default is false, so a unicast bind on a port in use fails and bindIncomingChannel
        // moves on; createMulticastChannel switches this to true.
        unicastBootstrap.setOption("reuseAddress", false);
        unicastBootstrap.setOption("receiveBufferSize", participant.getConfiguration().SOCKET_BUFFER_SIZE.value);
        // A fixed predictor makes every read allocate a buffer of the configured UDP receiver
        // size, whatever the datagram length.
        unicastBootstrap.setOption("receiveBufferSizePredictor", new FixedReceiveBufferSizePredictor(participant.getConfiguration().UDP_RECEIVER_BUFFER_SIZE.value.intValue()));
        unicastBootstrap.setPipelineFactory(new IncomingPipelineFactory());

    }

    /**
     * Defines the pipeline for incoming UDP channels:
     * - connection handler
     * - thread pool (execution) handler
     * - rtps message handler
     * - logging handler
     */
    final class IncomingPipelineFactory implements ChannelPipelineFactory {
        /**
         * Upstream order is RtpsMessageHandler first, then the optional pool, then the slicer and
         * the logger, so slicing runs on pool threads when a pool is set. The pool and the slicer
         * instances are shared across all incoming channels.
         */
        @Override
        public final ChannelPipeline getPipeline() throws Exception {
            final ChannelPipeline pipeline = Channels.pipeline();
            pipeline.addLast(participant.toString() + "_UDPConnectionHandler", RtpsMessageHandler.getInstance());
            if (udpExecutionHandler != null)
                pipeline.addLast(participant.toString() + "_UDPExecutionHandler", udpExecutionHandler);
            pipeline.addLast(participant.toString() + "_UDPMessageSlicer", messageSlicer);
            pipeline.addLast(participant.toString() + "_UDPLoggingHandler", new ChannelLoggingHandler(participant.toString() + "_UDPIncomingChannel"));
            return pipeline;
        }
    }

    final class OutgoingPipelineFactory implements ChannelPipelineFactory {
        /**
         * Outgoing sockets get only a logging handler.
         */
        @Override
        public final ChannelPipeline getPipeline() throws Exception {
            final ChannelPipeline pipeline = Channels.pipeline();
            pipeline.addLast(participant.toString() + "_UDPLoggingHandler", new ChannelLoggingHandler(participant.toString() + "_UDPWritingChannel"));
            return pipeline;
        }
    }

    /**
     * Creates a Unicast UDP incoming channel bound to the wildcard address
     * ('0.0.0.0') on the provided port, or on the next free port found by
     * steps of 10.
     *
     * @param port requested port
     * @return a single locator with the participant's IPv4 address and the
     *         bound port, or null if closed or no channel could be bound
     */
    @Override
    public final Locator[] createLocators(int port)
    {
        // The option is read at bind time, so it is reset here in case a previous multicast call
        // left it set to true.
        unicastBootstrap.setOption("reuseAddress", false);
        synchronized (incomingChannels) {
            if (this.closed) return null;
            // Example: if port 7400 is taken, the bind moves to 7410, and the returned locator
            // then carries 7410, not the requested port.
            DatagramChannel channel = bindIncomingChannel(NetworkInterfaceSelector.wildcardAddress,  port);
            if (channel != null) {
                // The map key uses the wildcard address, while the locator handed back uses the
                // participant's IPv4 address and the same bound port.
                this.incomingChannels.put(toLocator(NetworkInterfaceSelector.wildcardAddress, channel.getLocalAddress().getPort()), channel);
                return new Locator[] {toLocator(participant.getAddressSelector().getIpv4Address(),  channel.getLocalAddress().getPort())};
            }
        }
        return null; // No locators created
    }


    /**
     * Creates a Unicast UDP incoming channel bound to the provided address and
     * port, or on the next free port found by steps of 10.
     *
     * @param address local address to bind to
     * @param port requested port
     * @return new locator or null (if locator could not be created)
     */
    @Override
    public final Locator createChannel(InetAddress address, int port)
    {
        // Same reset as in createLocators, so a bind on a port already in use fails instead of
        // sharing the port.
        unicastBootstrap.setOption("reuseAddress", false);
        synchronized (incomingChannels) {
            if (this.closed) return null;
            DatagramChannel channel = bindIncomingChannel(address, port);
            if (channel != null) {
                // The map key is the returned locator itself, so passing it to
                // closeIncomingChannel finds this channel.
                Locator result = toLocator(address, channel.getLocalAddress().getPort());
                this.incomingChannels.put(result, channel);
                return result;
            }
        }
        return null; // Could not create a locator
    }

     /**
     * Creates a Multicast Channel joining the specified multicast group and
     * listening on wildcard interface over specified port. If a channel for
     * this group and port already exists, its locator is returned.
     * <b>Note:</b> multicast messages from different sources are handled by
     * the same incoming channel (thus the same handler and the same thread(s))
     *
     * @param address multicast group address
     * @param port
     * @param interfaces interfaces on which to join the group; if null or
     *        empty, the group is joined on the default interface
     * @return new locator or null (if locator could not be created)
     */
     @Override
     public final Locator createMulticastChannel(InetAddress address, int port, List<NetworkInterface> interfaces)
     {
         // Address reuse lets several sockets bind the same multicast port.
         unicastBootstrap.setOption("reuseAddress", true);
         synchronized (incomingChannels) {
            if (this.closed) return null;
            Locator locator = toLocator(address, port);
            // The key is the group address plus the requested port; if a channel already exists
            // for that pair, its locator is returned with no new bind or join.
            DatagramChannel channel = incomingChannels.get(locator);
            if (channel == null) {
                channel = bindIncomingChannel(NetworkInterfaceSelector.wildcardAddress, port);
                if (channel == null) return null;
                // A null or empty list joins the group on the default interface; otherwise the
                // group is joined once on each given interface.
                if (interfaces == null || interfaces.size() == 0) {
                    channel.joinGroup(address);
                } else for (NetworkInterface anInterface : interfaces) {
                    channel.joinGroup(new InetSocketAddress(address, port), anInterface);
                }
                // Multicast joins are logged through the pipeline's ChannelLoggingHandler when one
                // is present, and only a warning is logged otherwise.
                if (channel.getPipeline().get(ChannelLoggingHandler.class) != null) {
                    channel.getPipeline().get(ChannelLoggingHandler.class).logMulticastJoin(address, port);
                } else {
                    LOG.warn("Internal warning : No LoggingHandler found in pipeline");
                }
                incomingChannels.put(locator, channel);
            }
            return locator;
         }
     }

     /**
      * Binds address:port. On each ChannelException it tries port+10 (7400, 7410, 7420, ...) and
      * loops until a bind succeeds or the port passes 65535, in which case it returns null.
      */
     private DatagramChannel bindIncomingChannel(InetAddress address, int port)
     {
         DatagramChannel channel = null;
         // Example: starting at 65530, the loop tries 65530, then 65540, which is above 65535, so
         // it stops and returns null; a start above 65535 returns null without any attempt.
         while (channel == null && port <= 65535) {
             try {
                 LOG.trace("Try to create incoming channel listening on {}:{}", address, port);
                 channel = (DatagramChannel) unicastBootstrap.bind(new InetSocketAddress(address, port));
                 LOG.trace("Incoming channel {} created and listening on {}", channel, channel.getLocalAddress());
             } catch (ChannelException e) {
                 port += 10;
             }
         }
         return channel;
     }


     /**
      * The kind follows the address class, and the raw address bytes (4 for IPv4, 16 for IPv6) go
      * into the locator; any other InetAddress subclass throws.
      */
     private static Locator toLocator(InetAddress address, int port) {
         if (address instanceof Inet4Address) {
             return new Locator(Locator.KIND_UDP_v4, port, address.getAddress());
         } else if (address instanceof Inet6Address) {
             return new Locator(Locator.KIND_UDP_v6, port, address.getAddress());
         } else {
             throw new IllegalArgumentException("InetAddress is neither Inet4Address neither Inet6Address");
         }
     }

     @Override
     public final void sendMessagesWithEntity(List<SubMessage> subMessages, ParticipantData remoteParticipant)
     {
         // A null or empty list sends nothing.
         if (subMessages != null && subMessages.size() > 0) {
             // prefer a locator on the same subnet as a local address, else the first one
             Locator locator = participant.getAddressSelector().findAddressOnSubnet(remoteParticipant.metatrafficUnicastLocatorList);
             if (locator == null)
                 locator = remoteParticipant.metatrafficUnicastLocatorList[0];
             sendToLocator(subMessages, locator);
         }
     }
     
    /**
     * Sends the list of submessages to all remote participants that can be discovered
     * according to SPDP standard protocol (Uses multicast locator, or if not available, unicast ones).
     *
     * @param subMessages
     */
    @Override
    public final void sendMessages(List<SubMessage> subMessages)  {
        // Sends in three phases: to the SPDP multicast group, or to the participant's first own
        // locator when multicast is disabled; to each known remote that declares no multicast
        // locator, via its first unicast locator; and to each configured SPDP UDP locator. Each
        // failure is logged per target and does not stop the later sends.
        if (subMessages != null && subMessages.size() > 0) {
            Channel sendChannel;
            if (!this.participant.isMulticastDisabled()) {
                // Always a UDPv4 locator, built from the configured group bytes and spdpPort.
                Locator locator = new Locator(Locator.KIND_UDP_v4, spdpPort, participant.getConfiguration().SPDP_MULTICAST_IP.addressBytes);
                try {
                    sendChannel = getOutgoingChannel(locator);
                    sendChannel.write(subMessages);
                } catch (CreationException e) {
                    LOG.warn("Failed to create a channel to locator {} : {}", locator, e.getMessage());
                } catch (AlreadyClosedExceptionImpl e) {
                    LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", locator);
                }
            } else {
                // With multicast disabled, the send goes only to the local participant's first
                // locator, and only if the participant has any.
                if (participant.getLocators() != null && participant.getLocators().length > 0) {
                    Locator locator = participant.getLocators()[0];
                    try {
                        sendChannel = getOutgoingChannel(locator);
                        sendChannel.write(subMessages);
                    } catch (CreationException e) {
                        LOG.warn("Failed to create a channel to locator {} : {}", locator, e.getMessage());
                    } catch (AlreadyClosedExceptionImpl e) {
                        LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", locator);
                    }
                }                
            }

            for (ParticipantData remote : participant.getRemoteParticipants().values()) {
                // Remotes that declare multicast locators are skipped in this loop; only remotes
                // without them are reached by unicast here.
                if (remote.metatrafficMulticastLocatorList == null || remote.metatrafficMulticastLocatorList.length == 0) {
                    if (remote.metatrafficUnicastLocatorList != null && remote.metatrafficUnicastLocatorList.length != 0) {
                        Locator locator = remote.metatrafficUnicastLocatorList[0];
                        try {
                            sendChannel = getOutgoingChannel(locator);
                            sendChannel.write(subMessages);
                        } catch (CreationException e) {
                            LOG.warn("Failed to create a channel to locator {} : {}", locator, e.getMessage());
                        } catch (AlreadyClosedExceptionImpl e) {
                            LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", locator);
                        }
                    } else {
                        LOG.warn("Remote participant {} declares no locator. Cannot send him SPDP message.", remote.participantGUID);
                    }
                }
            }
            
            // Configured locators are sent to regardless of the two phases above, so a target
            // listed here can also receive a copy from those phases.
            for (Locator locator : participant.getConfiguration().SPDP_UDP_LOCATORS.value) {
                try {
                    sendChannel = getOutgoingChannel(locator);
                    sendChannel.write(subMessages);
                } catch (CreationException e) {
                    LOG.warn("Failed to create a channel to locator {} : {}", locator, e.getMessage());
                } catch (AlreadyClosedExceptionImpl e) {
                    LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", locator);
                }
            }
        }
    }

    /**
     * Sends the list of submessages to remote locator
     *
     * @param subMessages
     * @param locator
     */
    @Override
    public final void sendToLocator(List<SubMessage> subMessages, Locator locator) {
        if (subMessages != null && subMessages.size() > 0) {
            Channel sendChannel;
            try {
                sendChannel = getOutgoingChannel(locator);
                sendChannel.write(subMessages);
            } catch (CreationException e) {
                LOG.warn("Failed to create a channel to locator {} : {}", locator, e.getMessage());
            } catch (AlreadyClosedExceptionImpl e) {
                LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", locator);
            }
        }
    }

    /**
     * Sends the list of submessages to a remote (reader or writer) entity.
     *
     * @param subMessages
     * @param remote
     */
    @Override
    public final void sendMessagesToEntity(List<SubMessage> subMessages, RemoteEndpoint remote)
    {
        if (subMessages != null && subMessages.size() > 0) {

            // The remote chooses among its own locators using the participant's address selector;
            // a null result is logged as an error and nothing is sent.
            Locator locator = remote.selectLocator(participant.getAddressSelector());
            if (locator == null) {
                LOG.error("Cannot send a message to {} : it has no locator!", remote.remoteGuid);
                return;
            }
            try {
                Channel sendChannel = getOutgoingChannel(locator);
                sendChannel.write(subMessages);
            } catch (CreationException e) {
                LOG.warn("Failed to create a channel to locator {} : {}", locator, e.getMessage());
            } catch (AlreadyClosedExceptionImpl e) {
                LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", locator);
            }
        }
    }


    /**
     * Sends the list of submessages to a set of remote (reader or writer)
     * entities.
     *
     * @param subMessages
     * @param endpoints
     */
    @Override
    public final void sendMessagesToEntities(List<SubMessage> subMessages, Collection<? extends RemoteEndpoint> endpoints)
    {
        if (subMessages != null && subMessages.size() > 0) {
            // Writes one copy per locator that the converter returns.
            for(Locator locator : locatorSelector.convert(endpoints)) {
                try {
                    Channel sendChannel = getOutgoingChannel(locator);
                    sendChannel.write(subMessages);
                } catch (CreationException e) {
                    LOG.warn("Failed to create a channel to locator {} : {}", locator, e.getMessage());
                } catch (AlreadyClosedExceptionImpl e) {
                    LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", locator);
                }
            }
        }
    }


    /**
     * Searches for a pre-existing channel to destination locator. Creates it
     * otherwise and stores it in outgoingChannels member.
     *
     * @param targetLocator
     * @return the outgoing channel to the locator
     */
    private Channel getOutgoingChannel(Locator targetLocator) throws CreationException{
        // A non-UDP kind throws IllegalArgumentException before the lock; callers catch only
        // CreationException and AlreadyClosedExceptionImpl, so this exception reaches them.
        if (targetLocator.getKind() != Locator.KIND_UDP_v4 && targetLocator.getKind() != Locator.KIND_UDP_v6) {
            throw new IllegalArgumentException("targetLocator is not UDP");
        }

        synchronized (outgoingChannels) {
            // The closed flag is checked under the same lock that stop holds, so no channel is
            // created or returned after stop has cleared the map.
            if (this.closed) throw new AlreadyClosedExceptionImpl("UdpChannelsManager is closed; cannot get outgoing channel");
            Channel result = outgoingChannels.get(targetLocator);
            if (result != null) return result;

            try {
                // Called only under the outgoingChannels lock, so the lazy bind in getSendChannel
                // runs at most once at a time.
                Channel sendChannel = getSendChannel();
                result = LocalChannelFactory.getInstance().openChannel(participant + " OutChan " + targetLocator.toString(), 1);
                // The aggregator is added first and the writing handler is then put in front of
                // it. Downstream writes travel from the tail toward the head, so submessages pass
                // through the aggregator, which addresses them to the locator's IP and port,
                // before the writing handler sends them.
                result.getPipeline().addFirst(participant + "_UDPMessageAgregator_" + targetLocator, new MessageAggregator(result, new InetSocketAddress(InetAddress.getByAddress(targetLocator.getAddress()),(int)targetLocator.getPort()), scheduler, participant.getConfiguration()));
                result.getPipeline().addFirst(participant + "_WrittingHandler", new SimpleChannelDownstreamHandler(){
                    @Override
                    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
                        // The event is not passed further down; it leaves through the shared UDP
                        // socket with the remote address that the aggregator set.
                        sendChannel.write(e.getMessage(), e.getRemoteAddress());

                    }
                });
                // Cached only after the pipeline is fully built, so a failure leaves no entry
                // behind and the next call tries again.
                outgoingChannels.put(targetLocator, result);
                LOG.trace("Created channel to locator {} using local address: {}", targetLocator, sendChannel.getLocalAddress());
                return result;
            } catch (Throwable e) {
                throw new CreationException("Failed to create UDP OutgoingChannel for targetLocator " + targetLocator, e);
            }
        }
    }

    private DatagramChannel getSendChannel() throws DDSIException {
        if (this.sendChannel == null) {
            // Port 0 lets the OS choose an ephemeral local port on the participant's IPv4 address.
            this.sendChannel = (DatagramChannel)outgoingBootstrap.bind(new InetSocketAddress(participant.getAddressSelector().getIpv4Address(), 0));
        }
        return this.sendChannel;
    }

    @Override
    public final void closeIncomingChannel(Locator targetLocator)
    {
        synchronized (incomingChannels) {
            // An unknown locator is ignored; the close is started but not awaited.
            DatagramChannel channel = incomingChannels.remove(targetLocator);
            if (channel != null)
                channel.close();
        }
    }

    @Override
    public final void closeOutgoingChannel(Locator targetLocator)
    {
        synchronized (outgoingChannels) {
            // An unknown locator is ignored; the close is started but not awaited.
            Channel channel = outgoingChannels.remove(targetLocator);
            if (channel != null)
                channel.close();
        }
    }

    @Override
    public final void stop()
    {
        // Takes the incoming lock, then the outgoing lock; this is the only method that holds
        // both, and it sets closed under both of them.
        synchronized (incomingChannels) {
            synchronized (outgoingChannels) {
                this.closed = true;
                for (DatagramChannel channel : incomingChannels.values())
                    channel.close().awaitUninterruptibly();
                incomingChannels.clear();

                for (Channel channel : outgoingChannels.values())
                    channel.close().awaitUninterruptibly();
                outgoingChannels.clear();

                // The send socket is closed without waiting.
                if (sendChannel != null)
                    sendChannel.close();
            }
        }
        // The local processing channels and the shared resources are released after both locks are
        // dropped.
        LocalChannelFactory.getInstance().closeChannel(dataChannel);
        LocalChannelFactory.getInstance().closeChannel(ackNackChannel);
        datagramFactory.releaseExternalResources();
        if (udpExecutionHandler != null) {
            Executor exec = udpExecutionHandler.getExecutor();
            // shutdownNow interrupts the receive pool threads before the handler releases its own
            // resources.
            if (exec != null && exec instanceof ExecutorService)
                ((ExecutorService)exec).shutdownNow();
            udpExecutionHandler.releaseExternalResources();
        }
    }

    /**
     * Does nothing; no bytes are sent.
     */
    @Override
    public final void sendBytes(byte[] bytes, Channel channel) {
    }

    @Override
    public final void onMessageReceived(EntityKey writerKey, Channel channel) {
    }

    /**
     * Always returns null; channels are not tracked by entity key here.
     */
    @Override
    public final Channel findChannel(EntityKey entityKey) {
        return null;
    }

    @Override
    public final void onLocatorsRemoved(Locator[] locators) {
    }

    /**
     * Always returns null for any locator bytes.
     */
    @Override
    public final Channel[] findChannels(byte[] locator) {
        return null;
    }

}
