package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.entities.DdsiParticipant;
import com.quavivex.cafe.ddsi.entities.DefaultLocatorResolver;
import com.quavivex.cafe.ddsi.entities.LocatorResolver;
import com.quavivex.cafe.ddsi.entities.Participant2;
import com.quavivex.cafe.ddsi.entities.RemoteEndpointInfo;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.RtpsHeader;
import com.quavivex.cafe.ddsi.protocol.handlers.ChannelLoggingHandler;
import com.quavivex.cafe.ddsi.protocol.handlers.RtpsAggregatingWriter;
import com.quavivex.cafe.ddsi.protocol.handlers.RtpsMessageDecoder;
import com.quavivex.cafe.ddsi.protocol.handlers.RtpsReceiveHandler;
import com.quavivex.cafe.ddsi.protocol.handlers.SecureForwardHandler;
import com.quavivex.cafe.ddsi.protocol.handlers.SelfMessageFilter;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.NetworkInterfaceUtils;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.StandardProtocolFamily;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.channel.local.LocalAddress;
import org.jboss.netty.channel.local.LocalChannel;
import org.jboss.netty.channel.socket.DatagramChannel;
import org.jboss.netty.channel.socket.oio.OioDatagramChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.slf4j.Logger;

public final class UdpChannelManager extends ChannelSink {
    private static final Logger LOG = Loggers.netLogger;
    private static final int LOCATOR_KIND_DEFAULT = 3;
    
    private Participant2 participant;

    private ScheduledThreadPoolExecutor scheduler;
    private int spdpPort;

    private OioDatagramChannelFactory channelFactory;
    private ConnectionlessBootstrap bootstrap;

    private Map<Locator, UdpReceiver> oioChannels = new HashMap<Locator, UdpReceiver>();
    private Map<Locator, DatagramReceiver> nioChannels = new HashMap<Locator, DatagramReceiver>();
    private Map<Locator, Channel> outgoingChannels = new HashMap<Locator, Channel>();
    private ConnectionListener listener = null;
    
    /* Shared channel through which all outgoing UDP messages are sent */
    DatagramChannel sendChannel = null;
    
    /*
     * The Execution Handler is used to offload processing from the Call-Back
     * Threads. If it is non-null, a new hook is added to each UDP Receiving
     * Channels. It is shared by all incoming channels.
     */
    private ExecutionHandler executionHandler;
    /*
     * This UpStream Handler will decompose RTPS messages received in a bloc of
     * data.
     */
    private RtpsMessageDecoder messageSlicer;
    /* This UpStream Handler check that the source of the RTPS message is not us */ 
    private SelfMessageFilter messageSkipper;
    /* This UpStream Handler dispatch Valid sub messages to appropriate fsm */
    private ChannelUpstreamHandler subMessagesSwitch;
    /* This optional UpStream Handler checks incoming messages and their sub messages */
    private SecureForwardHandler subMessageChecker;

    private boolean closed = false;
    
    protected LocatorResolver locatorResolver = new DefaultLocatorResolver();

    final class UdpPipelineFactory implements ChannelPipelineFactory {

        private UdpPipelineFactory() {
        }

        @Override
        public final ChannelPipeline getPipeline() throws Exception {
            // This pipeline belongs to the shared send channel created by the bootstrap. It only
            // logs outgoing data, because aggregation happens in each outgoing channel.
            ChannelPipeline result = Channels.pipeline();
            // Logs all Data going out this channel.
            result.addLast(participant.toString()+"_UDPLoggingHandler", new ChannelLoggingHandler(participant.toString()+"_UDPWritingChannel"));
            return result;
        }
    }

    private UdpChannelManager(
            Participant2 p,
            ScheduledThreadPoolExecutor sched,
            ExecutionHandler executionHandler,
            int spdpPort, 
            ChannelUpstreamHandler mainConnectionHandler) throws DDSIException {
        // These constructors all delegate down to the public constructor. The ones without the
        // boolean argument never install the self-message filter.
        this(p, sched, executionHandler, spdpPort, mainConnectionHandler, (byte) 0);
    }
    
    private UdpChannelManager(
            Participant2 p,
            ScheduledThreadPoolExecutor sched,
            ExecutionHandler executionHandler,
            int spdpPort, 
            ChannelUpstreamHandler subMessageSwitch, 
            ConnectionListener listener) throws DDSIException {
        this(p, sched, executionHandler, spdpPort, subMessageSwitch, listener, (byte) 0);
    }

    private UdpChannelManager(
            Participant2 p,
            ScheduledThreadPoolExecutor sched,
            ExecutionHandler executionHandler,
            int spdpPort,
            ChannelUpstreamHandler subMessageSwitch,
            ConnectionListener listener, ConnectionListener incomingUDPListener) throws DDSIException {
        this(p, sched, executionHandler, spdpPort, subMessageSwitch, listener, incomingUDPListener, false);
    }

