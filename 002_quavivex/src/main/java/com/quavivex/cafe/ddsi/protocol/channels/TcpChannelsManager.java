/*
 * Runs the TCP transport of a DDSI participant on Netty 3: it binds listening sockets for incoming
 * connections and opens outgoing client connections on demand, one per locator or locator group.
 * Outgoing submessages go over an already registered participant or entity channel when one is
 * connected. Otherwise they are queued in a per-destination client connection manager and flushed
 * once the connect, and the SSL handshake when TCP_SSL is on, completes. Messages whose
 * destination shares the shortcut GUID are looped straight into the message slicer instead of
 * touching the network. Incoming bytes pass through a shared pipeline layout whose slicer is given
 * the local data and ack/nack channels. closeAll sets isClosing first, so later sends return
 * early, then tears down connections, bootstraps and thread pools.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.core.DurationImpl;
import com.quavivex.cafe.ddsi.entities.LocatorSelector;
import com.quavivex.cafe.ddsi.entities.MinimumParticipant;
import com.quavivex.cafe.ddsi.entities.Proxy;
import com.quavivex.cafe.ddsi.entities.ReaderProxy;
import com.quavivex.cafe.ddsi.entities.SimpleMulticastLocatorSelector;
import com.quavivex.cafe.ddsi.entities.WriterProxy;
import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.mem.MemManager;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.protocol.handlers.LoggingHandler;
import com.quavivex.cafe.ddsi.protocol.handlers.MessageSlicer;
import com.quavivex.cafe.ddsi.protocol.handlers.TcpConnectionHandler;
import com.quavivex.cafe.ddsi.protocol.handlers.TcpMessageAggregator;
import com.quavivex.cafe.ddsi.utils.LoggerUtils;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.NamedThreadFactory;
import com.quavivex.cafe.ddsi.utils.NetworkManager;
import com.quavivex.cafe.ddsi.utils.SSLUtils;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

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
 * Sends and receives submessages over TCP for one participant, holding the client connection
 * managers, listening sockets and the maps from remote GUIDs to their channels.
 */
public class TcpChannelsManager implements ChannelsManager {
	private static final Logger LOG = Loggers.LOGGER_NETWORK;

	private MinimumParticipant participant;
	private ScheduledThreadPoolExecutor executor;
	/**
	 * GUID of the local participant; a destination with this GUID, or for entities with its
	 * prefix, is delivered by LocalLoopSender rather than over a socket.
	 */
	private GUID_t shortcutGuid;
	private Channel dataChannel;
	private Channel ackNackChannel;

	private ServerBootstrap tcpServerBootstrap;
	private NioServerSocketChannelFactory tcpNioServerSocketChannelFactory;

	private ClientBootstrap tcpClientBootstrap = null;

	private NioClientSocketChannelFactory tcpNioClientSocketChannelFactory = null;

	private ConnectHandler connectHandler;
	private AcceptHandler acceptHandler;
	private ExecutionHandler msgExecutionHandler;
	private ExecutorService tcpInChanExecutor;
	private MessageSlicer messageSlicer;

	/**
	 * Set only by closeAll; the send paths test it to drop new work and to swallow
	 * RejectedExecutionException from the stopped inbound executor.
	 */
	private boolean isClosing = false;



	/**
	 * Base type attached to every Netty channel this class connects or accepts, so ConnectHandler
	 * can call reset on disconnect; peerPrincipalName is filled from the SSL session once a
	 * handshake succeeds.
	 */
	public abstract class TcpConnectionManager {
		public String peerPrincipalName = null;

		public abstract void reset();
	}
	
	/**
	 * Used only by sendToEntities to choose which locators to contact for proxies that have no
	 * connected channel.
	 */
	private LocatorSelector locatorSelector = new SimpleMulticastLocatorSelector();

	Object lock = new Object();

	/**
	 * Owns one outgoing connection to an ordered group of locators, trying them one at a time,
	 * with a retry budget that, once spent, blocks new attempts until CONN_RETRY_PERIOD has
	 * elapsed. send, connect, reset and the connect listener all lock this object, and connect
	 * itself relies on its callers holding that lock.
	 */
	private class TcpClientConnectionManager extends TcpConnectionManager {

		/**
		 * Registered as the listener of each connect future; on success it hands itself to the
		 * shared executor, whose run writes the whole pendingMessages list to the new channel in
		 * one write.
		 */
		private class PendingMessagesWriter implements ChannelFutureListener, Runnable {
			Channel channel = null;

			@Override
			public void run() {
				// The channel can drop between the handshake and this task running, so the write
				// is skipped with a warning when it is no longer connected.
				try {
					if (!channel.isConnected()) {
						LOG.warn("Failed to send pending messages on connection to {} (channel is not connected)", targetLocators[targetLocatorsIndex]);
						return;
					}
					channel.write(pendingMessages).addListener(new ChannelFutureListener() {
						@Override
						public void operationComplete(ChannelFuture future) throws Exception {
							if(!future.isSuccess()) {
								LOG.warn("Failed to send pending messages to {} : {} ", targetLocators[targetLocatorsIndex], future.getCause());
							}
						};
					});
				} catch(Throwable t) {
					LOG.warn("Failed to send pending messages on connection to {} : {}", targetLocators[targetLocatorsIndex], t.toString());
				}
			}
			
			/**
			 * The channel is stored before the task is queued because run reads it from an
			 * executor thread rather than the thread that completed the connect.
			 */
			protected void sendPendingMessages(Channel channel) throws CreationException {
				this.channel = channel;
				executor.execute(this);
			}

