/*
 * Carries DDSI sub-messages over TCP with Netty 3. A server bootstrap accepts incoming
 * connections, and a client bootstrap opens outgoing ones on demand, one per locator group. Each
 * group has a TcpConnectionManager that queues messages until its connect completes, fails over
 * across the group's locators, and stops retrying for a configured period once its retry budget is
 * spent. Messages for the participant identified by shortcutGuid skip the network and go straight
 * to the MessageSlicer on the receiver executor. Channels that remote participants or entities
 * have registered are tried before new connections are opened, and closeAll turns later sends into
 * no-ops.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.core.DurationImpl;
import com.quavivex.cafe.ddsi.entities.MinimumParticipant;
import com.quavivex.cafe.ddsi.entities.Proxy;
import com.quavivex.cafe.ddsi.entities.ReaderProxy;
import com.quavivex.cafe.ddsi.entities.WriterProxy;
import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.mem.MemManager;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.protocol.handlers.LoggingHandler;
import com.quavivex.cafe.ddsi.protocol.handlers.MessageSlicer;
import com.quavivex.cafe.ddsi.protocol.handlers.SubMessagesQueue;
import com.quavivex.cafe.ddsi.protocol.handlers.TcpConnectionHandler;
import com.quavivex.cafe.ddsi.protocol.handlers.TcpMessageAggregator;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.NamedThreadFactory;
import com.quavivex.cafe.ddsi.utils.NetworkManager;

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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.ssl.SslHandler;
import org.omg.dds.core.Duration;
import org.slf4j.Logger;

/**
 * ChannelsManager for TCP, built once per participant. Incoming sockets come from
 * createUnicastIncommingChannel, outgoing connections open lazily on the first send to a locator,
 * and closeAll releases every Netty and executor resource, so the instance is not used after it.
 */
public class TcpChannelsManager implements ChannelsManager {

    private static final Logger LOG = Loggers.LOGGER_NETWORK;
    private MinimumParticipant participant;
    /**
     * GUID of the participant whose traffic is handled in-process; null turns the loop-back off.
     * Participant sends compare the whole GUID, while entity sends compare only its prefix.
     */
    private GUID_t shortcutGuid;
    /**
     * Local channels created by LocalChannelFactory. The MessageSlicer forwards decoded data
     * sub-messages to the first and ack/nack sub-messages to the second.
     */
    private Channel dataChannel;
    private Channel ackNackChannel;
    private ServerBootstrap tcpServerBootstrap;
    private NioServerSocketChannelFactory tcpNioServerSocketChannelFactory;
    private ClientBootstrap tcpClientBootstrap = null;
    private NioClientSocketChannelFactory tcpNioClientSocketChannelFactory = null;
    private ConnectHandler connectHandler;
    private AcceptHandler acceptHandler;
    private ExecutionHandler msgExecutionHandler;
    /**
     * Fixed pool shared by the ExecutionHandler and the LocalLoopSender tasks, so looped-back
     * messages are processed on the same threads as messages that arrive from the network.
     */
    private ExecutorService tcpInChanExecutor;
    private MessageSlicer messageSlicer;
    private SSLEngineFactory sslEngineFactory;
    /**
     * Set only by closeAll and never cleared. Send paths return early when it is set, and executor
     * rejections raised during shutdown are ignored while it is set.
     */
    private boolean isClosing = false;
    Object lock = new Object();
    
    private class TcpConnectionManager {