    private UdpChannelManager(
            Participant2 p,
            ScheduledThreadPoolExecutor sched, 
            ExecutionHandler executionHandler,
            int spdpPort, 
            ChannelUpstreamHandler mainConnectionHandler, byte noMulticastForSPDP) throws DDSIException {
        this(p, sched, executionHandler, spdpPort, mainConnectionHandler, null, (byte) 0);
    }
    
    private UdpChannelManager(
            Participant2 p,
            ScheduledThreadPoolExecutor sched,
            ExecutionHandler executionHandler,
            int spdpPort, 
            ChannelUpstreamHandler subMessageSwitch, ConnectionListener listener, byte noMulticastForSPDP) throws DDSIException {
        this(p, sched, executionHandler, spdpPort, subMessageSwitch, listener, null, false);
     }
    
    /**
     * Creates a new instance of the UdpChannelManager.
     * 
     * @param p
     *            the participant to which this ChannelManager is linked.
     * @param sched
     *            a ScheduledThreadPool in which scheduled timers are fired.
     * @param executionHandler
     *            if this is different from null, use this to add asynchronous workers.  
     * @param spdpPort
     *            the port for discovering new participants on the Network.
     * @param subMessageSwitch
     *            this ensures that the subMessages received are forwarded to the
     *            appropriate state machine.
     * @param listener
     *            a connection listener; may be null.
     * @param incomingUDPListener
     *            if not null, a sub message checker using it is added to the
     *            incoming pipelines.
     * @param addSelfMessageSkiper
     *            add a messageSkiper (filter messages that we sent ourselves).
     * @throws DDSIException
     */
    public UdpChannelManager(
            Participant2 p,
            ScheduledThreadPoolExecutor sched,
            ExecutionHandler executionHandler,
            int spdpPort,
            ChannelUpstreamHandler subMessageSwitch,
            ConnectionListener listener,
            ConnectionListener incomingUDPListener,
            boolean addSelfMessageSkiper) throws DDSIException {
        this.participant = p;
        this.scheduler = sched;
        this.spdpPort = spdpPort;
        this.listener = listener;
        // This replaces the resolver set by the field initializer with one bound to the
        // participant's utilities.
        locatorResolver = new DefaultLocatorResolver(p.getUtilities());
        this.subMessagesSwitch = subMessageSwitch;
        this.executionHandler = executionHandler;
        if (incomingUDPListener != null) {
            this.subMessageChecker = new SecureForwardHandler(incomingUDPListener);
        }
        // The blocking I/O factory uses one thread from this pool per open channel. The pool is
        // released in close2.
        this.channelFactory = new OioDatagramChannelFactory(Executors.newCachedThreadPool());
        this.bootstrap = new ConnectionlessBootstrap(channelFactory);
        // The TTL applies to channels created by this bootstrap, which here means only the shared
        // send channel.
        this.bootstrap.setOption("timeToLive", participant.getConfiguration().UDP_TTL.value);
        this.bootstrap.setPipelineFactory(new UdpPipelineFactory());

        // Prepare the decoder and sub-message filter pipeline.
        messageSlicer = new RtpsMessageDecoder(participant);
        if (addSelfMessageSkiper) {
            // Binding the shared send channel here fixes our outgoing source address and port, so
            // SelfMessageFilter can recognise our own datagrams. The bootstrap, its TTL option and
            // its pipeline factory must already be set, because this call creates the channel
            // through them.
            messageSkipper = new SelfMessageFilter(getSendChannel().getLocalAddress()); 
        }
    }

    /**
     * Creates a UDP channel on the specified localPort.
     * 
     * @param localPort
     *            the port on which this InChannel is to receive. If {@code 0},
     *            an arbitrary port will be chosen.
     * @return the Locator reference that represent this channel.
     * @throws CreationException
     */
    @Override
    public final Locator locatorAt(int localPort) throws CreationException {
        return createLocator(NetworkInterfaceUtils.WILDCARD_ADDRESS, localPort);
    }

