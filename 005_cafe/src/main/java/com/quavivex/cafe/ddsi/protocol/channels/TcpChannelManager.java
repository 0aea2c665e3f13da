/*
 * Carries RTPS submessages over TCP for one participant: a Netty server bootstrap binds listening
 * sockets, a client bootstrap opens outbound connections, and every connection's pipeline feeds a
 * dispatcher that forwards into two in-process channels, one for data and one for ack/nack
 * handling. Send methods first look for an already connected channel, found by full endpoint GUID
 * or by participant GUID prefix in the maps filled through registerRemoteChannel and sendBytes.
 * Failing that, they fall back to the remote locators, where one OutboundConnection per locator
 * set queues messages until its asynchronous connect, and optional SSL handshake, completes.
 * Messages addressed to this participant itself skip the network and are dispatched on the
 * receiver thread pool. stop() sets the closed flag first, so new sends are dropped, and then
 * releases connections, listeners, bootstraps and executors.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.core.DurationImpl;
import com.quavivex.cafe.ddsi.entities.FragmentingEntity;
import com.quavivex.cafe.ddsi.entities.EntityConverter;
import com.quavivex.cafe.ddsi.entities.LocatorCollector;
import com.quavivex.cafe.ddsi.entities.ParticipantContext;
import com.quavivex.cafe.ddsi.entities.ReaderProxy;
import com.quavivex.cafe.ddsi.entities.RemoteEndpoint;
import com.quavivex.cafe.ddsi.entities.data.ParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.mem.ByteBlockPool;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.protocol.handlers.ChannelLoggingHandler;
import com.quavivex.cafe.ddsi.protocol.handlers.RtpsMessageAggregator;
import com.quavivex.cafe.ddsi.protocol.handlers.RtpsMessageHandler2;
import com.quavivex.cafe.ddsi.protocol.handlers.RtpsTcpFrameHandler;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.NamedThreadFactory;
import com.quavivex.cafe.ddsi.utils.NetworkInterfaceSelector;
import com.quavivex.cafe.utils.history.InstanceHistory;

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
import org.slf4j.Logger;

public final class TcpChannelManager implements ChannelManager {

	private static final Logger LOG = Loggers.netLogger;
	
	private ParticipantContext participant;
	private ScheduledThreadPoolExecutor taskExecutor;
	/**
	 * GUID of this participant, compared with destination GUIDs to detect self-addressed messages;
	 * when null, targeted sends never take the local loopback path.
	 */
	private EntityKey localGuid;
	
	
	public interface ChannelCallbacks<TYPE> {
		public void onStart();

		public void onStop();

		public void onReset();

		public void onError();

		public boolean isActive();
	}

	
	/**
	 * In-process channels that RtpsMessageHandler2 writes decoded submessages into; each gets the
	 * handler passed to the constructor appended at the end of its pipeline.
	 */
	private Channel dataChannel;
	private Channel ackNackChannel;
	private ServerBootstrap serverBootstrap;
	private NioServerSocketChannelFactory serverChannelFactory;
	private ClientBootstrap clientBootstrap = null;
	private NioClientSocketChannelFactory clientChannelFactory = null;
	private ClientChannelHandler connectHandler;
	private AcceptChannelHandler acceptHandler;
	private ExecutionHandler executionHandler;
	/**
	 * Shared by the ExecutionHandler in every TCP pipeline and by LocalMessageTask, so network and
	 * loopback messages are dispatched on the same fixed-size pool.
	 */
	private ExecutorService receiverExecutor;
	private RtpsMessageHandler2 messageDispatcher;
	/**
	 * Set only by stop(); afterwards sends and enqueues return early, and a
	 * RejectedExecutionException from the shut-down receiver pool is swallowed instead of
	 * rethrown.
	 */
	private boolean closed = false;
	/**
	 * Turns a collection of remote endpoints into the locators used when no connected channel
	 * exists for them.
	 */
	private EntityConverter locatorSelector = new LocatorCollector();
	Object lock;

	
	/**
	 * Must finish before any send or bind, since it builds the executors, dispatcher and both
	 * bootstraps that every other method uses; a failure opening a local channel surfaces as
	 * DDSIException.
	 */
	public TcpChannelManager(ParticipantContext participant,
			ScheduledThreadPoolExecutor taskExecutor,
			EntityKey localGuid,
			SimpleChannelUpstreamHandler dataHandler,
			SimpleChannelUpstreamHandler ackNackHandler
			) throws DDSIException {
		this.participant = participant;
		this.taskExecutor = taskExecutor;
		this.localGuid = localGuid;

		// The thread pool size of each local channel comes from the participant configuration, so
		// data and ack/nack processing scale independently.
		dataChannel = LocalChannelFactory.getInstance().openChannel(
				participant + " DataChan",
				participant.getConfiguration().DATAPROCESSOR_THREAD_POOL_SIZE.value);
		dataChannel.getPipeline().addLast("DataProcessor", dataHandler);

		ackNackChannel = LocalChannelFactory.getInstance().openChannel(
				participant + " AckNackChan",
				participant.getConfiguration().ACKNACKPROCESSOR_THREAD_POOL_SIZE.value);
		ackNackChannel.getPipeline().addLast("AckNackProcessor", ackNackHandler);

		acceptHandler = new AcceptChannelHandler();
		connectHandler = new ClientChannelHandler();
		// Pool size comes from TCP_RECEIVER_THREAD_POOL_SIZE; the thread names carry the
		// participant text for diagnostics.
		receiverExecutor = Executors.newFixedThreadPool(participant.getConfiguration().TCP_RECEIVER_THREAD_POOL_SIZE.value,
				new NamedThreadFactory(participant.toString() + " TCPInChan"));
		executionHandler = new ExecutionHandler(receiverExecutor);
		// One dispatcher instance is shared by all pipelines and by LocalMessageTask, routing
		// submessages to the data or ack/nack channel.
		messageDispatcher = new RtpsMessageHandler2(participant, dataChannel, ackNackChannel);

		PipelineFactory serverPf;
		PipelineFactory clientPf;
		// With TCP_SSL on, the server and client factories share one SslContextFactory and differ
		// only in the client or server mode handed to createEngine.
		if (participant.getConfiguration().TCP_SSL.value) {
			SslContextFactory sslConfig = new SslContextFactory(participant.getConfiguration());
			serverPf = new PipelineFactory(true, sslConfig);
			clientPf = new PipelineFactory(false, sslConfig);
		} else {
			serverPf = new PipelineFactory(true);
			clientPf = new PipelineFactory(false);
		}


		// server bootstrap
		serverChannelFactory = new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(),
				Executors.newCachedThreadPool(), 1);
		// The "child." prefix applies these options to each accepted socket rather than to the
		// listening socket itself; buffer sizes and write watermarks come from configuration.
		serverBootstrap = new ServerBootstrap(serverChannelFactory);
		serverBootstrap.setOption("child.tcpNoDelay", true);
		serverBootstrap.setOption("child.keepAlive", true);
		serverBootstrap.setOption("child.receiveBufferSize",
				participant.getConfiguration().SOCKET_BUFFER_SIZE.value);
		serverBootstrap.setOption("child.writeBufferHighWaterMark",
				participant.getConfiguration().SENDER_WRITEBUFFER_HIGHWATERMARK.value);
		serverBootstrap.setOption("child.writeBufferLowWaterMark",
				participant.getConfiguration().SENDER_WRITEBUFFER_LOWWATERMARK.value);
		// Set up the event pipeline factory.
		serverBootstrap.setPipelineFactory(serverPf);

		// client bootstrap
		clientChannelFactory = new NioClientSocketChannelFactory(
				Executors.newCachedThreadPool(),
				Executors.newCachedThreadPool(), 1);
		// Same socket options as the server children, without the prefix, since they apply
		// directly to each connecting socket.
		clientBootstrap =   new ClientBootstrap(clientChannelFactory);
		clientBootstrap.setOption("tcpNoDelay", true);
		clientBootstrap.setOption("keepAlive", true);
		clientBootstrap.setOption("receiveBufferSize",
				participant.getConfiguration().SOCKET_BUFFER_SIZE.value);
		clientBootstrap.setOption("writeBufferHighWaterMark",
				participant.getConfiguration().SENDER_WRITEBUFFER_HIGHWATERMARK.value);
		clientBootstrap.setOption("writeBufferLowWaterMark",
				participant.getConfiguration().SENDER_WRITEBUFFER_LOWWATERMARK.value);
		clientBootstrap.setPipelineFactory(clientPf);
	}



	// locator kind 4 is TCP over IPv4, 8 is TCP over IPv6
	private static Locator socketToLocator(InetSocketAddress isock) {
		// Picks the locator kind from the address family and copies the port and raw address
		// bytes; any other InetAddress subtype is rejected with IllegalArgumentException.
		if (isock.getAddress() instanceof Inet4Address)
			return new Locator(4, isock.getPort(), isock
					.getAddress().getAddress());
		if (isock.getAddress() instanceof Inet6Address)
			return new Locator(8, isock.getPort(), isock
					.getAddress().getAddress());
		throw new IllegalArgumentException("InetSocketAddress' address is" +
				" neither Inet4Address neither Inet6Address");
	}
	
	private static Locator addressToLocator(InetAddress addr, int port) {
		if (addr instanceof Inet4Address)
			return new Locator(4, port, addr.getAddress());
		if (addr instanceof Inet6Address)
			return new Locator(8, port, addr.getAddress());
		throw new IllegalArgumentException("InetAddress is" +
				" neither Inet4Address neither Inet6Address");
	}


	@Override
	public final Locator[] createLocators(int port)
			throws CreationException {

		// Binds on the wildcard address, so the port listens on every interface; a port already in
		// use surfaces as ChannelException and is rethrown as CreationException.
		InetSocketAddress isock = new InetSocketAddress(
				NetworkInterfaceSelector.wildcardAddress, port);
		Channel channel;
		try {
			channel = serverBootstrap.bind(isock);
			// The map key is the wildcard locator, while the single returned locator carries the
			// address chosen by the participant's address selector, with the same port.
			listeningChannels.put(socketToLocator(isock), channel);
			return new Locator[] {
					addressToLocator(participant.getAddressSelector().getLocalAddress(), port)
			};
		} catch (ChannelException c) {
			LOG.error("Unable to open socket {} ! Try to configure another port using {} system property.",
					isock, participant.getConfiguration().SPDP_TCP_PORT.key);
			throw new CreationException("TCP UnicastIncommingChannel", c);
		}
	}
	
	@Override
	public final Locator createChannel(InetAddress addr, int port) throws CreationException {
		
		InetSocketAddress isock = new InetSocketAddress(addr, port);
		Channel channel;
		try {
			// Unlike createLocators, binds to the given address only, and the returned locator is
			// the same object used as the listening-map key.
			channel = serverBootstrap.bind(isock);
			Locator loc = socketToLocator(isock);
			listeningChannels.put(loc, channel);
			return loc;
		} catch (ChannelException c) {
			LOG.error("Unable to open socket {} ! Try to configure another port using {} system property.",
					isock, participant.getConfiguration().SPDP_TCP_PORT.key);
			throw new CreationException("TCP UnicastIncommingChannel", c);
		}
	}
	
	
	@Override
	public final Locator createMulticastChannel(InetAddress mcAddr, int mcPort, List<NetworkInterface> nics) {
		// TCP has no multicast, so this always logs and throws an Error instead of returning a
		// locator.
		LOG.error("INTERNAL ERROR: " + this.getClass().getName() + ".createMulticastIncommingChannel() shoud not be called with TCP!!");
		throw new Error("INTERNAL ERROR: " + this.getClass().getName() + ".createMulticastIncommingChannel() shoud not be called with TCP!!");
	}


	@Override
	public final void sendMessagesWithEntity(List<SubMessage> messages,
			ParticipantData remoteMetaCGuid) {
		// Empty or null message lists are ignored; otherwise the choice is loopback for this
		// participant, the registered participant channel if connected, or the remote's locators.
		if (messages != null && messages.size() > 0) {
			if ((localGuid != null) && localGuid.equals(remoteMetaCGuid.participantGUID)) {
				try {
					// Self-addressed messages run through the dispatcher on the receiver pool
					// instead of crossing a socket.
					receiverExecutor.execute(new LocalMessageTask(messages));
				}
				catch (RejectedExecutionException r) {
					// After stop() the pool rejects tasks; that rejection is expected then and
					// dropped, but before stop it is a real failure and is rethrown.
					if (!closed)
						throw r;
				}
			}
			else if (!writeIfConnected(participantChannels.get(remoteMetaCGuid.participantGUID), messages)){
				// channel does not exist or not connected: send to available locators
				sendToParticipantLocators(messages, remoteMetaCGuid);
			}
		}
	}


	
	private void sendToParticipantLocators(List<SubMessage> messages,
			ParticipantData remoteMetaCGuid) {
		// Without locators there is nothing to connect to; the message can only reach the remote
		// once it has opened a connection to us.
		if ((remoteMetaCGuid.metatrafficUnicastLocatorList == null)
				|| (remoteMetaCGuid.metatrafficUnicastLocatorList.length == 0)) {
			LOG.debug("Remote Participant {} has no locators and did not yet open a connection to me. Cannot send him a message",
					remoteMetaCGuid.participantGUID);
			return;
		}
		Locator remLocator;
		// Prefers a locator on one of our subnets; when none matches, falls back to the first
		// advertised locator.
		remLocator = participant.getAddressSelector().findAddressOnSubnet(remoteMetaCGuid.metatrafficUnicastLocatorList);
		if (remLocator == null) {
			remLocator = remoteMetaCGuid.metatrafficUnicastLocatorList[0]; 
		}
		sendToLocator(messages, remLocator);
	}

	
	
	@Override
	public final void sendMessages(List<SubMessage> messages) {
		if (messages != null && messages.size() > 0) {
			// go on configured locators
			for (Collection<Locator> locs : participant.getConfiguration().SPDP_TCP_LOCATORS.value) {
				Locator[] locators = locs.toArray(new Locator[0]);
				sendToLocators(messages, locators);
			}
			// Then every known remote participant except ourselves gets the messages, over its
			// connected channel when there is one, else via its locators.
			for (ParticipantData remoteMetaCGuid : participant.getRemoteParticipants().values()) {
				if ((localGuid != null) && localGuid.equals(remoteMetaCGuid.participantGUID)) {
					continue; // it is us, we will do it later
				}
				if (!writeIfConnected(participantChannels.get(remoteMetaCGuid.participantGUID), messages)){
					// channel does not exist or not connected: send to available locators
					sendToParticipantLocators(messages, remoteMetaCGuid);
				}
			}
			// Finally the messages are also dispatched locally, unconditionally, so this
			// participant sees its own broadcast once.
			try {
				receiverExecutor.execute(new LocalMessageTask(messages));
			}
			catch (RejectedExecutionException r) {
				if (!closed)
					throw r;
			}
		}
	}

	
	@Override
	public final synchronized void sendToLocator(List<SubMessage> messages, Locator targetLocator) {
		// Synchronized with sendToLocators and closeConnection because outboundConnections is a
		// plain HashMap shared by all callers.
		if (closed)
			return;
		if ((messages != null) && (messages.size() > 0)) {
			if ((targetLocator.getKind() != 4)
					&& (targetLocator.getKind() != 8))
				throw new IllegalArgumentException("targetLocator is not TCP (" + Locator.kindName(targetLocator.getKind()) + ")");
			// check if existing connection exists
			OutboundConnection oc = outboundConnections.get(Locator.describeAll(targetLocator));
			// Connections are keyed by Locator.describeAll text, so repeated sends to the same
			// locator reuse one OutboundConnection, which queues messages until connected.
			if (oc == null) {
				// if not: open a new connection
				oc = new OutboundConnection(new Locator[] {targetLocator});
				outboundConnections.put(Locator.describeAll(targetLocator), oc);
			}
			oc.enqueue(messages);
		}
	}

	

	private synchronized void sendToLocators(List<SubMessage> messages,
			Locator[] destinationLocators) {
		if (closed)
			return;
		if ((messages != null) && (messages.size() > 0)) {
			// Every locator is validated before any connection is created, so one non-TCP locator
			// rejects the whole batch with IllegalArgumentException.
			for (Locator targetLocator : destinationLocators) {
				if ((targetLocator.getKind() != 4)
						&& (targetLocator.getKind() != 8))
					throw new IllegalArgumentException("targetLocator is not TCP (" + Locator.kindName(targetLocator.getKind()) + ")");
			}
			// check if existing connection exists
			OutboundConnection oc = outboundConnections.get(Locator.describeAll(destinationLocators));
			// One connection covers the whole array; it tries the locators one after another
			// through locatorIndex when a connect fails.
			if (oc == null) {
				// if not: open a new connection
				oc = new OutboundConnection(destinationLocators);
				outboundConnections.put(Locator.describeAll(destinationLocators), oc);
			}
			oc.enqueue(messages);
		}
	}


	
	
	@Override
	public final void sendMessagesToEntity(List<SubMessage> messages,
			RemoteEndpoint remoteProxy) {
		if (messages != null && messages.size() > 0) {
			// Matching only the GUID prefix sends to any endpoint of this participant through the
			// local loopback.
			if ((localGuid != null) &&
					Arrays.equals(remoteProxy.remoteGuid.getGuidPrefix(),
							localGuid.getGuidPrefix())) {
				try {
					receiverExecutor.execute(new LocalMessageTask(messages));
				}
				catch (RejectedExecutionException r) {
					if (!closed)
						throw r;
				}
				return;
			}
			// try established connection
			EntityKey remoteGuid = remoteProxy.remoteGuid;
			// writeToGuid checks the endpoint's own registered channel first and then the channel
			// of its participant; true means a write was issued.
			if (writeToGuid(remoteGuid, messages))
				return;

			// failed, just send the message to registered address
			Locator remLocator = remoteProxy.selectLocator(participant.getAddressSelector());
			// selectLocator uses the address selector; null means the endpoint advertised no
			// usable locator.
			if (remLocator == null) {
				LOG.debug("Remote {} {} has no locators and did not yet open a connection to me. Cannot send him a message",
						remoteProxy instanceof ReaderProxy ? "Reader" :
							remoteProxy instanceof FragmentingEntity ? "Writer" : "Entity",
						remoteGuid);
				return;
			}
			sendToLocator(messages, remLocator);
		}
	}

	@Override
	public final void sendMessagesToEntities(List<SubMessage> messages,
			Collection<? extends RemoteEndpoint> endpoints) {
		if (messages != null && messages.size() > 0) {
			Collection<RemoteEndpoint> local = null;
			Collection<RemoteEndpoint> unknown = null;
			Set<Channel> channels = null;
			
			// Splits endpoints into three groups: local ones, those reachable over a connected
			// channel, and unknown ones that need locators.
			for (RemoteEndpoint ep : endpoints) {
				if ((localGuid != null) &&
						Arrays.equals(ep.remoteGuid.getGuidPrefix(),
								localGuid.getGuidPrefix())) {
					if (local == null)
						local = new ArrayList<RemoteEndpoint>();
					local.add(ep);
					continue;
				}
				
				// try established connection
				Channel c = findChannel(ep.remoteGuid);
				// A set is used because several endpoints of one remote participant usually share
				// a channel; each channel is written once. Example: three readers on one
				// connection give one write.
				if (c != null) {
					if (channels == null)
						channels = new HashSet<Channel>();
					channels.add(c);
				} else {
					if (unknown == null)
						unknown = new ArrayList<RemoteEndpoint>();
					unknown.add(ep);
				}
			}
			
			if (channels != null) {
				for (Channel c : channels)
					writeIfConnected(c, messages);
			}

			// The converter decides which locators cover the unreachable endpoints, and each
			// resulting locator gets its own sendToLocator call.
			if (unknown != null) {
				// failed, just send the message to registered address
				for (Locator remLocator : locatorSelector.convert(unknown)) {
					sendToLocator(messages, remLocator);
				}
			}
			
			// Each local endpoint goes through sendMessagesToEntity, which submits one
			// LocalMessageTask per endpoint; two local endpoints dispatch the same messages twice.
			if (local != null) {
				for (RemoteEndpoint ep : local) {
					sendMessagesToEntity(messages, ep);
				}
			}
		}
	}

	
	/**
	 * Get an {@link Channel} instance for the given target {@link Locator}.
	 */
	private Channel existingChannel(Locator targetLocator) {
		// Returns a channel only when a connection exists for that locator, has started connecting
		// and is currently connected; otherwise null.
		OutboundConnection oc = outboundConnections.get(Locator.describeAll(targetLocator));
		if ((oc != null) && (oc.future != null) && oc.future.getChannel().isConnected())
			return oc.future.getChannel();
		return null;
	}
	
	/**
	 * Get an {@link Channel} instance for the given target {@link Locator}s.
	 */
	private Channel existingChannelFor(Locator[] destinationLocators) {
		OutboundConnection oc = outboundConnections.get(Locator.describeAll(destinationLocators));
		if ((oc != null) && (oc.future != null) && oc.future.getChannel().isConnected())
			return oc.future.getChannel();
		return null;
	}
	
	
	@Override
	public final void closeUnicastChannel(Locator loc) {
		Channel channel = listeningChannels.remove(loc);
		if (channel != null) {
			// Waits at most 500 ms for the close so the caller is not blocked indefinitely by a
			// stuck socket.
			ChannelFuture chanFuture = channel.close();
			chanFuture.awaitUninterruptibly(500);
		}
	}

	@Override
	public final synchronized void closeConnection(Locator remoteLocator) {
		// Removing before closing means a later send to this locator creates a fresh
		// OutboundConnection with a new retry counter.
		OutboundConnection oc = outboundConnections.remove(Locator.describeAll(remoteLocator));
		if (oc != null)
			oc.close();
	}

	
	
	@Override
	public final void stop() {
		// stop accepting any more data
		closed = true;
		// closed is set first so concurrent sends stop adding work while connections and listeners
		// are torn down.
		synchronized(outboundConnections) {
			for (OutboundConnection c : outboundConnections.values())
				c.close();
			outboundConnections.clear();
		}
		synchronized(listeningChannels) {
			for (Channel chan : listeningChannels.values()) {
				ChannelFuture chanFuture = chan.close();
				chanFuture.awaitUninterruptibly(500);
			}
			listeningChannels.clear();
		}
		
		// The local data and ack/nack channels are closed after all sockets, so no further
		// incoming messages can be forwarded into them.
		ChannelFuture chanFuture = dataChannel.close();
		chanFuture.awaitUninterruptibly(500);
		chanFuture = ackNackChannel.close();
		chanFuture.awaitUninterruptibly(500);
		

		// Releases the NIO boss and worker pools that were created with each channel factory.
		clientBootstrap.releaseExternalResources();
		clientBootstrap.shutdown();

		serverBootstrap.releaseExternalResources();
		serverBootstrap.shutdown();

		// shutdown receiver threads
		executionHandler.releaseExternalResources();

		try {
			receiverExecutor.shutdown();
			// Gives running dispatch tasks up to one second to finish before shutdownNow
			// interrupts the rest.
			receiverExecutor.awaitTermination(1, TimeUnit.SECONDS);
			receiverExecutor.shutdownNow();
		} catch (InterruptedException e) {
			// ignore
		}

	}

	/**
	 * Builds a fresh pipeline for each accepted or connected socket; only the stateless handlers
	 * are shared between pipelines.
	 */
	final class PipelineFactory implements ChannelPipelineFactory {
		private boolean isServer = false;
		private SslContextFactory sslConfig = null;

		public PipelineFactory(boolean isServer, SslContextFactory sslConfig) {
			super();
			this.isServer = isServer;
			this.sslConfig = sslConfig;
		}

		public PipelineFactory(boolean isServer) {
			super();
			this.isServer = isServer;
		}

		@Override
		public final ChannelPipeline getPipeline() throws Exception {
			ChannelPipeline pipeline = Channels.pipeline();
			addHandlers(pipeline);
			return pipeline;
		}

		private void addHandlers(ChannelPipeline pipeline) {

			// Only server-side sockets get the accept handler, which tracks inbound channels.
			if (isServer) {
				pipeline.addLast(participant.toString()
						+ "_TCPAcceptHandler", acceptHandler);
			}

			pipeline.addLast(participant.toString()
					+ "_TCPConnectHandler", connectHandler);
			pipeline.addLast(participant.toString()
					+ "_TCPConnectionHandler", new RtpsTcpFrameHandler());
			pipeline.addLast(participant.toString()
					+ "_TCPExecutionHandler", executionHandler);
			pipeline.addLast(participant.toString()
					+ "_TCPMessageSlicer", messageDispatcher);
			pipeline.addLast(participant.toString()
					+ "_TCPLoggingHandler", new ChannelLoggingHandler(
					participant.toString() + "_TCPChannel"));
			// addFirst puts the aggregator ahead of all handlers added above, giving the order
			// aggregator, accept (server only), connect, frame decoding, execution pool,
			// dispatcher, logging.
			pipeline.addFirst(participant.toString()
					+ "_TCPMessageAgregator", new RtpsMessageAggregator(
					taskExecutor, participant.getConfiguration()));

			// Added first as well, so when SSL is on the SslHandler sits at the very front and
			// sees raw bytes before the aggregator.
			if (sslConfig != null) {
				pipeline.addFirst(
						participant.toString() + "_SSLHandler",
						new SslHandler(sslConfig.createEngine(isServer)));
			}

		}
	}

	/**
	 * Attached only to server pipelines; keeps inboundChannels in step with accepted connections.
	 */
	final class AcceptChannelHandler extends SimpleChannelUpstreamHandler {

		@Override
		public final void channelConnected(ChannelHandlerContext ctx,
				ChannelStateEvent e) throws Exception {
			
			try {

				Channel c = e.getChannel();
				InboundConnection inbcon = new InboundConnection();
				// The attachment lets ClientChannelHandler.channelDisconnected call reset() on it
				// later, which is a no-op for inbound connections.
				c.setAttachment(inbcon);
				LOG.trace("{} incoming connection from {}", c.getLocalAddress(), c.getRemoteAddress());

				if (participant.getConfiguration().TCP_SSL.value) {

					// The handler is looked up by type because pipeline names include the
					// participant text.
					SslHandler hdlr = ctx.getPipeline().get(SslHandler.class);

					if (hdlr != null) {
						LOG.trace("{} (server socket) starting handshake with {}", c.getLocalAddress(), c.getRemoteAddress());
						final InboundConnection ibc = inbcon;
						final Channel ch = c;
						final SslHandler sslHandler = hdlr;
						hdlr.handshake().addListener(new ChannelFutureListener() {

							@Override
							public void operationComplete(ChannelFuture future)
									throws Exception {
								if (!future.isSuccess()) {
									LOG.warn("SSL handshake between {} (server socket) and {} failed: {}", ch.getLocalAddress(), ch.getRemoteAddress(), future.getCause().toString());
									if (future.getCause().getCause() != null)
										LOG.warn("... First cause: {}", InstanceHistory.InstanceEntry.getRootCause(future.getCause()).getMessage());
									// A failed handshake disconnects the socket; the channel is
									// then never added to inboundChannels.
									ch.disconnect();
								} else {
									LOG.debug("SSL handshake between {} (server socket) and {} succeed", ch.getLocalAddress(), ch.getRemoteAddress());
									// The peer's X509 principal name is converted and stored on
									// the connection state for later use.
									ibc.peerName = InstanceHistory.UnboundedPolicy.commaListToPath(
											sslHandler.getEngine().getSession().getPeerPrincipal().getName());
									
									// only then registers the channel
									inboundChannels.add(ch);
								}
							}
						});
					} else {
						LOG.error("INTERNAL ERROR: Unable to find SSL handler.");
					}

				} else {
					// Without SSL the channel counts as registered as soon as the TCP connection
					// is up.
					inboundChannels.add(c);
				}

				// The connected event is passed on before any handshake finishes, so later
				// handlers still run for SSL sockets.
				ctx.sendUpstream(e);
				

			} catch (Throwable th) {
				LOG.error("INTERNAL ERROR: Exception registering a new connected channel: {}", th);
				th.printStackTrace();
			}

		}

		@Override
		public final void channelDisconnected(ChannelHandlerContext ctx,
				ChannelStateEvent e) throws Exception {
			// Exceptions are logged and swallowed so a failure here does not break the pipeline.
			try {
				// unregister the channel
				inboundChannels.remove(e.getChannel());
				ctx.sendUpstream(e);
			} catch (Throwable th) {
				LOG.error("INTERNAL ERROR: Exception unregistering a disconnected channel: {}", th);
				th.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Per-socket state stored as the Netty channel attachment; reset() is called when the socket
	 * disconnects.
	 */
	public abstract class ConnectionState {
		public String peerName = null;	// X509 name of the peer, set after the SSL handshake
		TcpChannelManager owner;

		public abstract void reset();
	}
	
	final class InboundConnection extends ConnectionState {
		TcpChannelManager owner;

		/**
		 * Inbound sockets keep no reconnect state, so nothing needs clearing on disconnect.
		 */
		@Override
		public void reset() {
		}
		
	}
	
	
	/**
	 * Strategy and state for outgoing TCP channels.
	 * Allows setting up the connection asynchronously.
	 *
	 */
	final class OutboundConnection extends ConnectionState {
		/**
		 * Connect attempts left before backoff; decremented on each failed connect and restored on
		 * success or by resetRetryCounter.
		 */
		int retriesLeft = participant.getConfiguration().CONN_RETRY_NB.value;
		/**
		 * Zero means no backoff window is open yet; otherwise the time in milliseconds when the
		 * retries ran out.
		 */
		long firstFailureTime = 0L;
		/**
		 * Null while idle or after reset; non-null means a connect is in progress or a channel
		 * exists, which blocks connect() from starting another attempt.
		 */
		ChannelFuture future = null;
		ConnectListener connectListener;
		/**
		 * Messages queued while not connected; written in one batch by ConnectListener.run once
		 * the channel is up.
		 */
		List<SubMessage> pendingMessages = new ArrayList<SubMessage>();
		Locator[] locators;
		/**
		 * Index of the locator currently tried; it only moves forward after failures and is not
		 * rewound on success.
		 */
		int locatorIndex = 0;
		
		public OutboundConnection(Locator[] locators) {
			this.locators = locators;
		}
		
		/**
		 * Waits up to 500 ms for the socket to close, then clears future so the state looks idle.
		 */
		public final synchronized void close() {
			if (future != null) {
				Channel chan = future.getChannel();
				if (chan != null) {
					ChannelFuture chanFuture = chan.close();
					chanFuture.awaitUninterruptibly(500);
				}
				future = null;
			}
		}


		/**
		 * Used by resetBackoff and connect() to allow a new round of connect attempts.
		 */
		public final synchronized void resetRetryCounter() {
			retriesLeft = participant.getConfiguration().CONN_RETRY_NB.value;
			firstFailureTime = 0L;
		}

		
		/**
		 * Synchronized with the connect listener so queued messages and connection state change
		 * under one lock.
		 */
		public final synchronized void enqueue(List<SubMessage> messages) {
			if (closed)
				return;
			// A connected channel takes the messages directly; write failures are only logged
			// against the current locator.
			if (future != null) {
				Channel chan = future.getChannel();
				if (chan != null && chan.isConnected()) {
					chan.write(messages).addListener(new ChannelFutureListener() {
						@Override
						public void operationComplete(ChannelFuture future)
								throws Exception {
							if (! future.isSuccess()) {
								LOG.warn("Failed to send a message to {}: {} ", locators[locatorIndex], future.getCause());
							}
						}
					});
					return;
				}
			}
			// Otherwise the messages wait in pendingMessages; connect() does nothing if an attempt
			// is already running, so they go out with that attempt.
			pendingMessages.addAll(messages);
			connect();
		}
		
		/**
		 * Must be called with the OutboundConnection lock held, as enqueue and the listener do,
		 * since it reads and writes shared state.
		 */
		private void connect() {
			if (future == null) {
				// Retries exhausted: the first call opens the backoff window, and later calls
				// compare the elapsed time with CONN_RETRY_PERIOD.
				if (retriesLeft == 0) {
					long failureDuration = 0L;
					if (firstFailureTime != 0L) {
						failureDuration = System.currentTimeMillis() - firstFailureTime;
					} else {
						firstFailureTime = System.currentTimeMillis();
					}
					DurationImpl failDuration = new DurationImpl(failureDuration, TimeUnit.MILLISECONDS);
					// Example with a 30 s period: the first call measures 0 ms and gives up; a
					// call 40 s later measures 40 s, which is not shorter than the period, so the
					// counter resets and connecting resumes.
					if (participant.getConfiguration().CONN_RETRY_PERIOD.value.compareTo(failDuration) > 0) {
						LOG.debug("Maximum of TCP connection retry ({}) is reached to locators {}.",
								participant.getConfiguration().CONN_RETRY_NB.value,
								Locator.describeAll(locators));
						// do not try this connection again
						return;
					}
					resetRetryCounter();
					LOG.debug("TCP connection retry period ({} sec) passed. Allow TCP connection attempts to locators {} again...",
							participant.getConfiguration().CONN_RETRY_PERIOD.value.getDuration(TimeUnit.SECONDS),
							Locator.describeAll(locators));
				}
				final InetSocketAddress isock;
				try {
					// The locator's raw address bytes become an InetAddress; an invalid byte
					// length ends the attempt silently without changing state.
					isock = new InetSocketAddress(InetAddress.getByAddress(locators[locatorIndex].getAddress()),
							(int) locators[locatorIndex].getPort());
				} catch (UnknownHostException ex) {
					return;
				}
				// The local side binds to the wildcard address and port 0, leaving interface and
				// port choice to the operating system.
				final InetSocketAddress osock = new InetSocketAddress(NetworkInterfaceSelector.wildcardAddress, 0);
				LOG.debug("Trying to connect to location {} from {}", isock, osock);
				
				connectListener = new ConnectListener();
				// The listener is registered after the connect call; Netty still invokes it if the
				// future has already completed.
				future = clientBootstrap.connect(isock, osock);
				future.addListener(connectListener);
			}
		}
		
		/**
		 * Called on disconnect or failed connect; discards queued messages, so a new connect
		 * starts with an empty queue.
		 */
		@Override
		public final synchronized void reset() {
			future = null;
			pendingMessages.clear();
			connectListener = null;
		}
		
		/**
		 * Handles the connect result and, once connected, flushes the pending queue on the task
		 * executor.
		 */
		final class ConnectListener implements Runnable, ChannelFutureListener {
			Channel channel = null;
			
			@Override
			public final void run() {
				try {
					// The channel may have dropped between connect and this task; pending messages
					// are then left in place and only a warning is logged.
					if (!channel.isConnected()) {
						LOG.warn("Failed to send pending messages on connection to {} (channel is not connected)", locators[locatorIndex]);
					} else {
						channel.write(pendingMessages).addListener(new ChannelFutureListener() {
							@Override
							public void operationComplete(ChannelFuture future)
									throws Exception {
								if (! future.isSuccess()) {
									LOG.warn("Failed to send pending messages to {} : {} ", locators[locatorIndex], future.getCause());
								}
							}
						});
					}
				} catch (Throwable th) {
					LOG.warn("Failed to send pending messages on connection to {} : {}", locators[locatorIndex], th.toString());
				}
			}
			
			/**
			 * Hands the flush to taskExecutor so pending messages are written off the Netty I/O
			 * thread.
			 */
			protected final void onConnected(Channel c) throws CreationException {
				channel = c;
				taskExecutor.execute(this);
			}

			@Override
			public final void operationComplete(ChannelFuture future) {
				// Locks the owning connection so the result is applied atomically with respect to
				// enqueue and reset.
				synchronized (OutboundConnection.this) {
				try {
					if (!future.isSuccess()) {
						// A failure uses one retry and clears the state, then rethrows the cause
						// so the catch below can move to the next locator.
						retriesLeft--;
						reset();
						throw future.getCause();
					}
					Channel c = future.getChannel();
					c.setAttachment(OutboundConnection.this);
					// A successful TCP connect refills the retry count and closes any backoff
					// window, even before an SSL handshake completes.
					retriesLeft = participant.getConfiguration().CONN_RETRY_NB.value;
					firstFailureTime = 0L;
					if (participant.getConfiguration().TCP_SSL.value) {
						LOG.trace("{} (client socket) starting handshake with {}", c.getLocalAddress(), c.getRemoteAddress());
						final Channel ch = c;
						// With SSL the pending queue is flushed only after the handshake succeeds;
						// a missing handler counts as a connect failure.
						SslHandler hdlr = future.getChannel().getPipeline().get(SslHandler.class);
						if (hdlr == null)
							throw new CreationException("null sslHandler");
						final SslHandler sslHandler = hdlr;
						hdlr.handshake().addListener(new ChannelFutureListener() {
	
							@Override
							public void operationComplete(ChannelFuture future)
									throws Exception {
								try {
									if (!future.isSuccess()) {
										LOG.warn("SSL handshake between {} (client socket) and {} failed: {}", ch.getLocalAddress(), ch.getRemoteAddress(), future.getCause().toString());
										if (future.getCause().getCause() != null)
											LOG.warn("... First cause is : {}", InstanceHistory.InstanceEntry.getRootCause(future.getCause()).getMessage());
										// Disconnecting triggers
										// ClientChannelHandler.channelDisconnected, which resets
										// this connection so the next enqueue reconnects.
										future.getChannel().disconnect();
									} else {
											LOG.debug("SSL handshake between {} (client socket) and {} succeed", ch.getLocalAddress(), ch.getRemoteAddress());
											peerName = InstanceHistory.UnboundedPolicy.commaListToPath(
												sslHandler.getEngine().getSession().getPeerPrincipal().getName());
											// peerName here is the field inherited from
											// ConnectionState; the flush is scheduled only after
											// it is set.
											onConnected(future.getChannel());
									}
								} catch (Throwable th) {
									LOG.debug("Problem during SSL handshake with {} : {}", locators[locatorIndex], th.toString());
								}
							}
						});
					} else {
						onConnected(c);
					}
				} catch (Throwable th) {
					LOG.debug("TCP Connection failed to {} : {}", locators[locatorIndex], th.toString());
					// Only failures before the last locator advance; example with two locators:
					// failing on the first tries the second, and failing on the second stops until
					// the next enqueue.
					if (locatorIndex < (locators.length - 1)) {
						// go to next locator
						locatorIndex++;
						LOG.debug("Now try to connect to next locator: {}", locators[locatorIndex]);
						connect();
					}
				}
				}
			}
		
		}
	}

	/**
	 * Added to both client and server pipelines: it wires each new channel into its aggregator and
	 * resets connection state on disconnect.
	 */
	final class ClientChannelHandler extends SimpleChannelUpstreamHandler {

		@Override
		public final void channelOpen(ChannelHandlerContext ctx,
				ChannelStateEvent e) throws Exception {
			// The aggregator is found by the exact name PipelineFactory gave it, so both places
			// must use the same participant text and suffix.
			RtpsMessageAggregator tcpAggregator = (RtpsMessageAggregator) e.getChannel().getPipeline()
					.get(participant.toString() + "_TCPMessageAgregator");
			if (tcpAggregator != null) {
				tcpAggregator.setChannel(e.getChannel());
			} else {
				LOG.error("INTERNAL ERROR: unable to find SubMessagesQueue for channel {}"
						+ e.getChannel());
			}
			ctx.sendUpstream(e);
		}

		@Override
		public final void channelDisconnected(ChannelHandlerContext ctx,
				ChannelStateEvent e) throws Exception {
			try {
				// The attachment is an InboundConnection or OutboundConnection, or null if the
				// socket dropped before one was attached.
				ConnectionState conn = (ConnectionState)e.getChannel().getAttachment();
				if (conn != null) {
					conn.reset();
				}
				
				ctx.sendUpstream(e);
			} catch (Throwable th) {
				LOG.error("INTERNAL ERROR: Exception unregistering a disconnected channel: {}", th);
				th.printStackTrace();
			}
		}

	}

	/**
	 * Dispatches self-addressed messages through the same dispatcher used for received network
	 * traffic.
	 */
	final class LocalMessageTask implements Runnable {
		List<SubMessage> messages;

		public LocalMessageTask(List<SubMessage> messages) {
			super();
			this.messages = messages;
		}

		@Override
		public final void run() {
			for (SubMessage m : messages) {
				try {
					messageDispatcher.dispatchSubMessage(m);
				} catch (Exception e) {
					LOG.error("INTERNAL ERROR: Exception looping local SubMessage : {}.", e.getMessage());
				}
			}
		}
	}

	/**
	 * Plain HashMap keyed by Locator.describeAll of a locator array; guarded by the manager's
	 * synchronized methods and by locking the map in stop().
	 */
	private Map<String, OutboundConnection> outboundConnections
		= new HashMap<String, OutboundConnection>();
	/*
	 * key is locator
	 */
	private Map<Locator, Channel> listeningChannels
		= new HashMap<Locator, Channel>();
	/**
	 * Accepted channels, added after connect or after a successful SSL handshake and removed on
	 * disconnect.
	 */
	private Collection<Channel> inboundChannels
		= new ArrayList<Channel>();
	/*
	 * registering the GUID <=> channel of participants
	 */
	private Map<EntityKey, Channel> participantChannels
		= new ConcurrentHashMap<EntityKey, Channel>();
	
	/**
	 * Channels registered per full endpoint GUID, checked by findChannel before the
	 * participant-level map.
	 */
	private Map<EntityKey, Channel> remoteChannels
		= new ConcurrentHashMap<EntityKey, Channel>();

	
	
	@Override
	public final void sendBytes(byte[] rawData, Channel channel) {
		// Builds a key from the raw bytes; if no channel is stored for it, the map keeps that key,
		// otherwise the key is released back to ByteBlockPool. The first channel registered for a
		// key wins.
		EntityKey key = ByteBlockPool.acquire(rawData, 449);
		if (participantChannels.get(key) == null)
			participantChannels.put(key, channel);
		else
			ByteBlockPool.release(key);
	}
	
	
	@Override
	public final void registerRemoteChannel(EntityKey guid, Channel c) {
		remoteChannels.put(guid, c);
	}

	/**
	 * Write the message on this channel only if it is connected
	 * @param chan Channel
	 * @param messages Messages to write
	 * @return {@code true} if message is sent; {@code false} if the channel is missing or not connected
	 */
	private static boolean writeIfConnected(Channel chan, List<SubMessage> messages) {
		// The write is asynchronous: true means it was issued on a connected channel, not that it
		// arrived; failures are only logged.
		if ((chan != null) && chan.isConnected()) {
			chan.write(messages).addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future)
						throws Exception {
					if (! future.isSuccess()) {
						LOG.warn("Failed to send a message : {} ", future.getCause());
					}
				}
			});
			return true;
		} else {
			return false;
		}
	}
	

	private boolean writeToGuid(EntityKey guid, List<SubMessage> messages) {
		Channel chan = findChannel(guid);
		return writeIfConnected(chan, messages);
	}

	private Channel findChannel(EntityKey guid) {
		// A channel registered for the exact endpoint GUID is preferred, but only while it is
		// connected.
		Channel channel = remoteChannels.get(guid);
		if (channel != null && channel.isConnected())
			return channel;
		
		// Falls back to the participant-level channel, looked up with a temporary key built from
		// the GUID prefix.
		EntityKey key = ByteBlockPool.acquire(guid.getGuidPrefix(), 449);
		try {
			channel = participantChannels.get(key);
			if (channel != null && channel.isConnected())
				return channel;
		} finally {
			// Released in finally so the temporary key goes back to the pool on every path.
			ByteBlockPool.release(key);
		}
		
		return null;
	}
	
	@Override
	public final Channel removeChannel(EntityKey guid) {
		// The participant entry is removed first; the socket stays open while another entry still
		// maps to the same channel. Example: two GUIDs sharing one channel, removing one keeps it
		// connected.
		Channel channel = participantChannels.remove(guid);
		if (channel != null && ! participantChannels.containsValue(channel))
			channel.disconnect();
		return channel;
	}

	@Override
	public final Channel[] findChannels(byte[] rawGuid) {
		List<Channel> result = new ArrayList<Channel>();
		Iterator<Map.Entry<EntityKey, Channel>> iter = remoteChannels.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<EntityKey, Channel> ent = iter.next();
			// Matches on GUID prefix only, so every endpoint of that participant is collected.
			if (Arrays.equals(ent.getKey().getGuidPrefix(), rawGuid)) {
				result.add(ent.getValue());
				// Matching entries are removed while collecting; the ConcurrentHashMap iterator
				// supports this. No match gives an empty array.
				iter.remove();
			}
		}
		return result.toArray(new Channel[0]);
	}



	@Override
	public final void resetBackoff(Locator[] locators) {
		if (locators == null)
			return;
		// Only an existing connection for exactly this locator set is affected; unknown sets are
		// ignored.
		OutboundConnection oc = outboundConnections.get(Locator.describeAll(locators));
		if (oc != null)
			oc.resetRetryCounter();
	}


}