			@Override
			public void operationComplete(ChannelFuture future) {
				// Locks the enclosing manager so the counter, future and locator index changes
				// here cannot interleave with send, connect or reset on other threads.
				synchronized (TcpClientConnectionManager.this) {
				try {
					// A failed connect costs one retry, and reset discards the messages queued for
					// this attempt; the cause is rethrown only to reach the catch below, which
					// moves on to the next locator.
					if (!future.isSuccess()) {
						connectionRetryCounter--;
						reset();
						throw future.getCause();
					}

					Channel channel = future.getChannel();

					// The attachment lets ConnectHandler.channelDisconnected find this manager and
					// reset it, so the next send starts a fresh connection.
					channel.setAttachment(TcpClientConnectionManager.this);

					// A successful connect restores the full retry budget and clears the
					// retry-period start.
					connectionRetryCounter = participant.getConfig().CONN_RETRY_NB.value.intValue();
					connectionRetryTime = 0;


					if (participant.getConfig().TCP_SSL.value) {
						LOG.trace("{} (client socket) starting handshake with {}", channel.getLocalAddress(), channel.getRemoteAddress());
						
						SslHandler sslHandler = channel.getPipeline().get(SslHandler.class);
						// A missing SslHandler is turned into an exception so the catch below
						// treats it like a failed connect and tries the next locator.
						if (null == sslHandler) {
							throw new CreationException("null sslHandler");
						}
						
						ChannelFuture sslFuture = sslHandler.handshake();
						
						sslFuture.addListener(new ChannelFutureListener() {
							@Override
							public void operationComplete(ChannelFuture future) throws Exception {
								try {
									if (future.isSuccess()) {
										LOG.debug("SSL handshake between {} (client socket) and {} succeed", future.getChannel().getLocalAddress(), future.getChannel().getRemoteAddress());

										// The peer principal name from the SSL session is
										// converted from RFC 2253 form to a single-line string
										// before it is stored on this manager.
										peerPrincipalName = SSLUtils.RFC2253toOpenSSLSingleLine(
												sslHandler.getEngine().getSession()
												.getPeerPrincipal().getName());

										// With SSL on, queued messages are flushed only after the
										// handshake succeeds, never straight after the TCP
										// connect.
										sendPendingMessages(future.getChannel());
									} else {
										LOG.warn("SSL handshake between {} (client socket) and {} failed: {}", future.getChannel().getLocalAddress(), future.getChannel().getRemoteAddress(), future.getCause().toString());
										if(future.getCause().getCause() != null)  LOG.warn("... First cause is : {}", LoggerUtils.getFirstExceptionCause(future.getCause()).getMessage());
										// Disconnecting fires channelDisconnected, which resets
										// this manager through the channel attachment.
										future.getChannel().disconnect();
									}
							
								} catch(Throwable t) {
									LOG.debug("Problem during SSL handshake with {} : {}", targetLocators[targetLocatorsIndex], t.toString());
								}
							}
						});




					} else {
						sendPendingMessages(channel);

					}
				} catch (Throwable t) {
					LOG.debug("TCP Connection failed to {} : {}", targetLocators[targetLocatorsIndex], t.toString());
					
					// The index only moves forward: with three locators, a failure on the first
					// connects to index 1, then to index 2; after the last fails the index stays
					// at 2, so later sends retry only that locator, since nothing here moves it
					// back to 0.
					if(targetLocatorsIndex < targetLocators.length-1) {
						targetLocatorsIndex++;
						LOG.debug("Now try to connect to next locator: {}", targetLocators[targetLocatorsIndex]);
						future = null;
						connect();
					}


				}
				}
			}

		}

		public TcpClientConnectionManager(Locator[] locators) {
			super();
			targetLocators = locators;
		}

		/**
		 * Initialised from the participant config before the constructor body runs; each failed
		 * connect decrements it and connect checks for zero.
		 */
		int connectionRetryCounter = participant.getConfig().CONN_RETRY_NB.value.intValue();
		/**
		 * Zero means the retry period has not started; connect sets it to the current time when it
		 * first finds the budget spent.
		 */
		long connectionRetryTime = 0;

		/**
		 * Non-null while a connect is pending or a connection is up, which makes connect a no-op;
		 * reset and close set it back to null.
		 */
		ChannelFuture future = null;
		PendingMessagesWriter pendingWriter;
		/**
		 * Messages queued by send while no connected channel exists; only reset clears the list.
		 */
		List<SubMessage> pendingMessages = new ArrayList<SubMessage>();

		Locator[] targetLocators;
		int targetLocatorsIndex = 0;

		/**
		 * Closes the current channel, waiting at most 500 ms, and clears the future so a later
		 * send would reconnect.
		 */
		public synchronized void close() {

			if (future != null) {
				Channel chan = future.getChannel();
				if (chan != null) {
					chan.close()
					.awaitUninterruptibly(500);
				}
				future = null;
			}
		}

		/**
		 * Called by connect when the retry period has passed and by the outer
		 * resetTransportProperties to allow immediate reconnection.
		 */
		public synchronized void resetTransportProperties() {
			connectionRetryCounter = TcpChannelsManager.this.participant.getConfig().CONN_RETRY_NB.value.intValue();
			connectionRetryTime = 0;
		}