    /**
     * Creates a UDP channel on the specified localAddress and localPort.
     * 
     * @param localAddress
     *            the address to use.
     * @param localPort
     *            the port on which this InChannel is to receive. If {@code 0}, an
     *            arbitrary port will be chosen.
     * @return the Locator reference that represent this channel.
     * @throws CreationException
     */
    @Override
    public final Locator createLocator(InetAddress localAddress, int localPort) throws CreationException {
        Locator result = null;
        if (!closed) {
            // "oio" selects java.net sockets read by UdpReceiver. Any other value uses NIO
            // DatagramChannels opened for IPv4, read by DatagramReceiver.
            if (participant.getConfiguration().IO.value.equals("oio")) {
                // Socket creation, binding and registration all happen under the map lock, so
                // concurrent creations do not interleave their map updates.
                synchronized (oioChannels) {
                    DatagramSocket socket;
                    try {
                        socket = new DatagramSocket((SocketAddress) null);
                    } catch (SocketException e) {
                        LOG.warn(e.getMessage());
                        throw new CreationException("Channel creation failed");
                    }
                    // Unicast sockets are never shared and may move up by multiples of 10 from
                    // localPort. The real port is therefore read back from the socket below.
                    boolean boundOK = bindSocket(socket, localAddress, localPort, false, true);
                    if (!boundOK) {
                        socket.close();
                        throw new CreationException("Channel creation failed");
                    } else {
                        // The local channel is built only after a successful bind, so a failed
                        // bind leaves no pipeline behind. It is bound before the receiver starts,
                        // so the first datagram already finds a bound pipeline.
                        LocalChannel localChannel = createLocalChannel(localPort);
                        bindLocalChannel(localChannel, localAddress, localPort);

                        UdpReceiver receiver = new UdpReceiver(socket, localChannel);
                        receiver.start();
                        // The wildcard branch is taken only when the caller passes the
                        // WILDCARD_ADDRESS constant itself.
                        if (localAddress != NetworkInterfaceUtils.WILDCARD_ADDRESS) {
                            result = toLocator(localAddress, receiver.getSocket().getLocalPort());
                            oioChannels.put(result, receiver);
                        } else {
                            // A wildcard address cannot be advertised, so the returned locator
                            // uses the IPv4 address of the configured UDP interface. The map is
                            // still keyed by the wildcard locator, so a lookup by the returned
                            // locator does not find this receiver.
                            result = toLocator(NetworkInterfaceUtils.getIpv4Address(participant.getUtilities().getUdpInterface()), receiver.getSocket().getLocalPort());
                            oioChannels.put(
                                    toLocator(NetworkInterfaceUtils.WILDCARD_ADDRESS, receiver.getSocket().getLocalPort()),
                                    receiver);
                        }
                    }
                }
            } else {
                synchronized (nioChannels) {
                    java.nio.channels.DatagramChannel channel;
                    try {
                        channel = java.nio.channels.DatagramChannel.open(StandardProtocolFamily.INET);
                    } catch (IOException e) {
                        LOG.warn(e.getMessage());
                        throw new CreationException("Channel creation failed");
                    }

                    boolean boundOK = bindSocket(channel.socket(), localAddress, localPort, false, true);
                    if (!boundOK) {
                        try {
                            channel.close();
                        } catch (IOException e) {
                            LOG.warn(e.getMessage());
                        }
                        throw new CreationException("Channel creation failed");
                    } else {
                        LocalChannel localChannel = createLocalChannel(localPort);
                        bindLocalChannel(localChannel, localAddress, localPort);

                        DatagramReceiver receiver = new DatagramReceiver(channel, localChannel);
                        receiver.start();
                        if (localAddress != NetworkInterfaceUtils.WILDCARD_ADDRESS) {
                            result = toLocator(localAddress, receiver.getDatagramChannel().socket().getLocalPort());
                            nioChannels.put(result, receiver);
                        } else {
                            result = toLocator(NetworkInterfaceUtils.getIpv4Address(participant.getUtilities().getUdpInterface()), receiver.getDatagramChannel()
                                    .socket().getLocalPort());
                            nioChannels.put(
                                    toLocator(NetworkInterfaceUtils.WILDCARD_ADDRESS,
                                            receiver.getDatagramChannel().socket().getLocalPort()), receiver);
                        }
                    }
                }
            }
        } else {
            // After close2, every creation request fails.
            throw new CreationException("Channel creation failed");
        }
        return result;
    }

