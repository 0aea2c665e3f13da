/*
 * Moves RTPS submessages over UDP with Netty. Incoming sockets are bound through one receive
 * bootstrap whose pipeline runs the filter handler, an optional shared execution handler, and a
 * slicer that feeds the local data and ack/nack channels opened in the constructor. Outgoing
 * traffic uses one local channel per target locator; each has a message aggregator and a handler
 * that writes to a single shared UDP send socket. The two channel maps are each guarded by their
 * own monitor and by a closed flag; once close2 sets the flag, binds return null and sends only
 * log. The Guid, raw-bytes and unbind callbacks do nothing here.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.ddsi.entities.RemoteEntity;
import com.quavivex.cafe.ddsi.entities.LocatorResolver;
import com.quavivex.cafe.ddsi.entities.LocatorProvider;
import com.quavivex.cafe.ddsi.entities.Context;
import com.quavivex.cafe.ddsi.entities.data.ParticipantData2;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.protocol.handlers.ChannelLogger;
import com.quavivex.cafe.ddsi.protocol.handlers.MessageAggregator;
import com.quavivex.cafe.ddsi.protocol.handlers.RtpsFilterHandler;
import com.quavivex.cafe.ddsi.protocol.handlers.RtpsReceiveHandler;
import com.quavivex.cafe.ddsi.utils.NamedThreadFactory;
import com.quavivex.cafe.ddsi.utils.NetworkInterfaceSelector;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;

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

public final class UdpChannelManager implements ChannelManager {
	private final static Logger LOG = LoggerHolder.LOGGER;
	/**
	 * The handler order is filter, optional execution handler, slicer, then logger. The same
	 * executionHandler and messageSlicer instances are shared by every socket bound through this
	 * factory.
	 */
	final class UdpIncomingPipelineFactory implements ChannelPipelineFactory {

		@Override
		public final ChannelPipeline getPipeline() throws Exception {
			// Create a default pipeline implementation.
			ChannelPipeline pipeline = Channels.pipeline();

			// Add the connection handler first,
			pipeline.addLast(participant.toString() +"_UDPConnectionHandler", RtpsFilterHandler.getInstance());
			//execution handler
			if(executionHandler!=null)
				pipeline.addLast(participant.toString() +"_UDPExecutionHandler", executionHandler);
			//message slicer 
			pipeline.addLast(participant.toString() +"_UDPMessageSlicer", messageSlicer);
			//logger
			pipeline.addLast(participant.toString() +"_UDPLoggingHandler", new ChannelLogger(participant.toString() +"_UDPIncomingChannel"));

			return pipeline;
		}
	}
	/**
	 * Only logs; the actual sends go through the shared socket that ensureOutgoingSocket binds
	 * with this pipeline.
	 */
	final class UdpWritingPipelineFactory implements ChannelPipelineFactory {

		private UdpWritingPipelineFactory() {
		}

		@Override
		public final ChannelPipeline getPipeline() throws Exception {
			// Create a default pipeline implementation.
			ChannelPipeline pipeline = Channels.pipeline();

			pipeline.addLast(participant.toString() +"_UDPLoggingHandler",new ChannelLogger(participant.toString() +"_UDPWritingChannel"));
			return pipeline;
		}
	}
	/**
	 * The constructor replaces this default with a resolver built from the participant's clock.
	 */
	protected LocatorProvider locatorResolver = new LocatorResolver();
	private Context participant;
	private ScheduledThreadPoolExecutor scheduler;
	private int discoveryPort;
	private Channel dataChannel;
	private Channel ackNackChannel;
	private OioDatagramChannelFactory channelFactory;
	private ConnectionlessBootstrap receiveBootstrap;
	private ConnectionlessBootstrap sendBootstrap;
	/**
	 * Keyed by the locator recorded at bind time; joinMulticastGroup looks here to avoid binding
	 * the same group twice.
	 */
	private Map<Locator, DatagramChannel> incomingChannels = new HashMap<Locator, DatagramChannel>();
	/**
	 * One local channel per target locator, created lazily by outgoingChannelFor and guarded by
	 * this map's monitor.
	 */
	private Map<Locator, Channel> outgoingChannels = new HashMap<Locator, Channel>();
	DatagramChannel sendChannel = null;
	private ExecutionHandler executionHandler;
	private RtpsReceiveHandler messageSlicer;
	/**
	 * Written only in close2 while both map monitors are held; every bind and send path checks it
	 * under one of those monitors.
	 */
	private boolean closed = false;

	/**
	 * The local data and ack/nack channels must exist before the RtpsReceiveHandler is built from
	 * them. All receive options and the pipeline factory are set before any bind. Both bootstraps
	 * share one OIO datagram factory.
	 */
	public UdpChannelManager(Context participant,
			ScheduledThreadPoolExecutor scheduler, int discoveryPort,SimpleChannelUpstreamHandler dataProcessor, SimpleChannelUpstreamHandler ackNackProcessor) throws DDSIException {
		this.participant = participant;
		this.scheduler = scheduler;
		this.discoveryPort = discoveryPort;
		this.locatorResolver = new LocatorResolver(participant.getClock());

		// LOCAL
		dataChannel = LocalChannelFactory.getInstance().openChannel(participant+ " DataChan", participant.getConfiguration().DATAPROCESSOR_THREAD_POOL_SIZE.value);
		// Added after openChannel, so the processor sits behind any execution handler that
		// openChannel appended.
		dataChannel.getPipeline().addLast("DataProcessor", dataProcessor);
		ackNackChannel = LocalChannelFactory.getInstance().openChannel(participant+ " AckNackChan", participant.getConfiguration().ACKNACKPROCESSOR_THREAD_POOL_SIZE.value);
		ackNackChannel.getPipeline().addLast("AckNackProcessor", ackNackProcessor);


		/*
		 * Create UDP executor
		 */
		if(participant.getConfiguration().UDP_RECEIVER_THREAD_POOL_SIZE.value>0){
			executionHandler = new ExecutionHandler(Executors.newFixedThreadPool(participant.getConfiguration().UDP_RECEIVER_THREAD_POOL_SIZE.value, new NamedThreadFactory(participant.toString() + " UDPInChan")));
		} else {
			executionHandler = null;
		}

		channelFactory = new OioDatagramChannelFactory(Executors.newCachedThreadPool());
		
		sendBootstrap = new ConnectionlessBootstrap(channelFactory);
		sendBootstrap.setPipelineFactory(new UdpWritingPipelineFactory());
		
		messageSlicer = new RtpsReceiveHandler(participant, dataChannel, ackNackChannel);
		receiveBootstrap = new ConnectionlessBootstrap(channelFactory);
		// Each bind method sets this option again, because joinMulticastGroup switches it to true
		// on the shared bootstrap.
		receiveBootstrap.setOption("reuseAddress", false);
		receiveBootstrap.setOption ("receiveBufferSize", participant.getConfiguration().SOCKET_BUFFER_SIZE.value); 
		// With a fixed predictor, every read allocates a buffer of the configured UDP receiver
		// size.
		receiveBootstrap.setOption("receiveBufferSizePredictor", new FixedReceiveBufferSizePredictor(participant.getConfiguration().UDP_RECEIVER_BUFFER_SIZE.value));
		receiveBootstrap.setPipelineFactory(new UdpIncomingPipelineFactory());
	}


	@Override
	public final Locator[] bindUnicast(int port) {
		receiveBootstrap.setOption("reuseAddress", false);
		synchronized (incomingChannels) {
			if (!closed) {

				DatagramChannel unicastIncomingChannel = bindIncomingChannel(NetworkInterfaceSelector.anyAddress, port);
				if (unicastIncomingChannel!=null) {
					incomingChannels.put(locatorOf(NetworkInterfaceSelector.anyAddress, unicastIncomingChannel.getLocalAddress().getPort()), unicastIncomingChannel);
					Locator locator[] = new Locator[1];
					locator[0] = locatorOf(participant.getClock().getLocalIpv4Address(), unicastIncomingChannel.getLocalAddress().getPort());
					return locator;
				}
				else return null;
			}
			else return null;
		}
	}

	@Override
	public final Locator createIncomingChannel(InetAddress address, int port) {
		receiveBootstrap.setOption("reuseAddress", false);
		synchronized (incomingChannels) {
			if (!closed) {

				DatagramChannel unicastIncomingChannel = bindIncomingChannel(address, port);
				if (unicastIncomingChannel!=null) {
					Locator l = locatorOf(address, unicastIncomingChannel.getLocalAddress().getPort());
					incomingChannels.put(l, unicastIncomingChannel);
					return l;
				}
				else return null;
			}
			else return null;
		}
	}

	@Override
	public final Locator joinMulticastGroup(InetAddress address, int port, List<NetworkInterface> interfaces) {
		receiveBootstrap.setOption("reuseAddress", true);
		synchronized (incomingChannels) {
			if (!closed) {

				Locator l = locatorOf(address, port);

				DatagramChannel multicastIncomingChannel = incomingChannels.get(l);
				if (multicastIncomingChannel == null) {

					multicastIncomingChannel = bindIncomingChannel(NetworkInterfaceSelector.anyAddress, port); 
					if (multicastIncomingChannel==null)
						return null;


					// Each listed interface gets its own join call.
					if (interfaces==null || interfaces.size()==0) {
						// No interface specified: join the group without choosing one
						multicastIncomingChannel.joinGroup(address);
					}
					else {
						// If instead a list of interfaces is specified, use that one to join the group
						for (NetworkInterface nif : interfaces) {
							multicastIncomingChannel.joinGroup(new InetSocketAddress(address, port), nif);
						}
					}
					// Assumes the incoming pipeline contains a ChannelLogger, which
					// UdpIncomingPipelineFactory always adds.
					multicastIncomingChannel.getPipeline().get(ChannelLogger.class).updateMulticastLabel(address, port);
					incomingChannels.put(l, multicastIncomingChannel);

				}
				return l;
			}
			else return null;
		}
	}
	/**
	 * Returns null once the port passes 65535 without a bind succeeding.
	 */
	private DatagramChannel bindIncomingChannel(InetAddress address, int port) {
		// The port steps by 10 after each failed bind. Example: 7400 fails, 7410 fails, 7420
		// binds. Starting at 65530, one failure moves to 65540, which ends the loop with null.
		DatagramChannel result=null;
		// retry on the next ports until one can be bound
		while (result==null && port<=65535) {
			try {
				LOG.trace("Try to create incoming channel listening on {}:{}",address,port);
				result = (DatagramChannel) receiveBootstrap.bind(new InetSocketAddress(address, port));
				LOG.trace("Incoming channel {} created and listening on {}",result,result.getLocalAddress());
			} catch (ChannelException e) {
				// Only ChannelException triggers a retry; any other exception reaches the caller.
				port+=10;
			}
		}
		return result;
	}
	private static Locator locatorOf(InetAddress address, int port) {
		// locator kind 1 is UDPv4, kind 2 is UDPv6
		if (address instanceof Inet4Address) {
			// address.getAddress() yields 4 raw bytes here and 16 in the IPv6 branch.
			return new Locator(1,port, address.getAddress());
		}
		else if (address instanceof Inet6Address) {
			return new Locator(2,port, address.getAddress());
		}
		else {
			throw new IllegalArgumentException("InetAddress is neither Inet4Address neither Inet6Address");
		}
	}
	@Override
	public final void sendToParticipant(List<SubMessage> submessages, ParticipantData2 targetParticipant) {
		// A null or empty list sends nothing.
		if (submessages!= null && submessages.size()>0) {
			Locator l = participant.getClock().selectLocator(targetParticipant.metatrafficUnicastLocatorList);
			// Falls back to the first metatraffic unicast locator when selection yields null. An
			// empty locator array would throw here.
			if (l==null) l =targetParticipant.metatrafficUnicastLocatorList[0];
			sendToLocator(submessages, l);
		}
	}

	@Override
	public final void sendToMulticast(List<SubMessage> submessages) {
		if (submessages!= null && submessages.size()>0) {

			// Always a kind-1 locator at the configured SPDP multicast address and the discovery
			// port.
			Locator spdpLocator = new Locator(1, discoveryPort, participant.getConfiguration().SPDP_MULTICAST_IP.value);
			try {
				outgoingChannelFor(spdpLocator).write(submessages);
			} catch (CreationException e) {
				LOG.warn("Failed to create a channel to locator {} : {}", spdpLocator,e.getMessage());
			} catch (AlreadyClosedExceptionImpl e) {
				LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", spdpLocator);
			}
		}
	}

	@Override
	public final void sendToLocator(List<SubMessage> submessages, Locator targetLocator) {
		if (submessages!= null && submessages.size()>0) {
			try {
				// Creation failures and a closed manager are only logged. The
				// IllegalArgumentException for a non-UDP locator kind is not caught and reaches
				// the caller.
				outgoingChannelFor(targetLocator).write(submessages);
			} catch (CreationException e) {
				LOG.warn("Failed to create a channel to locator {} : {}", targetLocator,e.getMessage());
			} catch (AlreadyClosedExceptionImpl e) {
				LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", targetLocator);
			}
		}
	}
	@Override
	public final void sendToRemoteEntity(List<SubMessage> submessage, RemoteEntity targetEntity) {
		if (submessage!= null && submessage.size()>0) {

			// The entity picks one of its locators using the clock; if it returns null, nothing is
			// sent and an error is logged.
			Locator l = targetEntity.selectLocator(participant.getClock());
			if (l!=null) {

				try {
					outgoingChannelFor(l).write(submessage);
				} catch (CreationException e) {
					LOG.warn("Failed to create a channel to locator {} : {}", l,e.getMessage());
				} catch (AlreadyClosedExceptionImpl e) {
					LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", l);
				}
			}
			else {
				LOG.error("Cannot send a message to {} : it has no locator!",targetEntity.remoteGuid);
			}
		}
	}

	@Override
	public final void sendToEndpoints(List<SubMessage> submessages, Collection<? extends RemoteEntity> targetEndpoints) {
		if (submessages!= null && submessages.size()>0) {

			// The message is written once to each resolved locator. A failure on one locator is
			// logged and the loop continues with the rest.
			Collection<Locator> targetLocators = locatorResolver.resolveLocators(targetEndpoints);
			for (Locator l : targetLocators) {
				try {
					outgoingChannelFor(l).write(submessages);
				} catch (CreationException e) {
					LOG.warn("Failed to create a channel to locator {} : {}", l,e.getMessage());
				} catch (AlreadyClosedExceptionImpl e) {
					LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.", l);
				}
			}
		}
	}

	private Channel outgoingChannelFor(Locator targetLocator) throws CreationException {

		// Kinds other than 1 or 2 are rejected before the lock is taken.
		if (targetLocator.getKind()!=1 && targetLocator.getKind()!=2) {
			throw new IllegalArgumentException("targetLocator is not UDP");
		}

		synchronized (outgoingChannels) {
			if (!closed) {
				Channel result = outgoingChannels.get(targetLocator);

				if (result == null) {
					try {
						// all outgoing channels send through the same local socket
						DatagramChannel sender = ensureOutgoingSocket();
						// Pool size 1 puts a one-thread execution handler at the end of this local
						// channel's pipeline.
						result = LocalChannelFactory.getInstance().openChannel(participant+" OutChan "+targetLocator.toString(),1);

						//message agregator
						MessageAggregator aggregator = new MessageAggregator(result, new InetSocketAddress(InetAddress.getByAddress(targetLocator.getAddress()), (int)targetLocator.getPort()), scheduler, participant.getConfiguration());
						result.getPipeline().addFirst(participant+"_UDPMessageAgregator_"+targetLocator,aggregator);

						final Channel finalSender = sender;
						// Both handlers are added with addFirst, so the writing handler sits ahead
						// of the aggregator. A downstream write therefore reaches the aggregator
						// first and then this handler.
						result.getPipeline().addFirst(participant+"_WrittingHandler",new SimpleChannelDownstreamHandler() {
							@Override
							public final void writeRequested(
									ChannelHandlerContext ctx,
									MessageEvent e)
											throws Exception {
								// Forwards to the shared send socket with the event's remote
								// address; the event is not passed further down the local channel.
								finalSender.write(e.getMessage(),e.getRemoteAddress());	
							}
						});
						outgoingChannels.put(targetLocator, result);


						LOG.trace("Created channel to locator {} using local address: {}",targetLocator,sender.getLocalAddress());
					} catch (Throwable e) {
						// Any failure, including a bad address length in getByAddress, is wrapped;
						// the locator is not stored, so a later call tries again.
						throw new CreationException("Failed to create UDP OutgoingChannel for targetLocator "+targetLocator,e);
					}
				}
				return result;
			}
			else {
				// The send methods catch this and log it at trace level.
				throw new AlreadyClosedExceptionImpl("UdpChannelsManager is closed; cannot get outgoing channel");
			}
		}
	}
	private DatagramChannel ensureOutgoingSocket() throws DDSIException {
		if (sendChannel==null) {
			// Binds once to the clock's local IPv4 address on port 0, so the system chooses the
			// source port.
			sendChannel = (DatagramChannel) sendBootstrap.bind(new InetSocketAddress(participant.getClock().getLocalIpv4Address(), 0));
		}
		return sendChannel;
	}

	@Override
	public final void closeIncomingChannel(Locator incomingChannelLocator) {
		synchronized (incomingChannels) {
			// An unknown locator is ignored; this close does not wait for completion.
			DatagramChannel c = incomingChannels.remove(incomingChannelLocator);
			if (c!=null) c.close();
		}
	}

	@Override
	public final void closeOutgoingChannel(Locator outgoingChannelLocator) {
		synchronized (outgoingChannels) {
			// Closes only the per-locator local channel; the shared send socket stays open.
			Channel c = outgoingChannels.remove(outgoingChannelLocator);
			if (c!=null) c.close();
		}
	}

	@Override
	public final void close2() {
		synchronized (incomingChannels) {
			synchronized (outgoingChannels) {
				closed = true;
				for (DatagramChannel c : incomingChannels.values()) {
					c.close().awaitUninterruptibly();
				};
				incomingChannels.clear();
				for (Channel c : outgoingChannels.values()) {
					c.close().awaitUninterruptibly();
				}; 
				outgoingChannels.clear();
				if (sendChannel!=null) sendChannel.close();
			}
		}
		
		LocalChannelFactory.getInstance().closeChannel(dataChannel);
		LocalChannelFactory.getInstance().closeChannel(ackNackChannel);
		
		channelFactory.releaseExternalResources();
		if(executionHandler!=null){
			Executor es =executionHandler.getExecutor(); 
			// shutdownNow interrupts pool tasks still running before the handler's resources are
			// released.
			if(es!=null && es instanceof ExecutorService)
				((ExecutorService)es).shutdownNow();
			executionHandler.releaseExternalResources();
		}

	}
	@Override
	public final void onBytesReceived(byte[] data, Channel senderChannel) {
	}
	@Override
	public final void onGuidChannel(Guid guid, Channel senderChannel) {
	}
	@Override
	public final void unbindLocators(Locator[] incomingLocator) {
	}
	@Override
	public final Channel channelFor(Guid guid) {
		// Always null in this implementation, as is channelsFor.
		return null;
	}
	@Override
	public final Channel[] channelsFor(byte[] locator) {
		return null;
	}
}