        /**
         * Listener on one connect attempt. On success it binds the manager to the channel,
         * restores the retry budget, starts the SSL handshake if configured and flushes the queued
         * messages. Any failure lands in the catch block, which moves to the next locator of the
         * group.
         */
        private class SubMessageWriter implements ChannelFutureListener {

            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
              // Netty calls this on an I/O thread, so it takes the manager's lock to stay ordered
              // with send() and connect(), which run under the same lock.
              synchronized (TcpConnectionManager.this) {
                try {
                    if (!future.isSuccess()) {
                        // A failed connect uses up one retry, and reset() drops the attempt and
                        // the queue. For example, with CONN_RETRY_NB set to 3, three failed
                        // attempts bring the counter to 0, and connect() then waits out
                        // CONN_RETRY_PERIOD.
                        connectionRetryCounter--;
                        reset();
                        throw future.getCause();
                    }

                    Channel channel = future.getChannel();
                    // ConnectHandler.channelDisconnected reads this attachment to reset the
                    // manager. Only client channels opened here carry one.
                    channel.setAttachment(TcpConnectionManager.this);
                    // A successful connection restores the full retry budget and clears the start
                    // of any waiting period.
                    connectionRetryCounter = participant.getConfig().CONN_RETRY_NB.value;
                    connectionRetryTime = 0;

                    if (participant.getConfig().TCP_SSL.value) {
                        LOG.trace("{} (client socket) starting handshake with {}",
                                channel.getLocalAddress(), channel.getRemoteAddress());
                        // The pipeline factory adds an SslHandler only when it was given an
                        // engine. A missing handler here is treated as a connect failure and goes
                        // through failover.
                        SslHandler sslHandler = channel.getPipeline().get(org.jboss.netty.handler.ssl.SslHandler.class);
                        if (null == sslHandler) {
                            throw new CreationException("null sslHandler");
                        }
                        ChannelFuture sslFuture = sslHandler.handshake();
                        // The handshake ends on the I/O thread, so its outcome is handled in this
                        // listener. The SSL handler holds back the messages written below until the
                        // handshake succeeds, and a failed handshake disconnects the channel.
                        sslFuture.addListener(new ChannelFutureListener() {

                            @Override
                            public void operationComplete(ChannelFuture handshakeFuture)
                                    throws Exception {
                                Channel sslChannel = handshakeFuture.getChannel();
                                if (!handshakeFuture.isSuccess()) {
                                    LOG.warn("SSL handshake between {} (client socket) and {} failed: {}",
                                            sslChannel.getLocalAddress(), sslChannel.getRemoteAddress(), handshakeFuture.getCause());
                                    sslChannel.disconnect();
                                } else {
                                    LOG.debug("SSL handshake between {} (client socket) and {} succeed",
                                            sslChannel.getLocalAddress(), sslChannel.getRemoteAddress());
                                }
                            }
                        });
                    }
                    // This catches a channel that was dropped before this point and sends it to
                    // the failover path like any other failure.
                    if (!channel.isConnected()) {
                        throw new CreationException("TCP OutgoingChannel for " + "targetLocator " + targetLocators[targetLocatrosIndex] + " (channel is not connected)");
                    }
                    // Queued messages are written in the order send() added them. Each write
                    // completes asynchronously and only logs a failure.
                    for (SubMessage message : pendingMessages) {
                        channel.write(message).addListener(new ChannelFutureListener() {

                            @Override
                            public void operationComplete(ChannelFuture future)
                                    throws Exception {
                                if (!future.isSuccess()) {
                                    LOG.warn("Failed to send a message to {}: {} ",
                                            targetLocators[targetLocatrosIndex],
                                            future.getCause());
                                }
                            }
                        });
                    }

                } catch (Throwable t) {
                    // Failover goes through the locators in array order. For a group of three,
                    // failures at index 0 and then 1 lead to attempts on 1 and then 2. After index
                    // 2 fails nothing more is tried here, and the next send() connects again at
                    // index 2.
                    if (targetLocatrosIndex < targetLocators.length - 1) {
                        targetLocatrosIndex++;
                        // This must be cleared or connect() does nothing. The not-connected
                        // failure path does not go through reset(), so future would still hold
                        // the dead attempt.
                        future = null;
                        connect();
                    }
                }
              }
            }
        };
        /*
         * Transport related properties
         */
        int connectionRetryCounter = participant.getConfig().CONN_RETRY_NB.value;
        /**
         * Time in milliseconds when the counter was first found at zero; 0 means no waiting period
         * has started.
         */
        long connectionRetryTime = 0;
        /**
         * The current connect attempt. While it is non-null, connect() does nothing, whether that
         * attempt is still pending or already connected.
         */
        ChannelFuture future = null;
        SubMessageWriter pendingWriter;
        /**
         * Messages held until a connection is up. They are flushed by SubMessageWriter and dropped
         * by reset().
         */
        List<SubMessage> pendingMessages = new ArrayList<SubMessage>();

        Locator targetLocators[];       /* Locators defined for this connection */
        int targetLocatrosIndex = 0;    /* The index of locator used in current connection */

        public TcpConnectionManager(Locator[] targetLocators) {
            this.targetLocators = targetLocators;
        }

        /**
         * Closes the current channel and waits at most 500 ms. Closing a connected channel fires
         * channelDisconnected, and ConnectHandler then resets this manager.
         */
        public synchronized void close() {
            if (future != null) {
                Channel chan = future.getChannel();
                if (chan != null) {
                    chan.close().awaitUninterruptibly(500L);
                }
            }
        }

        /**
         * Set all transport related properties to default values
         */
        public synchronized void resetTransportProperties() {
            // Called through the outer resetTransportProperties(Locator[]). It ends a waiting
            // period at once, so the next connect() may try again immediately.
            connectionRetryCounter = participant.getConfig().CONN_RETRY_NB.value;
            connectionRetryTime = 0;
        }

        /**
         * When no connected channel exists, the message is queued and connect() is called. While
         * an attempt is in flight connect() returns at once, so messages pile up until
         * SubMessageWriter flushes them.
         */
        public synchronized void send(final SubMessage message, boolean connect) {
            if (isClosing) {
                return;
            }
            // Covers three states: no attempt yet, an attempt with no channel, and a channel that
            // exists but is still connecting. All three queue the message.
            if (future == null || future.getChannel() == null || !future.getChannel().isConnected()) {
                pendingMessages.add(message);
                connect();
            } else {
                future.getChannel().write(message).addListener(new ChannelFutureListener() {

                    @Override
                    public void operationComplete(ChannelFuture future)
                            throws Exception {
                        if (!future.isSuccess()) {
                            LOG.warn("Failed to send a message to {}: {} ",
                                    targetLocators[targetLocatrosIndex],
                                    future.getCause());
                        }
                    }
                });
            }

        }