    /**
     * Creates a LocalChannel receiving the UDP data of localPort. Its pipeline is populated with:
     * <ol>
     * <li>the RtpsReceiveHandler as connection handler.</li>
     * <li>an Execution Handler that will offload processing from call back
     * threads, if any.</li>
     * <li>a MessageSkiper that filters the messages we sent ourselves, if any.</li>
     * <li>a messageSlicer to separate Rtps Messages into Sub-Messages.</li>
     * <li>a subMessageChecker, if any.</li>
     * <li>a subMessageSwitch that will forward valid SubMessages to the
     * appropriate Endpoint State Machines.</li>
     * <li>a logging handler.</li>
     * </ol> 
     */
    private LocalChannel createLocalChannel(int localPort) {
        /* Create a new pipeline and prepare it with appropriate hooks */
        LocalChannel localChannel = (LocalChannel) ChannelFactory.getInstance().createChannel("UDP in " + localPort, 0);
        ChannelPipeline pipeline = localChannel.getPipeline();
        pipeline.addLast(participant.toString()+"_UDPConnectionHandler", RtpsReceiveHandler.getInstance());
        // Adding the execution handler ahead of the filter, decoder and switch makes those stages
        // run on its executor rather than on the receiving thread.
        if (executionHandler != null) {
            pipeline.addLast(participant.toString()+"_UDPExecutionHandler", executionHandler);
        }
        // The filter sits before the slicer, so our own messages are dropped before any decoding
        // work is done.
        if (messageSkipper != null) {
            pipeline.addLast(participant.toString()+"_UDPMessageSkiper", messageSkipper);
        }
        pipeline.addLast(participant.toString()+"_UDPMessageSlicer", messageSlicer);
        // The same SecureForwardHandler, messageSkipper, messageSlicer and subMessagesSwitch
        // instances are added to every incoming pipeline. Only ChannelLoggingHandler is created
        // per channel.
        if (subMessageChecker != null) {
            pipeline.addLast(participant.toString()+"_UDPSubMessageChecker", subMessageChecker);
        }
        pipeline.addLast(participant.toString()+"_UDPSubMessagesSwitch", subMessagesSwitch);
        // The logging handler must stay in this pipeline, because bindLocalChannel looks it up by
        // class to report the join.
        pipeline.addLast(participant.toString()+"_UDPLoggingHandler", new ChannelLoggingHandler(participant.toString()+"_UDPIncomingChannel"));
        if (listener != null) {
            localChannel.getPipeline();
        }
        return localChannel;
    }

    /**
     * Creates/retrieves a UDP channel used to receive packets addresses to
     * multicastAddress and localPort.
     * 
     * @param multicastAddress
     *            the multicast address to use.
     * @param localPort
     *            the port on which RTPS submessages will be received.
     * @param interfaces
     *            the interfaces on which the group is joined; if null or
     *            empty, the default one is used.
     * @param allowPortRetry
     *            whether other ports may be tried if localPort cannot be bound.
     * @return the Locator reference that represents this channel.
     * @throws CreationException
     */
    @Override
    public final Locator createMulticastLocator(InetAddress multicastAddress, int localPort, Set<NetworkInterface> interfaces,
            boolean allowPortRetry) throws CreationException {
        if (!closed) {
            // The returned locator and map key always carry the requested localPort, even if
            // bindSocket retried to a higher port.
            Locator result = toLocator(multicastAddress, localPort);
            if (participant.getConfiguration().IO.value.equals("oio")) {
                synchronized (oioChannels) {
                    // A receiver already created for this multicast address and port is reused as
                    // is. The interfaces and allowPortRetry of later calls then have no effect.
                    UdpReceiver receiver = oioChannels.get(result);
                    if (receiver == null) {
                        MulticastSocket socket;
                        try {
                            socket = new MulticastSocket((SocketAddress) null);
                        } catch (IOException e) {
                            LOG.warn(e.getMessage());
                            throw new CreationException("Channel creation failed");
                        }
                        // Multicast sockets bind to the wildcard address with address reuse, so
                        // several receivers can join the same group port.
                        boolean boundOK = bindSocket(socket, NetworkInterfaceUtils.WILDCARD_ADDRESS, localPort, true, allowPortRetry);
                        if (!boundOK) {
                            socket.close();
                            throw new CreationException("Channel creation failed");
                        } else {
                            // Join all the interfaces and bind the local channel socket to the multicastAddress.
                            joinMulticastGroup(interfaces, multicastAddress, null, socket, localPort);
                            LocalChannel localChannel = createLocalChannel(localPort);
                            bindLocalChannel(localChannel,  multicastAddress, localPort);

                            receiver = new UdpReceiver(socket, localChannel);
                            receiver.start();
                            oioChannels.put(result, receiver);
                        }
                    }
                }
            } else {
                synchronized (nioChannels) {
                    DatagramReceiver receiver = nioChannels.get(result);
                    if (receiver == null) {
                        java.nio.channels.DatagramChannel channel;
                        try {
                            channel = java.nio.channels.DatagramChannel.open(StandardProtocolFamily.INET);
                        } catch (IOException e) {
                            LOG.warn(e.getMessage());
                            throw new CreationException("Channel creation failed");
                        }
                        boolean boundOK = bindSocket(channel.socket(), NetworkInterfaceUtils.WILDCARD_ADDRESS, localPort, true, allowPortRetry);
                        if (!boundOK) {
                            try {
                                channel.close();
                            } catch (IOException e) {
                                LOG.warn(e.getMessage());
                            }
                            throw new CreationException("Channel creation failed");
                        } else {
                            // Join all the interfaces and bind the local channel socket to the multicastAddress.
                            joinMulticastGroup(interfaces, multicastAddress, channel, null, localPort);
                            LocalChannel localChannel = createLocalChannel(localPort);
                            bindLocalChannel(localChannel, multicastAddress, localPort);

                            receiver = new DatagramReceiver(channel, localChannel);
                            receiver.start();
                            nioChannels.put(result, receiver);
                        }
                    }
                }
            }
            return result;
        } else {
            throw new CreationException("Channel creation failed");
        }
    }