		public void send(List<SubMessage> messages,
				boolean connect) {
			Channel channel;
			synchronized (this) {
				if (isClosing) {
					return;
				}

				// While a connect is still pending the future is non-null, so connect does nothing
				// and these messages wait for PendingMessagesWriter to flush them with the rest.
				if (future == null || future.getChannel() == null || !future.getChannel().isConnected()) {
					pendingMessages.addAll(messages);
					connect();
					return;
				}
				channel = future.getChannel();
			}
			// Written outside the lock: an SSL channel that closes while writing calls reset() from
			// its I/O thread, which holds the SslHandler lock that this write waits for.
			channel.write(messages).addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					if(!future.isSuccess()) {
						LOG.warn("Failed to send a message to {}: {} ", targetLocators[targetLocatorsIndex], future.getCause());
					}
				};
			});

		}

		/**
		 * Starts a connect only when no future exists, and must be called with this manager
		 * locked. Once the budget hits zero, say with a 30 s period: the first call stores now and
		 * sees 0 ms elapsed, a call 10 s later sees 10 s, and both return because the period is
		 * still greater; a call after 31 s resets the budget and connects again.
		 */
		private void connect() {
			if (future == null) {
				if (connectionRetryCounter == 0) {
					long lastRetry = 0;
					if (connectionRetryTime != 0) {
						lastRetry = System.currentTimeMillis() - connectionRetryTime;
					} else {
						connectionRetryTime = System.currentTimeMillis();
					}

					org.omg.dds.core.Duration lastRetry_D = new DurationImpl(lastRetry, TimeUnit.MILLISECONDS);
					// compareTo greater than zero means the configured period is still longer than
					// the time since the budget ran out.
					if (participant.getConfig().CONN_RETRY_PERIOD.value.compareTo(lastRetry_D) > 0) {
						LOG.debug("Maximum of TCP connection retry ({}) is reached to locators {}.", 
								participant.getConfig().CONN_RETRY_NB.value, Locator.locatorGroupToString(targetLocators));
						return;
					}

					// else allows new connections retry
					resetTransportProperties();
					LOG.debug("TCP connection retry period ({} sec) passed. Allow TCP connection attempts to locators {} again...", 
							participant.getConfig().CONN_RETRY_PERIOD.value.getDuration(TimeUnit.SECONDS), Locator.locatorGroupToString(targetLocators));

				}

				InetSocketAddress remoteSocketAddress;
				try {
					// InetAddress.getByAddress throws only for an address of illegal length;
					// returning leaves the future null, so the next send tries again.
					remoteSocketAddress = new InetSocketAddress(InetAddress.getByAddress(targetLocators[targetLocatorsIndex].getAddress()),(int) targetLocators[targetLocatorsIndex].getPort());
				} catch (UnknownHostException e) {
					return;
				}

				// The local end binds to the wildcard address with port 0, letting the system
				// choose an ephemeral port.
				InetSocketAddress localSocketAddress = new InetSocketAddress(NetworkManager.WILDCARD_ADDRESS, 0);

				LOG.debug("Trying to connect to location {} from {}", remoteSocketAddress, localSocketAddress);

				// A new writer is created for each attempt and registered as the listener of the
				// new connect future.
				pendingWriter = new PendingMessagesWriter();
				future = tcpClientBootstrap.connect(remoteSocketAddress, localSocketAddress);
				future.addListener(pendingWriter);
			}
		}

		@Override
		public synchronized void reset() {
			future = null;
			pendingMessages.clear();
			pendingWriter = null;
		}
	}

	/**
	 * Delivers messages addressed to the local participant by passing each one to the message
	 * slicer as if it had been received; a failure on one message is logged and the loop goes on
	 * with the rest.
	 */
	private class LocalLoopSender implements Runnable {
		List<SubMessage> messages;

		public LocalLoopSender(List<SubMessage> messages) {
			this.messages = messages;
		}

		@Override
		public void run() {
			for (SubMessage message : messages) {
				try {
					messageSlicer.treatSubMessage(message);
				} catch(Exception e) {
				    LOG.error("INTERNAL ERROR: Exception looping local SubMessage : {}.", e.getMessage());
				}
			}

		}

	}

	/**
	 * One shared instance sits in every pipeline. On open it hands the channel to that pipeline's
	 * aggregator, found by the same name addHandlers uses, and on disconnect it resets the
	 * channel's attached connection manager.
	 */
	private class ConnectHandler extends SimpleChannelUpstreamHandler {
		@Override
		public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e)
				throws Exception {
			TcpMessageAggregator aggregator = (TcpMessageAggregator) e.getChannel().getPipeline().get(participant.toString()+"_TCPMessageAgregator");
			if (aggregator != null) {
				aggregator.setChannel(e.getChannel());
			} else {
			    LOG.error("INTERNAL ERROR: unable to find SubMessagesQueue for channel {}", e.getChannel());

			}
			ctx.sendUpstream(e);

		}

		@Override
		public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
			try {
				// Client channels carry their TcpClientConnectionManager and accepted channels a
				// TcpServerConnectionManager, whose reset does nothing.
				TcpConnectionManager mgr = (TcpConnectionManager) e.getChannel().getAttachment();
				if (mgr != null) {
					mgr.reset();
				}

				ctx.sendUpstream(e);
			} catch(Throwable t){
			    LOG.error("INTERNAL ERROR: Exception unregistering a disconnected channel: {}", t);
				t.printStackTrace();
			}
		}

	}


	private class TcpServerConnectionManager extends TcpConnectionManager {
		@Override
		public void reset() {

		}

	}

	/**
	 * Added only to server pipelines; it tags each accepted channel and records it in
	 * acceptedChannels, with SSL only after the handshake succeeds, and removes it again on
	 * disconnect.
	 */
	private class AcceptHandler extends SimpleChannelUpstreamHandler {
		@Override
		public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e)
				throws Exception
		{
			try {
				Channel channel = e.getChannel();
				// A fresh context per accepted connection, holding the peer principal name once
				// the handshake has succeeded.
				TcpConnectionManager connectionContext = new TcpServerConnectionManager();
				channel.setAttachment(connectionContext);
				LOG.trace("{} incoming connection from {}", channel.getLocalAddress(), channel.getRemoteAddress());

				if (participant.getConfig().TCP_SSL.value) {
					SslHandler sslHandler = ctx.getPipeline().get(SslHandler.class);
					if (sslHandler != null) {
						LOG.trace("{} (server socket) starting handshake with {}", channel.getLocalAddress(), channel.getRemoteAddress());

						ChannelFuture sslFuture = sslHandler.handshake();
						sslFuture.addListener(new ChannelFutureListener() {
							@Override
							public void operationComplete(ChannelFuture future) throws Exception {
								if (!future.isSuccess()) {
									LOG.warn("SSL handshake between {} (server socket) and {} failed: {}", channel.getLocalAddress(), channel.getRemoteAddress(), future.getCause().toString());
									if(future.getCause().getCause() != null) LOG.warn("... First cause: {}", LoggerUtils.getFirstExceptionCause(future.getCause()).getMessage());
									// A failed server-side handshake drops the connection, so the
									// channel never enters acceptedChannels.
									channel.disconnect();
								} else {

									LOG.debug("SSL handshake between {} (server socket) and {} succeed", channel.getLocalAddress(), channel.getRemoteAddress());

									connectionContext.peerPrincipalName = SSLUtils.RFC2253toOpenSSLSingleLine(
											sslHandler.getEngine().getSession()
											.getPeerPrincipal().getName());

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


				// The connected event is passed upstream at once, without waiting for the
				// handshake to complete.
				ctx.sendUpstream(e);
			} catch(Throwable t){
			    LOG.error("INTERNAL ERROR: Exception registering a new connected channel: {}", t);
				t.printStackTrace();
			}
		}

		@Override
		public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
			try {
				acceptedChannels.remove(e.getChannel());
				ctx.sendUpstream(e);
			} catch(Throwable t){
			    LOG.error("INTERNAL ERROR: Exception unregistering a disconnected channel: {}", t);
				t.printStackTrace();
			}
		}
	}

	/**
	 * Builds the pipeline for each new client or accepted channel. addHandlers appends accept
	 * (server only), connect, connection, execution, slicer and logging handlers, then puts the
	 * aggregator and the SslHandler in front. Upstream events therefore pass SSL, the aggregator
	 * and the connection handlers first; the handlers after the ExecutionHandler run on the
	 * tcpInChanExecutor threads.
	 */
	private class TcpChannelPipelineFactory implements ChannelPipelineFactory {
		private boolean server = false;
		private SSLEngineFactory sslEngineFactory;

		public TcpChannelPipelineFactory(boolean server, SSLEngineFactory sslEngineFactory) {
			this.server = server;
			this.sslEngineFactory = sslEngineFactory;
		}
		
		public TcpChannelPipelineFactory(boolean server) {
			this(server, null);
		}

		@Override
		public ChannelPipeline getPipeline() throws Exception {
			// Create a default pipeline implementation.
			ChannelPipeline pipeline = Channels.pipeline();
			addHandlers(pipeline);
			return pipeline;
		}

		/**
		 * The accept, connect and execution handlers and the slicer are shared by all channels,
		 * while the connection handler, logging handler, aggregator and SslHandler are created
		 * anew for each pipeline.
		 */
		protected void addHandlers(ChannelPipeline pipeline) {
			if (server) {
				pipeline.addLast(TcpChannelsManager.this.participant.toString() + "_TCPAcceptHandler", TcpChannelsManager.this.acceptHandler);
			}

			pipeline.addLast(TcpChannelsManager.this.participant.toString() + "_TCPConnectHandler", TcpChannelsManager.this.connectHandler);

			pipeline.addLast(TcpChannelsManager.this.participant.toString() + "_TCPConnectionHandler", new TcpConnectionHandler() );



			pipeline.addLast(TcpChannelsManager.this.participant.toString() + "_TCPExecutionHandler", TcpChannelsManager.this.msgExecutionHandler);

			pipeline.addLast(TcpChannelsManager.this.participant.toString() + "_TCPMessageSlicer", TcpChannelsManager.this.messageSlicer);

			pipeline.addLast(TcpChannelsManager.this.participant.toString() + "_TCPLoggingHandler", new LoggingHandler(TcpChannelsManager.this.participant.toString() + "_TCPChannel"));

			// Created without its channel; ConnectHandler.channelOpen supplies it by looking the
			// aggregator up under this exact name.
			pipeline.addFirst(TcpChannelsManager.this.participant.toString() + "_TCPMessageAgregator", new TcpMessageAggregator(null, null, TcpChannelsManager.this.executor, TcpChannelsManager.this.participant.getConfig()));


			if (sslEngineFactory != null) {
				// Each pipeline gets its own SSLEngine, in server or client mode to match the
				// bootstrap.
				pipeline.addFirst(TcpChannelsManager.this.participant.toString() + "_SSLHandler", new SslHandler(sslEngineFactory.createSSLEngine(server)));
			}

		}


	}

	/**
	 * Builds the two local channels before the MessageSlicer because the slicer is given both of
	 * them. The pipeline factories read the handler fields only when a channel is created, so
	 * every field must be set before the first bind or connect.
	 */
	public TcpChannelsManager(MinimumParticipant participant, ScheduledThreadPoolExecutor executor, GUID_t guid, SimpleChannelUpstreamHandler dataProc,
			SimpleChannelUpstreamHandler ackNackProc) throws DDSIException {
		this.participant = participant;
		this.executor = executor;
		this.shortcutGuid = guid;

		dataChannel = LocalChannelFactory.getInstance().createChannel(participant + " DataChan", participant.getConfig().DATAPROCESSOR_THREAD_POOL_SIZE.value.intValue());
		dataChannel.getPipeline().addLast("DataProcessor", dataProc);

		ackNackChannel = LocalChannelFactory.getInstance().createChannel(participant + " AckNackChan", participant.getConfig().ACKNACKPROCESSOR_THREAD_POOL_SIZE.value.intValue());
		ackNackChannel.getPipeline().addLast("AckNackProcessor", ackNackProc);

		acceptHandler = new AcceptHandler();

		connectHandler = new ConnectHandler();

		// Threads of this pool run the ExecutionHandler's downstream handlers and every
		// LocalLoopSender.
		tcpInChanExecutor = Executors.newFixedThreadPool(participant.getConfig().TCP_RECEIVER_THREAD_POOL_SIZE.value.intValue(), new NamedThreadFactory(participant.toString() + " TCPInChan"));

		msgExecutionHandler = new ExecutionHandler(tcpInChanExecutor);

		messageSlicer = new MessageSlicer(participant, dataChannel, ackNackChannel);

		ChannelPipelineFactory serverPipelineFactory;
		ChannelPipelineFactory clientPipelineFactory;
		if(participant.getConfig().TCP_SSL.value) {
			SSLEngineFactory sslEngineFactory = new SSLEngineFactory(participant.getConfig());
			serverPipelineFactory = new TcpChannelPipelineFactory(true, sslEngineFactory);
			clientPipelineFactory = new TcpChannelPipelineFactory(false, sslEngineFactory);
		} else {
			serverPipelineFactory = new TcpChannelPipelineFactory(true);
			clientPipelineFactory = new TcpChannelPipelineFactory(false);
		}

		// The last argument is the worker count, so all accepted connections share one NIO worker
		// thread; the client factory is built the same way.
		tcpNioServerSocketChannelFactory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool(), 1);
		tcpServerBootstrap = new ServerBootstrap(tcpNioServerSocketChannelFactory);

		// The child. prefix applies these options to accepted connections rather than to the
		// listening socket; the client bootstrap below sets the same options without the prefix.
		tcpServerBootstrap.setOption("child.tcpNoDelay", true);
		tcpServerBootstrap.setOption("child.keepAlive", true);
		tcpServerBootstrap.setOption("child.receiveBufferSize", participant.getConfig().SOCKET_BUFFER_SIZE.value);
		tcpServerBootstrap.setOption("child.writeBufferHighWaterMark", participant.getConfig().SENDER_WRITEBUFFER_HIGHWATERMARK.value);
		tcpServerBootstrap.setOption("child.writeBufferLowWaterMark", participant.getConfig().SENDER_WRITEBUFFER_LOWWATERMARK.value);

		tcpServerBootstrap.setPipelineFactory(serverPipelineFactory);

		tcpNioClientSocketChannelFactory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool(), 1);
		tcpClientBootstrap = new ClientBootstrap(tcpNioClientSocketChannelFactory);
		
		tcpClientBootstrap.setOption("tcpNoDelay", true);
		tcpClientBootstrap.setOption("keepAlive", true);
		tcpClientBootstrap.setOption("receiveBufferSize", participant.getConfig().SOCKET_BUFFER_SIZE.value);
		tcpClientBootstrap.setOption("writeBufferHighWaterMark", participant.getConfig().SENDER_WRITEBUFFER_HIGHWATERMARK.value);
		tcpClientBootstrap.setOption("writeBufferLowWaterMark", participant.getConfig().SENDER_WRITEBUFFER_LOWWATERMARK.value);

		tcpClientBootstrap.setPipelineFactory(clientPipelineFactory);

	}




	/**
	 * Picks the TCPv4 or TCPv6 locator kind from the address family and stores the port and the
	 * raw 4- or 16-byte address.
	 */
	private static Locator createTCPLocator(InetSocketAddress socketAddr) {
		if(socketAddr.getAddress() instanceof Inet4Address) {
			return new Locator(Locator.LOCATOR_KIND_TCPv4, socketAddr.getPort(), socketAddr.getAddress().getAddress());
		} else if (socketAddr.getAddress() instanceof Inet6Address) {
			return new Locator(Locator.LOCATOR_KIND_TCPv6, socketAddr.getPort(), socketAddr.getAddress().getAddress());
		} else {
			throw new IllegalArgumentException("InetSocketAddress' address is neither Inet4Address neither Inet6Address");
		}
	}


	private Locator createTCPLocator(InetAddress address, int port) {
		if(address instanceof Inet4Address) {
			return new Locator(Locator.LOCATOR_KIND_TCPv4, port, address.getAddress());
		} else if (address instanceof Inet6Address) {
			return new Locator(Locator.LOCATOR_KIND_TCPv6, port, address.getAddress());
		} else {
			throw new IllegalArgumentException("InetAddress is neither Inet4Address neither Inet6Address");
		}
	}


	/**
	 * clientConnections is keyed by the locator group string and changed under the monitor of this
	 * object in the synchronized send and close methods; the GUID maps are concurrent because
	 * registration and lookup come from other threads.
	 */
	private Map<String, TcpClientConnectionManager> clientConnections = new HashMap<String, TcpClientConnectionManager>(); // Locator(String) <-> Channel [NOT on incomming conn]
	private Map<Locator, Channel> acceptorChannels= new HashMap<Locator, Channel>(); // Locator <-> Channel
	private Collection<Channel> acceptedChannels = new ArrayList<Channel>();

	private Map<GUID_t, Channel> remoteParticipants = new ConcurrentHashMap<GUID_t, Channel>();
	private Map<GUID_t, Channel> remoteEntities = new ConcurrentHashMap<GUID_t, Channel>();




	@Override
	public Locator[] createUnicastIncommingChannel(int port) throws CreationException {
		InetSocketAddress localSocket = new InetSocketAddress(NetworkManager.WILDCARD_ADDRESS, port);

		try {
			Channel channel = tcpServerBootstrap.bind(localSocket);

			acceptorChannels.put(createTCPLocator(localSocket), channel);

			Inet4Address ip = participant.getNetManager().getIPV4Address();
			Locator[] locators = new Locator[1];
			locators[0] = createTCPLocator(ip, port);

			return locators;

		} catch (ChannelException  ce) {
		    // A bind failure surfaces as ChannelException; it is logged with the name of the port
		    // property and rethrown as CreationException.
		    LOG.error("Unable to open socket {} ! Try to configure another port using {} system property.", localSocket, participant.getConfig().SPDP_TCP_PORT.key);
			throw new CreationException("TCP UnicastIncommingChannel",ce);
		}

	}



	@Override
	public Locator createUnicastIncommingChannel(InetAddress localAddress, int port) throws CreationException {
		InetSocketAddress localSocket = new InetSocketAddress(localAddress, port);

		try {
			Channel channel = tcpServerBootstrap.bind(localSocket);

			Locator locator = createTCPLocator(localSocket);
			acceptorChannels.put(locator, channel);
			return locator;

		} catch (ChannelException  ce) {
		    LOG.error("Unable to open socket {} ! Try to configure another port using {} system property.", localSocket, participant.getConfig().SPDP_TCP_PORT.key);
			throw new CreationException("TCP UnicastIncommingChannel",ce);
		}

	}


	@Override
	public Locator createMulticastIncommingChannel(InetAddress multicastAddress,
			int port, List<NetworkInterface> interfaces) {
	    // TCP has no multicast, so this always logs and throws an Error.
	    LOG.error("INTERNAL ERROR: "+this.getClass().getName()+".createMulticastIncommingChannel() shoud not be called with TCP!!");
		throw new Error("INTERNAL ERROR: "+this.getClass().getName()+".createMulticastIncommingChannel() shoud not be called with TCP!!");
	}

	@Override
	public void sendToRemoteParticipant(List<SubMessage> messages,
			SPDPdiscoveredParticipantData data, boolean connect) {
		if (messages==null || messages.size()<=0) {
			return;
		}

		if (shortcutGuid != null && shortcutGuid.equals(data.participantGUID)) {
			try {
				tcpInChanExecutor.execute(new LocalLoopSender(messages));
			} catch(RejectedExecutionException e) { if(!isClosing) { throw e; } }

		} else {
			Channel channel = remoteParticipants.get(data.participantGUID);
			if (!sendOnChannel(channel, messages)) {
				sendToRemoteParticipantLocator(messages, data, connect);
			}
		}

	}

	private void sendToRemoteParticipantLocator(List<SubMessage> messages,
			SPDPdiscoveredParticipantData data, boolean connect) {
		if (data.metatrafficUnicastLocatorList != null && data.metatrafficUnicastLocatorList.length!=0) {
			// Prefers a locator the network manager reports as reachable and falls back to the
			// first listed one.
			Locator locator = participant.getNetManager().getReachableLocator(data.metatrafficUnicastLocatorList);
			if (locator==null) {
				locator = data.metatrafficUnicastLocatorList[0];
			}
			sendToLocator(messages, locator, connect);
		} else {
			LOG.debug("Remote Participant {} has no locators and did not yet open a connection to me. Cannot send him a message", data.participantGUID);
		}
	}



	@Override
	public void sendToRemoteParticipants(List<SubMessage> messages, boolean connect) {
		if (messages==null || messages.size()<=0) {
			return;
		}

		// send to initial_peers
		for (Collection<Locator> locators : (Collection<Collection<Locator>>) (Collection) participant.getConfig().SPDP_TCP_LOCATORS.value) {
			sendToLocatorsGroup(messages, locators.toArray(new Locator[0]), connect);
		}
		
		for (SPDPdiscoveredParticipantData data : participant.getRemoteParticipants().values()) {
			if (shortcutGuid != null && shortcutGuid.equals(data.participantGUID)) {
				continue; 
			} else {
				Channel channel = remoteParticipants.get(data.participantGUID);
				if (!sendOnChannel(channel, messages)) {
					sendToRemoteParticipantLocator(messages, data, connect);
				}
			}
		}

		try {
			tcpInChanExecutor.execute(new LocalLoopSender(messages));
		} catch(RejectedExecutionException e) { if(!isClosing) { throw e; } }

		return;

	}

	@Override
	public synchronized void sendToLocator(List<SubMessage> messages, Locator targetLocator, boolean connect) {
		if (isClosing) {
			return;
		}

		// Check pending data
		if (messages==null || messages.size()<=0) {
			return;
		}

		// Check destination type
		if (targetLocator.getKind()!=Locator.LOCATOR_KIND_TCPv4 && targetLocator.getKind()!=Locator.LOCATOR_KIND_TCPv6) {
			throw new IllegalArgumentException ("targetLocator is not TCP ("+Locator.locatorKindToString(targetLocator.getKind())+")");
		}

		// Search for an existing connection
		TcpClientConnectionManager mgr = clientConnections.get(Locator.locatorGroupToString(targetLocator));

		if (mgr==null) {
			mgr = new TcpClientConnectionManager(new Locator[]{targetLocator});
			clientConnections.put(Locator.locatorGroupToString(targetLocator), mgr);
		}

		mgr.send(messages, connect);
	}
	
	/**
	 * Every locator is checked before anything is sent, and the whole group shares one manager
	 * that tries its locators in order.
	 */
	public synchronized void sendToLocatorsGroup(List<SubMessage> messages, Locator[] locators, boolean connect) {
		if (isClosing) {
			return;
		}

		// Check pending data
		if (messages==null || messages.size()<=0) {
			return;
		}

		// Check destination type
		for (Locator targetLocator : locators) {
			if (targetLocator.getKind()!=Locator.LOCATOR_KIND_TCPv4 && targetLocator.getKind()!=Locator.LOCATOR_KIND_TCPv6) {
				throw new IllegalArgumentException ("targetLocator is not TCP ("+Locator.locatorKindToString(targetLocator.getKind())+")");
			}
		}

		// Search for an existing connection
		TcpClientConnectionManager mgr = clientConnections.get(Locator.locatorGroupToString(locators));

		if (mgr == null) {
			mgr = new TcpClientConnectionManager(locators);
			clientConnections.put(Locator.locatorGroupToString(locators), mgr);
		}

		mgr.send(messages, connect);
	}
	
	@Override
	public void sendToEntity(List<SubMessage> messages, Proxy proxy, boolean connect) {

		// Check pending data
		if (messages==null || messages.size()<=0) {
			return;
		}

		// Check shortcut
		if (shortcutGuid != null && Arrays.equals(proxy.remoteGuid.getGuidPrefix(),shortcutGuid.getGuidPrefix())) {
			try {
				tcpInChanExecutor.execute(new LocalLoopSender(messages));
			} catch(RejectedExecutionException e) { if(!isClosing) { throw e; } }	
			return;
		}

		GUID_t remoteGuid = proxy.remoteGuid;
		if (!sendToEntityConnection(remoteGuid , messages)) {
			Locator locator = proxy.getReachableUnicastLocator(participant.getNetManager());
			if (locator==null) {
				LOG.debug("Remote {} {} has no locators and did not yet open a connection to me. Cannot send him a message", 
						proxy instanceof ReaderProxy ? "Reader" : proxy instanceof WriterProxy ? "Writer" : "Entity", remoteGuid);
				return;
			} else {
				sendToLocator(messages, locator, connect);
			}

		}
	}
	
	
	@Override
	public void sendToEntities(List<SubMessage> messages, Collection<? extends Proxy> proxies, boolean connect) {
		if (messages==null || messages.size()<=0) {
			return;
		}

		Collection<Proxy> localProxies = new ArrayList<Proxy>();
		Collection<Proxy> unconnectedProxies = new ArrayList<Proxy>();
		Set<Channel> channels = new HashSet<Channel>();

		for (Proxy proxy : proxies) {
			if (shortcutGuid != null && Arrays.equals(proxy.remoteGuid.getGuidPrefix(),shortcutGuid.getGuidPrefix())) {
				localProxies.add(proxy);
			} else {
				Channel chan = getEntityConnection(proxy.remoteGuid);
				if (chan != null) {
					channels.add(chan);
				} else {
					unconnectedProxies.add(proxy);
				}
			}
		}
		
		for (Channel channel : channels) {
			sendOnChannel(channel, messages);
		}
		
		Collection<Locator> selectedLocators = locatorSelector.selectLocators(unconnectedProxies);

		for (Locator locator : selectedLocators) {
			sendToLocator(messages, locator, connect);
		}

		for (Proxy proxy : localProxies) {
			sendToEntity(messages, proxy, connect);
		}
	}




	/**
	 * Returns the client channel for this destination only when it is connected, otherwise null.
	 */
	public Channel getOutgoingChannel(Locator targetLocator) {
		TcpClientConnectionManager mgr = clientConnections.get(Locator.locatorGroupToString(targetLocator));

		if (mgr != null && mgr.future != null && mgr.future.getChannel().isConnected()) {
			return mgr.future.getChannel();
		}

		return null;
	}

	public Channel getOutgoingChannel(Locator[] locatorGroup) {
		TcpClientConnectionManager mgr = clientConnections.get(Locator.locatorGroupToString(locatorGroup));

		if (mgr != null && mgr.future != null && mgr.future.getChannel().isConnected()) {
			return mgr.future.getChannel();
		}

		return null;
	}


	@Override
	public void closeIncomingChannel(Locator locator) {
		Channel channel = acceptorChannels.remove(locator);
		if (channel!= null) {
			channel.close().awaitUninterruptibly(500);
		}		
	}

	@Override
	public synchronized void closeOutgoingChannel(Locator targetlocator) {
		TcpClientConnectionManager mgr = clientConnections.remove(Locator.locatorGroupToString(targetlocator));
		if (mgr != null) {
			mgr.close();
		}
	}

	@Override
	public void closeAll() {


		isClosing = true;


		// Close client connections
		synchronized (clientConnections) {

			for (TcpClientConnectionManager mgr : clientConnections.values()) {
				mgr.close();
			}
			clientConnections.clear();
		}

		synchronized (acceptorChannels) {
			for (Channel channel : acceptorChannels.values()) {
				channel.close().awaitUninterruptibly(500);
			}
			acceptorChannels.clear();
		}



		dataChannel.close()
		.awaitUninterruptibly(500);
		ackNackChannel.close()
		.awaitUninterruptibly(500);


		tcpClientBootstrap.releaseExternalResources();
		tcpClientBootstrap.shutdown();

		// Close server connections
		tcpServerBootstrap.releaseExternalResources();
		tcpServerBootstrap.shutdown();

		// Shutdown  execution handler
		msgExecutionHandler.releaseExternalResources();

		try {
			tcpInChanExecutor.shutdown();
			tcpInChanExecutor.awaitTermination(1, TimeUnit.SECONDS);
			tcpInChanExecutor.shutdownNow();
		} catch (InterruptedException e) {
			// nothing to do
		}




	}

	@Override
	public void registerParticipantConnection(byte[] prefix, Channel channel) {
		GUID_t participantGuid = MemManager.newGuid_t(prefix, EntityId_t.ENTITYID_PARTICIPANT);

		if (remoteParticipants.get(participantGuid) == null) {
			remoteParticipants.put(participantGuid, channel);
		} else {
			MemManager.deleteGuid_t(participantGuid);
		}
	}




	@Override
	public void registerEntityConnection(GUID_t guid, Channel channel) {
		// A later registration for the same GUID replaces the earlier channel.
		remoteEntities.put(guid, channel);
	}




	/**
	 * Returns true as soon as the write is issued on a connected channel; a failed write is only
	 * logged, and the caller never sees it.
	 */
	private boolean sendOnChannel(Channel channel, List<SubMessage> messages) {
		if (channel != null && channel.isConnected()) {
			channel.write(messages)
			.addListener(new ChannelFutureListener() {
				public void operationComplete(ChannelFuture future) throws Exception {
					if(!future.isSuccess()) {
						LOG.warn("Failed to send a message : {} ", future.getCause());
					}
				}
			});
			return true;
		}

		return false;
	}

	private boolean sendToEntityConnection(GUID_t entityGuid, List<SubMessage> messages) {


		Channel channel = getEntityConnection(entityGuid);


		return sendOnChannel(channel, messages);


	}

	/**
	 * Tries the entity's own channel first, then the channel of its participant, built from the
	 * same prefix with the participant entity id; the temporary GUID is released in the finally
	 * block on every path.
	 */
	private Channel getEntityConnection(GUID_t entityGuid) {
		// check first in remote entities connections
		Channel channel = remoteEntities.get(entityGuid);

		if (channel != null && channel.isConnected()) {
			return channel;
		}

		// check second in remote participants connections
		GUID_t participantGuid = MemManager.newGuid_t(entityGuid.getGuidPrefix(), EntityId_t.ENTITYID_PARTICIPANT);

		try {
			channel = remoteParticipants.get(participantGuid);
			
			if (channel != null && channel.isConnected()) {
				return channel;
			}
	
			return null;
			
		} finally {
			MemManager.deleteGuid_t(participantGuid);
		}
	}


	/**
	 * Unregister remote participant corresponding connection
	 * Disconnect this channel. 
	 * This could materially make that a matched orphan remote entity channel is disconnected also if still built, 
	 * but as no possible communication may be exchanged with this entity this is quite harmless.
	 */
	@Override
	public Channel unregisterParticipantConnection(GUID_t participantGuid) {



		Channel c = remoteParticipants.remove(participantGuid);
		if (c != null) {
			// A channel still registered for another participant GUID stays connected: with two
			// GUIDs on channel c, removing the first leaves c up and removing the second
			// disconnects it.
			if (!remoteParticipants.containsValue(c)) {
				c.disconnect();
			}
		} 



		return c;
	}



	/**
	 * Stop matching channels used for remote entities which belong to the remote participant (identified with its prefix guid)
	 */
	@Override
	public Channel[] unregisterEntitiesConnections(byte[] prefix) {
		// Removes through the iterator of the concurrent map and does not close the channels; the
		// returned array can hold the same channel more than once if several entities shared it.
		List<Channel> channels = new ArrayList<Channel>();

		Iterator<Map.Entry<GUID_t, Channel>> it = remoteEntities.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<GUID_t, Channel> entry = it.next();
			if (Arrays.equals(entry.getKey().getGuidPrefix(),prefix)) {
				channels.add(entry.getValue());
				it.remove();
			}
		}

		return channels.toArray(new Channel[0]);
	}



	public interface SendCallBack {
		public void onConnectionSuccess();

		public void onConnectionFailure();

		public void onSendSuccess();

		public void onSendFailure();
	}

	@Override
	public void resetTransportProperties(Locator[] locators) {
		if (locators != null) {
			TcpClientConnectionManager mgr = clientConnections.get(Locator.locatorGroupToString(locators));
			if (mgr != null) {
				mgr.resetTransportProperties();
			}
		}
	}




}