        /**
         * Runs only under the manager's lock, from send() or SubMessageWriter. For example, with
         * CONN_RETRY_PERIOD at 10 s and the counter at 0, the first call records time T and
         * returns because 10 s > 0. A call at T+4 s also returns, since 4000 ms < 10 s. A call at
         * T+11 s resets the counter and the timestamp and connects.
         */
        private void connect() {
            if (future == null) {
                /**
                 * Wait until retry time passed
                 */
                if (connectionRetryCounter == 0) {
                    long lastRetry = 0;
                    if (connectionRetryTime != 0) {
                        lastRetry = System.currentTimeMillis() - connectionRetryTime;
                    } else {
                        connectionRetryTime = System.currentTimeMillis();
                    }
                    Duration lastRetry_D = new DurationImpl(lastRetry, TimeUnit.MILLISECONDS);
                    if (participant.getConfig().CONN_RETRY_PERIOD.value.compareTo(lastRetry_D) > 0) {
                        // Waiting for CONN_RETRY_PERIOD
                        LOG.debug("Maximum of TCP connection retry ({}) is reached to locators {}.",
                                participant.getConfig().CONN_RETRY_NB.value,
                                Locator.locatorGroupToString(targetLocators));
                        return;
                    }
                    resetTransportProperties();
                    LOG.debug("TCP connection retry period ({} sec) passed. Allow TCP connection attempts to locators {} again...",
                            participant.getConfig().CONN_RETRY_PERIOD.value.getDuration(TimeUnit.SECONDS),
                            Locator.locatorGroupToString(targetLocators));
                }

                /**
                 * Start an attempt to establish connection
                 */
                InetSocketAddress remoteSocketAddress;
                try {
                    // InetAddress.getByAddress accepts only 4- or 16-byte addresses. For any other
                    // length it throws, and the method returns with future still null and the
                    // message left in the queue.
                    remoteSocketAddress = new InetSocketAddress(InetAddress.getByAddress(targetLocators[targetLocatrosIndex].getAddress()), (int) targetLocators[targetLocatrosIndex].getPort());
                } catch (UnknownHostException e) {
                    return;
                }

                // Port 0 on the wildcard address lets the operating system choose the local
                // interface and an ephemeral port.
                InetSocketAddress localSocketAddress = new InetSocketAddress(NetworkManager.WILDCARD_ADDRESS, 0); // Wildcard address
                LOG.debug("Trying to connect to location {} from {}", remoteSocketAddress, localSocketAddress);
                // A fresh listener is made for each attempt. If the connect has already finished,
                // Netty calls the listener as soon as it is added.
                pendingWriter = new SubMessageWriter();
                future = tcpClientBootstrap.connect(remoteSocketAddress, localSocketAddress);
                future.addListener(pendingWriter);
            }
        }