    /**
     * Exactly one of channel and socket is expected to be non-null. A non-null socket selects the
     * MulticastSocket path, otherwise the NIO channel path is used. An empty or null interface set
     * joins through the default interface.
     */
    private static void joinMulticastGroup(Set<NetworkInterface> interfaces, InetAddress mcAddr, java.nio.channels.DatagramChannel channel, MulticastSocket socket, int port) {
        try {
            if (socket != null) {
                if (interfaces == null || interfaces.size() == 0) {
                    LOG.debug("join multicast group {}", mcAddr);
                    socket.joinGroup(mcAddr);
                } else {
                    for (NetworkInterface nif : interfaces) {
                        LOG.debug("join multicast group {} on interface {}", mcAddr, nif);
                        // The port here only builds the socket address that this joinGroup
                        // overload takes. Group membership itself does not depend on the port.
                        socket.joinGroup(new InetSocketAddress(mcAddr, port), nif);
                    }
                }
            } else {
                if (interfaces == null || interfaces.size() == 0) {
                    LOG.debug("join multicast group {}", mcAddr);
                    channel.join(mcAddr, null);
                } else {
                    for (NetworkInterface nif : interfaces) {
                        LOG.debug("join multicast group {} on interface {}", mcAddr, nif);
                        channel.join(mcAddr, nif);
                    }
                }
            }
        } catch (IOException e) {
            LOG.error(new StringBuilder().append("ERROR joining the multicast group ").append(mcAddr).toString(), e);
        }
    }

    private void bindLocalChannel(LocalChannel localChannel, InetAddress mcAddr, int localPort) {
        LocalAddress localAddress;

        try {
            if (participant instanceof DdsiParticipant) {
                localAddress = new LocalAddress(new StringBuilder().append("(").append(((DdsiParticipant) participant).getParticipantId()).append(")").append(mcAddr).append(":").append(localPort).toString());
            } else {
                localAddress = new LocalAddress(mcAddr + ":" + localPort);
            }
            Channels.bind(localChannel, localAddress);
            ChannelLoggingHandler chLoggingHandler = localChannel.getPipeline().get(ChannelLoggingHandler.class);
            if (chLoggingHandler != null) { 
                chLoggingHandler.onMulticastJoined(mcAddr, localPort);
            } else {
                LOG.warn("Internal warning : No LoggingHandler found in pipeline");
            }
        } catch (Throwable e) {
            LOG.debug("Problem binding local channel to local address : {}", e.getMessage());
        }
    }

    /**
     * Binds the socket to bindAddress and localPort. If allowed, up to 10 more
     * ports are tried, each 10 above the previous one.
     * 
     * @return whether the socket is bound.
     */
    private static boolean bindSocket(DatagramSocket sock, InetAddress bindAddress, int localPort, boolean allowAddressReuse, boolean allowPortRetry) {
        int port = localPort;
        int retryCount = 0;
        // The loop only ends once the socket is bound or a failure returns false. With localPort
        // 7400 and retries allowed, it tries 7400, 7410 and so on up to 7500, which is 11
        // attempts, before giving up.
        while (!sock.isBound()) {
            try {
                LOG.trace("Try to bind UDP socket (for listening) on {}:{}", bindAddress, port);
                // Reuse is set before every bind attempt, because it only takes effect on a socket
                // that is not yet bound. Multicast callers pass true so several sockets can share
                // the group port. Unicast callers pass false to keep the port exclusive.
                sock.setReuseAddress(allowAddressReuse);
                sock.bind(new InetSocketAddress(bindAddress, port));
                LOG.trace("Incoming socket {} bound to {}", sock, sock.getLocalAddress());
            } catch (IOException e) {
                // Without retry, the first bind failure of any kind ends the attempt.
                if (allowPortRetry) {
                    if (retryCount < 10)  {
                        // Try the port 10 above.
                        port += 10; 
                        retryCount++;
                    } else {
                        LOG.warn("Unable to bind a socket to local address {}. I tried to use ports between {} and {}", bindAddress, localPort, port);
                        return false;
                    }
                } else {
                    LOG.error("Address {}:{} already used !", bindAddress, port);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Locator kind 1 carries a 4-byte IPv4 address and kind 2 a 16-byte IPv6 address. Any other
     * InetAddress subclass is rejected.
     */
    private static Locator toLocator(InetAddress address, int port) {
        if (address instanceof Inet4Address) {
            return new Locator(1, port, address.getAddress());
        } else if (address instanceof Inet6Address) {
            return new Locator(2, port, address.getAddress());
        }
        throw new IllegalArgumentException("InetAddress is neither Inet4Address neither Inet6Address");
    }

    /**
     * Sends all messages contained in the specified list to the specified destination.
     * @param list a list of RtpsHeader Object containing all the messages to send.
     * @param target the discoveredParticipant to send the messages to.
     */
    @Override
    public final void sendPayload(List<RtpsHeader> list, DiscoveredParticipantData target) {
        // A null or empty list sends nothing.
        if (list != null && list.size() > 0) {
            Locator dest = participant.getUtilities().selectLocator(target.metatrafficUnicastLocatorList, 0);
            if (dest == null) {
                // If no locator is selected, the first declared unicast locator is used. The
                // target must therefore declare at least one.
                dest = target.metatrafficUnicastLocatorList[0];
            }
            sendMessagesToLocator(list, dest);
        }
    }

    /**
     * Send all the messages contained in the RtpsHeader List passed. While the
     * participant is not enabled, they are sent to the SPDP multicast locator;
     * afterwards to our first metatraffic unicast locator. They are also sent
     * to each discovered participant that declares no multicast locator, and
     * to each configured SPDP UDP locator.
     * 
     * @param messages
     *            the list of messages to send.
     */
    @Override
    public final void sendMessages(List<RtpsHeader> messages) {
        // An empty list sends nothing. The list must not be null.
        if (messages.size() > 0) {
            Channel channel = null;
            // Before the participant is enabled, messages go to the SPDP multicast address on
            // spdpPort, always as an IPv4 locator. After that they go to our own first metatraffic
            // unicast locator, if one exists.
            if (!participant.isEnabled()) {
                Locator spdpMLoc = new Locator(1, spdpPort, participant.getConfiguration().SPDP_MULTICAST_IP.addressBytes);
                try {
                    channel = getOutgoingChannel(spdpMLoc);
                    channel.write(messages);
                } catch (CreationException e) {
                    LOG.warn("Failed to create a channel to locator {} : {}", spdpMLoc, e.getMessage());
                } catch (AlreadyClosedExceptionImpl e) {
                    LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", spdpMLoc);
                }
            } else if (participant.getMetatrafficUnicastLocatorList() != null && participant.getMetatrafficUnicastLocatorList().length > 0) {
                Locator dest = participant.getMetatrafficUnicastLocatorList()[0];
                try {
                    channel = getOutgoingChannel(dest);
                    channel.write(messages);
                } catch (CreationException e) {
                    LOG.warn("Failed to create a channel to locator {} : {}", dest, e.getMessage());
                } catch (AlreadyClosedExceptionImpl e) {
                    LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", dest);
                }
            }
            /* Send to each discovered participant that declares no multicast locator. */
            for (Iterator<DiscoveredParticipantData> it = participant.getEndpointsByGuid().values().iterator(); it.hasNext();) {
                DiscoveredParticipantData epi = (DiscoveredParticipantData) it.next();
                // Participants that declare any multicast locator are skipped here. The others get
                // the messages on their first unicast locator.
                if (epi.metatrafficMulticastLocatorList == null || epi.metatrafficMulticastLocatorList.length == 0) {
                    if (epi.metatrafficUnicastLocatorList != null && epi.metatrafficUnicastLocatorList.length != 0) {
                        Locator dest = epi.metatrafficUnicastLocatorList[0];
                        try {
                            channel = getOutgoingChannel(dest);
                            channel.write(messages);
                        } catch (IllegalArgumentException e) {
                            LOG.trace("Do not send UDP message to TCP participant {}", epi.participantGUID);
                        } catch (CreationException e) {
                            LOG.warn("Failed to create a channel to locator {} : {}", dest, e.getMessage());
                        } catch (AlreadyClosedExceptionImpl e) {
                            LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", dest);
                        }
                    } else {
                        LOG.trace("Remote participant {} declares no locator. Cannot send him SPDP message.", epi.participantGUID);
                    }
                }
            }
            // Configured SPDP UDP locators receive every message list. A failure on one
            // destination is logged and does not stop the remaining ones.
            for (Locator spdpLocator : participant.getConfiguration().SPDP_UDP_LOCATORS.value) {
                try {
                    channel = getOutgoingChannel(spdpLocator);
                    channel.write(messages);
                } catch (CreationException e) {
                    LOG.warn("Failed to create a channel to locator {} : {}", spdpLocator, e.getMessage());
                } catch (AlreadyClosedExceptionImpl e) {
                    LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", spdpLocator);
                }
            }
        }
    }

    private Channel getOutgoingChannel(Locator targetLocator) throws CreationException {
        // Only UDP kinds 1 and 2 are accepted. The IllegalArgumentException is not a
        // CreationException, so callers that do not catch it let it propagate. sendMessages
        // catches it for participants reached over TCP.
        if (targetLocator.getKind() != 1 && targetLocator.getKind() != 2) {
            throw new IllegalArgumentException("targetLocator is not UDP");
        }
        synchronized (outgoingChannels) {
            // The closed flag is tested under the same lock that close2 holds while setting it and
            // clearing the map. This keeps a new outgoing channel from being registered after
            // shutdown.
            if (closed) {
                throw new AlreadyClosedExceptionImpl("UdpChannelsManager is closed; cannot get outgoing channel");
            }
            // There is at most one outgoing channel per target locator, and it is reused for every
            // later write.
            Channel outChannel = outgoingChannels.get(targetLocator);
            if (outChannel != null) {
                return outChannel;
            }

            try {
                /* Messages written to the outgoing channel are sent through the shared send channel. */
                final Channel datagramChannel = getSendChannel();
                outChannel = ChannelFactory.getInstance().createChannel(this.participant + " OutChan " + targetLocator.toString(), 1);
                
                /* Each outgoing channel gets its own aggregating handler. */
                RtpsAggregatingWriter aggregator = new RtpsAggregatingWriter(outChannel,
                        new InetSocketAddress(InetAddress.getByAddress(targetLocator.getAddress()),(int) targetLocator.getPort()),
                        scheduler,
                        this.participant.getConfiguration());
                // Downstream events travel from the last handler to the first. Inserting the
                // writing handler with addFirst after the aggregator means every write passes
                // through the aggregator, and only then is it sent on the shared datagram channel.
                outChannel.getPipeline().addFirst(participant+"_UDPMessageAgregator_"+targetLocator, aggregator);
                outChannel.getPipeline().addFirst(participant+"_WrittingHandler", new SimpleChannelDownstreamHandler() {
                    @Override
                    public final void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception
                    {
                        // Every outgoing channel sends through the one shared send channel, so all
                        // traffic leaves from a single local address and port.
                        datagramChannel.write(e.getMessage(), e.getRemoteAddress());
                    }
                });
                if (listener != null) {
                    outChannel.getPipeline();
                }
                
                outgoingChannels.put(targetLocator, outChannel);

                LOG.trace("Created channel to locator {} using local address: {}", targetLocator, datagramChannel.getLocalAddress());

                return outChannel;
            } catch (Throwable th) {
                throw new CreationException(new StringBuilder().append("Failed to create UDP OutgoingChannel for targetLocator ").append(targetLocator).toString(), th);
            }
        }
    }

    /**
     * Retrieves the UDP channel used for sending, binding it on first use.
     * @throws DDSIException 
     */
    private DatagramChannel getSendChannel() throws DDSIException {
        // The send channel is bound lazily, at most once. Port 0 lets the system pick a free port
        // on the UDP interface's IPv4 address. Here it is first reached from the constructor or
        // under the outgoingChannels lock.
        if (sendChannel == null) {
            sendChannel = (DatagramChannel) bootstrap.bind(new InetSocketAddress(NetworkInterfaceUtils.getIpv4Address(participant.getUtilities().getUdpInterface()), 0));
        }
        return sendChannel;
    }

    /**
     * Closes and forgets the incoming channel created for the specified
     * locator, if any.
     * 
     * @param spdpLocator
     *            the locator of the incoming channel.
     */
    @Override
    public final void addLocator(Locator spdpLocator) {
        if (participant.getConfiguration().IO.value.equals("oio")) {
            synchronized (oioChannels) {
                // Removing the entry first means a later createMulticastLocator for the same
                // locator builds a new receiver. Unicast receivers created on the wildcard address
                // are keyed by the wildcard locator.
                UdpReceiver receiver = oioChannels.remove(spdpLocator);
                if (receiver != null) {
                    receiver.close();
                }
            }
        } else {
            synchronized (nioChannels) {
                DatagramReceiver receiver = nioChannels.remove(spdpLocator);
                if (receiver != null) {
                    receiver.close();
                }
            }
        }
    }

    /**
     * Closes and forgets the outgoing channel associated to the specified
     * locator, if any.
     * 
     * @param spdpLocator
     *            the locator of the outgoing channel.
     */
    @Override
    public final void removeLocator(Locator spdpLocator) {
        synchronized (outgoingChannels) {
            // The channel is closed without waiting for completion.
            Channel channel = outgoingChannels.remove(spdpLocator);
            if (channel != null) {
                channel.close();
            }
        }
    }

    /**
     * Closes all incoming and outgoing channels and releases the resources.
     */
    @Override
    public final void close2() {
        // Lock order is outgoingChannels first, then the receiver maps. Code that needs both locks
        // must take them in this order.
        synchronized (outgoingChannels) {
            // Setting closed first makes later createLocator, createMulticastLocator and
            // getOutgoingChannel calls fail instead of creating new channels.
            closed = true;
            // Only receivers of the currently configured IO mode are closed.
            if (participant.getConfiguration().IO.value.equals("oio")) {
                synchronized (oioChannels) {
                    for (Iterator<UdpReceiver> it = oioChannels.values().iterator(); it.hasNext();) {
                        UdpReceiver receiver = (UdpReceiver) it.next();
                        receiver.close();
                    }
                    oioChannels.clear();
                }
            } else {
                synchronized (nioChannels) {
                    for (Iterator<DatagramReceiver> it = nioChannels.values().iterator(); it.hasNext();) {
                        DatagramReceiver receiver = (DatagramReceiver) it.next();
                        receiver.close();
                    }
                    nioChannels.clear();
                }
            }
            /* Close all OutgoingChannels */
            for (Iterator<Channel> it = outgoingChannels.values().iterator(); it.hasNext();) {
                Channel channel = (Channel) it.next();
                // The close of each outgoing channel is awaited so aggregated data is handled
                // before the shared send channel beneath them is closed.
                channel.close().awaitUninterruptibly();
            }
            outgoingChannels.clear();
            if (sendChannel != null) {
                sendChannel.close();
            }
        }
        // Releasing the factory stops the cached thread pool behind the blocking datagram
        // channels. This happens after the channels are closed and outside the lock.
        channelFactory.releaseExternalResources();
        if (executionHandler != null) {
            Executor executor = executionHandler.getExecutor();
            // shutdownNow interrupts tasks still running on the executor, so pending incoming work
            // is discarded.
            if (executor != null && executor instanceof ExecutorService) {
                ((ExecutorService) executor).shutdownNow();
            }
            executionHandler.releaseExternalResources();
        }
    }

    @Override
    protected final void dispatch(Object message, Locator locator) {
        try {
            Channel channel = getOutgoingChannel(locator);
            channel.write(message);
        } catch (CreationException e) {
            LOG.warn("Failed to create a channel to locator {} : {}", locator, e.getMessage());
        } catch (AlreadyClosedExceptionImpl e) {
            LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", locator);
        }
    }

    @Override
    protected final void dispatchToDestination(Object message, RemoteEndpointInfo remote) {
        /* Select one individual locator for the remote endpoint. */
        Locator locator = remote.selectLocator(participant.getUtilities(), LOCATOR_KIND_DEFAULT);
        // A remote with no selectable locator is logged and the message is dropped.
        if (locator == null) {
            LOG.error("Cannot send a message to {} : it has no locator!", remote.remoteGuid);
        } else {
            try {
                Channel channel = getOutgoingChannel(locator);
                channel.write(message);
            } catch (CreationException e) {
                LOG.warn("Failed to create a channel to locator {} : {}", locator, e.getMessage());
            } catch (AlreadyClosedExceptionImpl e) {
                LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", locator);
            }
        }
    }

    @Override
    protected final void dispatchToDestinations(Object message, Collection<? extends RemoteEndpointInfo> remotes) {
        Iterable<Locator> locators = locatorResolver.selectLocators(remotes, LOCATOR_KIND_DEFAULT);
        for (Locator locator : locators) {
            // Locators of other kinds are skipped silently, because getOutgoingChannel would
            // reject them.
            if (locator.getKind() == 1 || locator.getKind() == 2) {
                try {
                    Channel channel = getOutgoingChannel(locator);
                    channel.write(message);
                } catch (CreationException e) {
                    LOG.warn("Failed to create a channel to locator {} : {}", locator, e.getMessage());
                } catch (AlreadyClosedExceptionImpl e) {
                    LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", locator);
                }
            }
        }
    }

    @Override
    public final void sendRaw(byte[] bytes, Channel channel) {
    }

    @Override
    public final void associateChannel(GUID_t id, Channel channel) {
    }

    @Override
    public final void bindLocators(Locator[] locators) {
    }

    @Override
    public final Channel channelFor(GUID_t id) {
        return null;
    }

    @Override
    public final Channel[] channelsFor(byte[] bytes) {
        return null;
    }
}