        /**
         * Called after a failed connect and when a client channel disconnects. The next send()
         * then starts a new connection with an empty queue.
         */
        public synchronized void reset() {
            future = null;
            pendingMessages.clear();
            pendingWriter = null;
        }
    }
    /**
     * Outgoing managers keyed by Locator.locatorGroupToString. They are added in the synchronized
     * send methods and removed by closeOutgoingChannel and closeAll.
     */
    private Map<String, TcpConnectionManager> connections = new HashMap<String, TcpConnectionManager>();
    /**
     * Listening channels keyed by the locator of the socket address they were bound to;
     * closeIncomingChannel and closeAll use this map.
     */
    private Map<Locator, Channel> acceptorChannels = new HashMap<Locator, Channel>();
    /**
     * All clients that connecting to this node
     */
    private Collection<Channel> acceptedChannels = new ArrayList<Channel>();

    /**
     * Active sessions with remote participants
     */
    private Map<GUID_t, Channel> remoteParticipants = new ConcurrentHashMap<GUID_t, Channel>();
    /**
     * Active sessions with remote entities
     */
    private Map<GUID_t, Channel> remoteEntities = new ConcurrentHashMap<GUID_t, Channel>();

    /**
     * Task to deliver a sub-message to local participant
     */
    private class LocalLoopSender implements Runnable {

        SubMessage message;

        public LocalLoopSender(SubMessage subMessage) {
            this.message = subMessage;
        }

        /**
         * Hands the message straight to the MessageSlicer as if it had arrived over TCP.
         * Exceptions are logged so they do not escape the pool task.
         */
        @Override
        public void run() {
            try {
                messageSlicer.treatSubMessage(message);
            } catch (Exception e) {
                LOG.error("INTERNAL ERROR: Exception looping local SubMessage : {}.", e.getMessage());
            }
        }
    }

    /**
     * One shared instance sits in both client and server pipelines.
     */
    private class ConnectHandler extends SimpleChannelUpstreamHandler {

        @Override
        public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
            /**
             * Associate channel to SubMessageQueue
             */
            SubMessagesQueue queue = (SubMessagesQueue) e.getChannel().getPipeline().get(participant.toString() + "_TCPSubMessagesQueue");
            // The pipeline factory builds the SubMessagesQueue with no channel. It is bound here
            // at open time, before any message can go through it, using the participant-prefixed
            // name the factory gave it.
            if (queue != null) {
                queue.setChannel(e.getChannel());
            } else {
                LOG.error("INTERNAL ERROR: unable to find SubMessagesQueue for channel {}" + e.getChannel());
            }
            ctx.sendUpstream(e);
        }

        /**
         * Server-accepted channels carry no attachment, so they skip the reset. Resetting a client
         * manager lets the next send reconnect instead of writing to a dead channel.
         */
        @Override
        public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e)
                throws Exception {
            try {
                TcpConnectionManager mgr = (TcpConnectionManager) e.getChannel().getAttachment();
                if (mgr != null) {
                    mgr.reset();
                }
                ctx.sendUpstream(e);
            } catch (Throwable t) {
                LOG.error("INTERNAL ERROR: Exception unregistering a disconnected channel: {}", t);
                t.printStackTrace();
            }
        }
    }

    /**
     * Present only in server pipelines. It records accepted channels, running the SSL handshake
     * first when SSL is on.
     */
    private class AcceptHandler extends SimpleChannelUpstreamHandler {

        @Override
        public void channelConnected(final ChannelHandlerContext ctx, ChannelStateEvent e)
                throws Exception {
            try {
                final Channel channel = e.getChannel();
                LOG.trace("{} incoming connection from {}", channel.getLocalAddress(), channel.getRemoteAddress());
                // With SSL, the channel is recorded only after a successful handshake, and a
                // failed one disconnects it. The connected event is passed upstream at once either
                // way.
                if (participant.getConfig().TCP_SSL.value) {
                    SslHandler sslHandler = ctx.getPipeline().get(org.jboss.netty.handler.ssl.SslHandler.class);
                    if (sslHandler != null) {
                        LOG.trace("{} (server socket) starting handshake with {}",
                                channel.getLocalAddress(), channel.getRemoteAddress());
                        ChannelFuture sslFuture = sslHandler.handshake();
                        sslFuture.addListener(new ChannelFutureListener() {

                            @Override
                            public void operationComplete(ChannelFuture future)
                                    throws Exception {
                                if (!future.isSuccess()) {
                                    LOG.warn("SSL handshake between {} (server socket) and {} failed: {}",
                                            channel.getLocalAddress(), channel.getRemoteAddress(),
                                            future.getCause());
                                    channel.disconnect();
                                } else {
                                    LOG.debug("SSL handshake between {} (server socket) and {} succeed",
                                            channel.getLocalAddress(), channel.getRemoteAddress());
                                    acceptedChannels.add(channel);
                                }
                            }
                        });
                    } else {
                        LOG.error("INTERNAL ERROR: Unable to find SSL handler.");
                    }
                } else {
                    acceptedChannels.add(channel);
                }
                ctx.sendUpstream(e);
            } catch (Throwable t) {
                LOG.error("INTERNAL ERROR: Exception registering a new connected channel: {}", t);
                t.printStackTrace();
            }
        }

        @Override
        public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e)
                throws Exception {
            try {
                acceptedChannels.remove(e.getChannel());
                ctx.sendUpstream(e);
            } catch (Throwable t) {
                LOG.error("INTERNAL ERROR: Exception unregistering a disconnected channel: {}", t);
                t.printStackTrace();
            }
        }
    }

    /**
     * Builds a new pipeline for every channel. The engine given to the constructor only marks the
     * factory as SSL-enabled. Each pipeline gets its own engine from newSSLEngine, since an
     * SSLEngine serves a single connection.
     */
    private class TcpChannelPipelineFactory implements ChannelPipelineFactory {

        private boolean server = false;
        private SSLEngine sslEngine;

        public TcpChannelPipelineFactory(boolean server, SSLEngine sslEngine) {
            this.server = server;
            this.sslEngine = sslEngine;
        }

        public TcpChannelPipelineFactory(boolean server) {
            this(server, null);
        }

        /**
         * Chooses the server or client engine from the factory's role. A failure becomes an
         * IllegalStateException, which aborts pipeline creation.
         */
        private SSLEngine newSSLEngine() {
            try {
                return server ? sslEngineFactory.createServerSSLEngine() : sslEngineFactory.createClientSSLEngine();
            } catch (Exception e) {
                throw new IllegalStateException("Unable to create SSL engine", e);
            }
        }

        @Override
        public ChannelPipeline getPipeline() throws Exception {
            ChannelPipeline pipeline = Channels.pipeline();

            addHandlers(pipeline);

            return pipeline;
        }

        /**
         * The addLast handlers come first and the addFirst ones then go in front of them, so the
         * order from the head is: SSL handler if any, message aggregator, SubMessagesQueue,
         * AcceptHandler (server only), ConnectHandler, TcpConnectionHandler, ExecutionHandler,
         * MessageSlicer, LoggingHandler. Handlers after the ExecutionHandler run on
         * tcpInChanExecutor rather than on the I/O thread.
         */
        protected void addHandlers(ChannelPipeline pipeline) {

            if (server) {
                pipeline.addLast(participant.toString() + "_TCPAcceptHandler", acceptHandler);
            }
            pipeline.addLast(participant.toString() + "_TCPConnectHandler", connectHandler);
            pipeline.addLast(participant.toString() + "_TCPConnectionHandler", new TcpConnectionHandler());
            pipeline.addLast(participant.toString() + "_TCPExecutionHandler", msgExecutionHandler);

            pipeline.addLast(participant.toString() + "_TCPMessageSlicer", messageSlicer);
            pipeline.addLast(participant.toString() + "_TCPLoggingHandler", new LoggingHandler(participant.toString() + "_TCPChannel"));

            pipeline.addFirst(participant.toString() + "_TCPSubMessagesQueue", new SubMessagesQueue(null, null));
            pipeline.addFirst(participant.toString() + "_TCPMessageAgregator", TcpMessageAggregator.getMessageAgregator(participant.getConfig()));
            if (sslEngine != null) {
                pipeline.addFirst(participant.toString() + "_SSLHandler", new SslHandler(newSSLEngine()));
            }
        }
    }

    /**
     * The local channels are built before the MessageSlicer, which needs them. The executor comes
     * before the ExecutionHandler that wraps it, and sslEngineFactory is set before the pipeline
     * factories that read it. No socket is bound here: binding waits for
     * createUnicastIncommingChannel and connecting waits for the first send.
     */
    public TcpChannelsManager(MinimumParticipant participant, GUID_t shortcutGuid,
            SimpleChannelUpstreamHandler dataProc, SimpleChannelUpstreamHandler ackNackProc) throws DDSIException {
        ChannelPipelineFactory serverPipelineFactory;
        ChannelPipelineFactory clientPipelineFactory;

        this.participant = participant;
        this.shortcutGuid = shortcutGuid;

        dataChannel = LocalChannelFactory.getInstance().createChannel(
                participant + " DataChan",
                participant.getConfig().DATAPROCESSOR_THREAD_POOL_SIZE.value);
        dataChannel.getPipeline().addLast("DataProcessor", dataProc);

        ackNackChannel = LocalChannelFactory.getInstance().createChannel(
                participant + " AckNackChan",
                participant.getConfig().ACKNACKPROCESSOR_THREAD_POOL_SIZE.value);
        ackNackChannel.getPipeline().addLast("AckNackProcessor", ackNackProc);
        /*
         * Create receiver thread pool executor and handlers
         */
        acceptHandler = new AcceptHandler();
        connectHandler = new ConnectHandler();
        tcpInChanExecutor = Executors.newFixedThreadPool(
                participant.getConfig().TCP_RECEIVER_THREAD_POOL_SIZE.value, new NamedThreadFactory(participant.toString() + " TCPInChan"));
        msgExecutionHandler = new ExecutionHandler(tcpInChanExecutor);
        messageSlicer = new MessageSlicer(participant, dataChannel, ackNackChannel);
        if (participant.getConfig().TCP_SSL.value) {
            sslEngineFactory = new SSLEngineFactory(participant.getConfig());
            // These engines only switch the pipeline factories into SSL mode; each channel later
            // gets its own engine.
            serverPipelineFactory = new TcpChannelPipelineFactory(true, sslEngineFactory.createServerSSLEngine());
            clientPipelineFactory = new TcpChannelPipelineFactory(false, sslEngineFactory.createClientSSLEngine());
        } else {
            serverPipelineFactory = new TcpChannelPipelineFactory(true);
            clientPipelineFactory = new TcpChannelPipelineFactory(false);
        }

        /*
         * Server socket
         */
        tcpNioServerSocketChannelFactory = new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(),
                Executors.newCachedThreadPool(), 1);

        tcpServerBootstrap = new ServerBootstrap(tcpNioServerSocketChannelFactory);
        // In Netty 3 the "child." prefix applies these options to accepted connections rather than
        // to the listening socket. A channel becomes unwritable above the high water mark and
        // writable again once it drops below the low mark.
        tcpServerBootstrap.setOption("child.tcpNoDelay", true);
        tcpServerBootstrap.setOption("child.keepAlive", true);
        tcpServerBootstrap.setOption("child.writeBufferHighWaterMark", participant.getConfig().SENDER_WRITEBUFFER_HIGHWATERMARK.value);
        tcpServerBootstrap.setOption("child.writeBufferLowWaterMark", participant.getConfig().SENDER_WRITEBUFFER_LOWWATERMARK.value);

        tcpServerBootstrap.setPipelineFactory(serverPipelineFactory);

        /*
         * Client socket
         */
        tcpNioClientSocketChannelFactory =
                new NioClientSocketChannelFactory(
                Executors.newCachedThreadPool(),
                Executors.newCachedThreadPool(), 1);

        tcpClientBootstrap = new ClientBootstrap(tcpNioClientSocketChannelFactory);

        tcpClientBootstrap.setOption("tcpNoDelay", true);
        tcpClientBootstrap.setOption("keepAlive", true);
        tcpClientBootstrap.setOption("writeBufferHighWaterMark", participant.getConfig().SENDER_WRITEBUFFER_HIGHWATERMARK.value);
        tcpClientBootstrap.setOption("writeBufferLowWaterMark", participant.getConfig().SENDER_WRITEBUFFER_LOWWATERMARK.value);

        tcpClientBootstrap.setPipelineFactory(clientPipelineFactory);
    }

    /**
     * Kind 4 is used for IPv4 and 8 for IPv6; the address bytes are 4 or 16 long. These are the
     * only kinds the send methods accept.
     */
    private static Locator createTCPLocator(InetSocketAddress socketAddr) {
        if (socketAddr.getAddress() instanceof Inet4Address) {
            return new Locator(4, socketAddr.getPort(), socketAddr.getAddress().getAddress());
        } else if (socketAddr.getAddress() instanceof Inet6Address) {
            return new Locator(8, socketAddr.getPort(), socketAddr.getAddress().getAddress());
        } else {
            throw new IllegalArgumentException("InetSocketAddress' address is neither Inet4Address neither Inet6Address");
        }
    }

    /**
     * Same mapping as the static variant, with the address and port given separately.
     */
    private Locator createTCPLocator(InetAddress address, int port) {
        if (address instanceof Inet4Address) {
            return new Locator(4, port, address.getAddress());
        } else if (address instanceof Inet6Address) {
            return new Locator(8, port, address.getAddress());
        } else {
            throw new IllegalArgumentException("InetAddress is neither Inet4Address neither Inet6Address");
        }
    }

    /**
     * Binds on all interfaces but advertises one locator made from the participant's IPv4 address,
     * so remote peers get an address they can reach. A bind failure such as a port already in use
     * raises ChannelException, which is logged and wrapped in CreationException.
     */
    @Override
    public Locator[] createUnicastIncommingChannel(int port) throws CreationException {
        InetSocketAddress localSocket = new InetSocketAddress(NetworkManager.WILDCARD_ADDRESS, port);
        try {
            Channel channel = tcpServerBootstrap.bind(localSocket);
            acceptorChannels.put(createTCPLocator(localSocket), channel);
            Inet4Address ip = participant.getNetManager().getIPV4Address();
            Locator locators[] = new Locator[1];
            locators[0] = createTCPLocator(ip, port);
            return locators;
        } catch (ChannelException ce) {
            LOG.error(
                    "Unable to open socket {} ! Try to configure another port using {} system property.",
                    localSocket,
                    participant.getConfig().SPDP_TCP_PORT.key);
            throw new CreationException("TCP UnicastIncommingChannel", ce);
        }
    }

    /**
     * Binds only the given address. The locator returned is the same one stored, so it can be
     * passed to closeIncomingChannel.
     */
    @Override
    public Locator createUnicastIncommingChannel(InetAddress localAddress, int port) throws CreationException {
        InetSocketAddress localSocket = new InetSocketAddress(localAddress, port);
        try {
            Channel channel = tcpServerBootstrap.bind(localSocket);
            Locator locator = createTCPLocator(localSocket);
            acceptorChannels.put(locator, channel);
            return locator;
        } catch (ChannelException ce) {
            LOG.error(
                    "Unable to open socket {} ! Try to configure another port using {} system property.",
                    localSocket,
                    participant.getConfig().SPDP_TCP_PORT.key);
            throw new CreationException("TCP UnicastIncommingChannel", ce);
        }
    }

    /**
     * TCP has no multicast, so this always throws.
     */
    @Override
    public Locator createMulticastIncommingChannel(InetAddress multicastAddress,
            int port, List<NetworkInterface> interfaces) {
        LOG.error("INTERNAL ERROR: "
                + this.getClass().getName()
                + ".createMulticastIncommingChannel() shoud not be called with TCP!!");
        throw new Error("INTERNAL ERROR: "
                + this.getClass().getName()
                + ".createMulticastIncommingChannel() shoud not be called with TCP!!");
    }

    /**
     * There are three paths: a loop-back when the full GUID equals shortcutGuid, a registered
     * channel that is connected, or otherwise a locator through a connection manager. A rejected
     * execution is expected after closeAll has shut down the executor, and is rethrown only if
     * closing has not started.
     */
    @Override
    public void sendToRemoteParticipant(final SubMessage message, final SPDPdiscoveredParticipantData data, boolean connect) {
        if (shortcutGuid != null && shortcutGuid.equals(data.participantGUID)) {
            try {
                tcpInChanExecutor.execute(new LocalLoopSender(message));
            } catch (RejectedExecutionException e) {
                /* Ignore executor exceptions during shutdown */
                if (!isClosing) {
                    throw e;
                }
            }
        } else {
            Channel channel = remoteParticipants.get(data.participantGUID);
            if (channel != null && channel.isConnected()) {
                channel.write(message).addListener(new ChannelFutureListener() {

                    @Override
                    public void operationComplete(ChannelFuture future)
                            throws Exception {
                        if (!future.isSuccess()) {
                            LOG.warn("Failed to send a message to {}: {} ",
                                    data.participantGUID, future.getCause());
                        }
                    }
                });
            } else {
                sendToRemoteParticipantLocator(message, data, connect);
            }
        }
    }

    /**
     * Only the metatraffic unicast list is used. The locator the NetworkManager reports as
     * reachable is preferred, and the first entry is the fallback.
     */
    private void sendToRemoteParticipantLocator(final SubMessage message, final SPDPdiscoveredParticipantData data, boolean connect) {
        if (data.metatrafficUnicastLocatorList == null || data.metatrafficUnicastLocatorList.length == 0) {
            LOG.warn(
                    "Remote Participant {} has no locators and did not yet open a connection to me. Cannot send him a message",
                    data.participantGUID);
        } else {
            Locator locator = participant.getNetManager().getReachableLocator(data.metatrafficUnicastLocatorList);
            if (locator == null) {
                locator = data.metatrafficUnicastLocatorList[0];
            }
            sendToLocator(message, locator, connect);
        }
    }

    /**
     * Sends to each configured SPDP TCP locator group, where the group's manager fails over across
     * its locators, then to every known remote participant except the shortcut one, and finally
     * loops the message back locally.
     */
    @Override
    public void sendToRemoteParticipants(final SubMessage message, boolean connect) {
        for (Collection<Locator> locators : participant.getConfig().SPDP_TCP_LOCATORS.value) {
            sendToLocatorsGroup(message, locators.toArray(new Locator[0]), connect);
        }
        for (final SPDPdiscoveredParticipantData data : participant.getRemoteParticipants().values()) {
            if (shortcutGuid != null && shortcutGuid.equals(data.participantGUID)) {
                continue;
            }
            Channel channel = remoteParticipants.get(data.participantGUID);
            if (channel != null) {
                channel.write(message).addListener(new ChannelFutureListener() {

                    @Override
                    public void operationComplete(ChannelFuture future)
                            throws Exception {
                        if (!future.isSuccess()) {
                            LOG.warn("Failed to send a message to {}: {} ",
                                    data.participantGUID, future.getCause());
                        }
                    }
                });
            } else {
                sendToRemoteParticipantLocator(message, data, connect);
            }
        }
        try {
            tcpInChanExecutor.execute(new LocalLoopSender(message));
        } catch (RejectedExecutionException e) {
            /* Ignore executor exceptions during shutdown */
            if (!isClosing) {
                throw e;
            }
        }
    }

    /**
     * The object's monitor guards the connections map and is held while the manager's own lock is
     * taken in send(). One manager per key is created lazily and lives until closeOutgoingChannel
     * or closeAll.
     */
    @Override
    synchronized public void sendToLocator(final SubMessage message, final Locator targetLocator, boolean connect) {
        if (isClosing) {
            return;
        }
        if (targetLocator.getKind() != 4
                && targetLocator.getKind() != 8) {
            throw new IllegalArgumentException("targetLocator is not TCP ("
                    + Locator.locatorKindToString(targetLocator.getKind()) + ")");
        }

        TcpConnectionManager mgr = connections.get(Locator.locatorGroupToString(targetLocator));
        if (mgr == null) {
            mgr = new TcpConnectionManager(new Locator[]{targetLocator});
            connections.put(Locator.locatorGroupToString(targetLocator), mgr);
        }
        mgr.send(message, connect);
    }

    /**
     * Every locator is checked before any state changes, so a non-TCP entry rejects the whole
     * group. Array order sets the failover order.
     */
    synchronized public void sendToLocatorsGroup(final SubMessage message, final Locator[] locators, boolean connect) {
        if (isClosing) {
            return;
        }
        for (Locator targetLocator : locators) {
            if (targetLocator.getKind() != 4
                    && targetLocator.getKind() != 8) {
                throw new IllegalArgumentException("targetLocator is not TCP ("
                        + Locator.locatorKindToString(targetLocator.getKind()) + ")");
            }
        }

        TcpConnectionManager mgr = connections.get(Locator.locatorGroupToString(locators));
        if (mgr == null) {
            mgr = new TcpConnectionManager(locators);
            connections.put(Locator.locatorGroupToString(locators), mgr);
        }
        mgr.send(message, connect);
    }

    /**
     * The loop-back test compares only the GUID prefix, so every entity of the shortcut
     * participant is delivered in-process. Other entities try their own channel, then their
     * participant's channel, then a reachable unicast locator.
     */
    @Override
    public void sendToEntity(SubMessage message, Proxy proxy, boolean connect) {
        if (shortcutGuid != null && Arrays.equals(proxy.remoteGuid.getGuidPrefix(), shortcutGuid.getGuidPrefix())) {
            try {
                tcpInChanExecutor.execute(new LocalLoopSender(message));
            } catch (RejectedExecutionException e) {
                /* Ignore executor exceptions during shutdown */
                if (!isClosing) {
                    throw e;
                }
            }
        } else {
            GUID_t remoteGuid = proxy.remoteGuid;
            if (!sendToEntityConnection(remoteGuid, message)) {
                Locator locator = proxy.getReachableUnicastLocator(participant.getNetManager());
                if (locator == null) {
                    LOG.warn(
                            "Remote {} {} has no locators and did not yet open a connection to me. Cannot send him a message",
                            proxy instanceof ReaderProxy ? "Reader" : proxy instanceof WriterProxy ? "Writer" : "Entity",
                            remoteGuid);
                } else {
                    sendToLocator(message, locator, connect);
                }
            }
        }
    }

    /**
     * Remote proxies are sent first and local ones afterwards, so loop-back tasks are queued only
     * after every network write has been issued. Each local proxy adds its own task, so the
     * message is processed once per local proxy.
     */
    @Override
    public void sendToEntities(SubMessage message, Collection<? extends Proxy> proxies, boolean connect) {
        Collection<Proxy> localProxies = new ArrayList<Proxy>();
        for (Proxy proxy : proxies) {
            if (shortcutGuid != null && Arrays.equals(proxy.remoteGuid.getGuidPrefix(), shortcutGuid.getGuidPrefix())) {
                localProxies.add(proxy);
            } else {
                sendToEntity(message, proxy, connect);
            }
        }
        for (Proxy proxy : localProxies) {
            sendToEntity(message, proxy, connect);
        }
    }

    /**
     * Returns the channel of the current attempt, which may still be connecting, or null when
     * there is no manager or attempt.
     */
    public Channel getOutgoingChannel(Locator targetLocator) {
        Channel channel = null;
        TcpConnectionManager mgr = connections.get(Locator.locatorGroupToString(targetLocator));
        if (mgr != null && mgr.future != null) {
            channel = mgr.future.getChannel();
        }
        return channel;
    }

    /**
     * Same lookup as the single-locator variant, keyed by the whole group.
     */
    public Channel getOutgoingChannel(Locator[] locatorGroup) {
        Channel channel = null;
        TcpConnectionManager mgr = connections.get(Locator.locatorGroupToString(locatorGroup));
        if (mgr != null && mgr.future != null) {
            channel = mgr.future.getChannel();
        }
        return channel;
    }

    /**
     * The key is the locator of the bound socket address. For createUnicastIncommingChannel(int)
     * that is the wildcard locator, not the advertised one it returns.
     */
    @Override
    public void closeIncomingChannel(Locator locator) {
        Channel channel = acceptorChannels.remove(locator);
        if (channel != null) {
            channel.close().awaitUninterruptibly(500L);
        }
    }

    /**
     * The manager is removed before it is closed, so a later send builds a fresh one.
     */
    @Override
    synchronized public void closeOutgoingChannel(Locator targetlocator) {
        TcpConnectionManager mgr = connections.remove(Locator.locatorGroupToString(targetlocator));
        if (mgr != null) {
            mgr.close();
        }
    }

    /**
     * The flag is set first so that sends made during shutdown are dropped. Then outgoing
     * managers, listeners and local channels are closed, the Netty bootstraps release their
     * threads, and the executor gets one second to finish before it is interrupted.
     */
    @Override
    public void closeAll() {
        isClosing = true;
        synchronized (connections) {
            for (TcpConnectionManager mgr : connections.values()) {
                mgr.close();
            }
            connections.clear();
        }
        synchronized (acceptorChannels) {
            for (Channel channel : acceptorChannels.values()) {
                channel.close().awaitUninterruptibly(500L);
            }
            acceptorChannels.clear();
        }

        dataChannel.close().awaitUninterruptibly(500L);
        ackNackChannel.close().awaitUninterruptibly(500L);

        tcpClientBootstrap.releaseExternalResources();
        tcpClientBootstrap.shutdown();

        tcpServerBootstrap.releaseExternalResources();
        tcpServerBootstrap.shutdown();

        msgExecutionHandler.releaseExternalResources();
        try {
            tcpInChanExecutor.shutdown();
            tcpInChanExecutor.awaitTermination(1, TimeUnit.SECONDS);
            tcpInChanExecutor.shutdownNow();
        } catch (InterruptedException e) {
        }
    }

    /**
     * The first channel registered for a participant is kept. When one already exists, the newly
     * built GUID is not stored, so it is handed back to MemManager; otherwise the map keeps it.
     */
    @Override
    public void registerParticipantConnection(byte[] prefix, Channel channel) {
        // 449 is the participant entity id
        GUID_t participantGuid = MemManager.newGuid_t(prefix, 449);
        if (remoteParticipants.get(participantGuid) == null) {
            remoteParticipants.put(participantGuid, channel);
        } else {
            MemManager.deleteGuid_t(participantGuid);
        }
    }

    /**
     * A later registration for the same GUID replaces the earlier channel.
     */
    @Override
    public void registerEntityConnection(GUID_t guid, Channel channel) {
        remoteEntities.put(guid, channel);
    }

    /**
     * Returns true once the message has been handed to a connected channel. The write itself
     * finishes later, and a failure is only logged.
     */
    private boolean sendToParticipantConnection(final GUID_t participantGuid, final SubMessage message) {
        Channel channel = remoteParticipants.get(participantGuid);
        if (channel != null && channel.isConnected()) {
            channel.write(message).addListener(new ChannelFutureListener() {

                @Override
                public void operationComplete(ChannelFuture future)
                        throws Exception {
                    if (!future.isSuccess()) {
                        LOG.warn("Failed to send a message to {}: {} ",
                                participantGuid, future.getCause());
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Builds a temporary participant GUID from the prefix for the lookup and returns it to
     * MemManager in the finally block, even if the send throws.
     */
    private boolean sendToParticipantConnection(byte prefix[], final SubMessage message) {
        GUID_t participantGuid = MemManager.newGuid_t(prefix, 449);
        try {
            return sendToParticipantConnection(participantGuid, message);
        } finally {
            MemManager.deleteGuid_t(participantGuid);
        }
    }

    /**
     * Tries the entity's own channel first, then the channel registered by its participant.
     */
    private boolean sendToEntityConnection(final GUID_t entityGuid, final SubMessage message) {
        Channel channel = remoteEntities.get(entityGuid);
        if (channel != null && channel.isConnected()) {
            channel.write(message).addListener(new ChannelFutureListener() {

                @Override
                public void operationComplete(ChannelFuture future)
                        throws Exception {
                    if (!future.isSuccess()) {
                        LOG.warn("Failed to send a message to {}: {} ",
                                entityGuid, future.getCause());
                    }
                }
            });
            return true;
        }
        return sendToParticipantConnection(entityGuid.getGuidPrefix(), message);
    }

    /**
     * The channel is returned without being closed; closing it is up to the caller.
     */
    @Override
    public Channel unregisterParticipantConnection(GUID_t participantGuid) {
        LOG.trace("TcpChannelsManager.unregisterParticipantConnection()");
        return remoteParticipants.remove(participantGuid);
    }

    /**
     * Removes every entity whose GUID prefix matches. ConcurrentHashMap iterators tolerate removal
     * during iteration. The channels are returned without being closed.
     */
    @Override
    public Channel[] unregisterEntitiesConnections(byte[] prefix) {
        LOG.trace("TcpChannelsManager.unregisterEntitiesConnections()");
        List<Channel> channels = new ArrayList<Channel>();
        for (GUID_t g : remoteEntities.keySet()) {
            if (Arrays.equals(g.getGuidPrefix(), prefix)) {
                channels.add(remoteEntities.remove(g));
            }
        }
        return channels.toArray(new Channel[0]);
    }

    public interface SendCallBack {

        void onConnectionSuccess();

        void onConnectionFailure();

        void onSendSuccess();

        void onSendFailure();
    }

    /**
     * Does nothing for a null array or a group that has no manager yet.
     */
    @Override
    public void resetTransportProperties(Locator[] locators) {
        if (locators != null) {
            TcpConnectionManager mgr = connections.get(Locator.locatorGroupToString(locators));
            if (mgr != null) {
                mgr.resetTransportProperties();
            }
        }
    }
}
