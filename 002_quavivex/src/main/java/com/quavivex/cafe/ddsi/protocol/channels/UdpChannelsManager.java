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
 * Defines method to manage communication channels according to the DDSI protocol : Data, AckNack, FRAG, ...
 * 
 * This version use UDP.
 */
public class UdpChannelsManager implements ChannelsManager{
	/**
	 * Fields are set once in the constructor, except the two channel maps, writingChannel and
	 * closed, which change after construction.
	 */
	private static final Logger LOG 				= Loggers.LOGGER_NETWORK;
	
	private MinimumParticipant participant;
	private int discoveryMulticastPort;
	private Channel dataChannel;							// A reference to the sink for Data messages
	private Channel ackNackChannel;							// A reference to the sink for AckNack messages
	private OioDatagramChannelFactory udpOioDatagramChannelFactory;
	private ConnectionlessBootstrap incomingChannelsBootstrap;
	private ConnectionlessBootstrap writingChannelsBootstrap;
    /**
     * Incoming channels are keyed by the locator they were bound for and are guarded by their own
     * monitor; outgoing channels are keyed by target locator and guarded by theirs.
     */
    private Map<Locator,DatagramChannel> incomingChannels 	= new HashMap<>();
    private Map<Locator,Channel> outgoingChannels = new HashMap<>();
    DatagramChannel writingChannel = null;
    private ExecutionHandler msgExecutionHandler;
    private MessageSlicer messageSlicer;
    /**
     * Written only by closeAll while both map locks are held, so a creator holding either lock
     * sees the final value.
     */
    private boolean closed 						= false;
	protected LocatorSelector locatorSelector = new SimpleMulticastLocatorSelector();
	private ScheduledThreadPoolExecutor executor;

	
	/**
	 * Upstream order: the connection handler, then the optional hand-off to the receiver pool,
	 * then slicing into DATA and ACKNACK. Without the execution handler, slicing runs on the
	 * socket's reading thread.
	 */
	private class UdpIncomingChannelPipelineFactory implements ChannelPipelineFactory{
        @Override
        public ChannelPipeline getPipeline() throws Exception {
            ChannelPipeline pipeline = Channels.pipeline();
            pipeline.addLast(participant.toString() + "_UDPConnectionHandler", UdpConnectionHandler.getInstance());
            if(msgExecutionHandler != null)
            	pipeline.addLast(participant.toString() + "_UDPExecutionHandler", msgExecutionHandler);	// Send the message to a different thread
            pipeline.addLast(participant.toString() + "_UDPMessageSlicer", messageSlicer);
            pipeline.addLast(participant.toString() + "_UDPLoggingHandler", new LoggingHandler(participant.toString() + "_UDPIncomingChannel"));
            return pipeline;
        }
    }
	
	/**
	 * The writing socket only needs logging; aggregation happens in each per-locator outgoing
	 * channel before writes reach it.
	 */
	private class UdpWritingChannelPipelineFactory implements ChannelPipelineFactory{
        @Override
        public ChannelPipeline getPipeline() throws Exception {
            ChannelPipeline pipeline = Channels.pipeline();
            pipeline.addLast(participant.toString() + "_UDPLoggingHandler", new LoggingHandler(participant.toString() + "_UDPWritingChannel"));
            return pipeline;
        }
    }
	
	/**
	 * Initializes a new UDP channel manager. The incoming DATA and ACKNACK messages are sent to two distinct
	 * SimpleChannelUpstreamHandlers after multiplexing.
	 * 
	 * @param dataProc The SimpleChannelUpstreamHandler that will receive the DATA messages.
	 * @param ackNackProc The SimpleChannelUpstreamHandler that will receive the ACKNACK messages.
	 * @throws DDSIException
	 */
	public UdpChannelsManager(MinimumParticipant participant,ScheduledThreadPoolExecutor executor,	int discoveryMulticastPort, SimpleChannelUpstreamHandler dataProc, SimpleChannelUpstreamHandler ackNackProc) throws DDSIException{
		this(participant,executor,discoveryMulticastPort,dataProc,ackNackProc,false);
	}
	
	/**
	 * Initializes a new UDP channel manager. The incoming DATA and ACKNACK messages are sent to two distinct
	 * SimpleChannelUpstreamHandlers after multiplexing.
	 * @param participant The participant to which this ChannelManager is linked. 
	 * @param executor Executor used by the outgoing message aggregators.
	 * @param discoveryMulticastPort The port used for SPDP multicast messages.
	 * @param dataProc The SimpleChannelUpstreamHandler that will receive the DATA messages.
	 * @param ackNackProc The SimpleChannelUpstreamHandler that will receive the ACKNACK messages.
	 * @param ignoreLocal True if the messages sent from localhost must be ignored.
	 * @throws DDSIException
	 */
	public UdpChannelsManager(MinimumParticipant participant,ScheduledThreadPoolExecutor executor,	int discoveryMulticastPort, SimpleChannelUpstreamHandler dataProc, SimpleChannelUpstreamHandler ackNackProc, boolean ignoreLocal) throws DDSIException{
		this.participant = participant;
		this.executor = executor;
		this.discoveryMulticastPort = discoveryMulticastPort;
		// Replaces the field's default selector with one that knows the participant's network
		// manager.
		locatorSelector = new SimpleMulticastLocatorSelector(participant.getNetManager());
		
		dataChannel = LocalChannelFactory.getInstance().createChannel(participant+" DataChan",participant.getConfig().DATAPROCESSOR_THREAD_POOL_SIZE.value.intValue());
		dataChannel.getPipeline().addLast("DataProcessor",dataProc); 
		ackNackChannel = LocalChannelFactory.getInstance().createChannel(participant+" AckNackChan",participant.getConfig().ACKNACKPROCESSOR_THREAD_POOL_SIZE.value.intValue());
		ackNackChannel.getPipeline().addLast("AckNackProcessor", ackNackProc);
		
		// A pool size of zero or less means no execution handler, so received messages are
		// processed on the reading thread.
		if(participant.getConfig().UDP_RECEIVER_THREAD_POOL_SIZE.value.intValue() > 0)
			msgExecutionHandler = new ExecutionHandler(Executors.newFixedThreadPool(participant.getConfig().UDP_RECEIVER_THREAD_POOL_SIZE.value.intValue(), new NamedThreadFactory(participant.toString()+" UDPInChan")));
		else
			msgExecutionHandler = null;
		// One factory serves both bootstraps, so releasing it in closeAll stops the threads of
		// every socket.
		udpOioDatagramChannelFactory = new OioDatagramChannelFactory(Executors.newCachedThreadPool());
		writingChannelsBootstrap = new ConnectionlessBootstrap(udpOioDatagramChannelFactory);
		writingChannelsBootstrap.setOption("timeToLive", participant.getConfig().UDP_TTL.value);
		writingChannelsBootstrap.setPipelineFactory(new UdpWritingChannelPipelineFactory());
		
		
		// The writing bootstrap must be configured before this point, because ignoreLocal binds
		// the writing socket here so the slicer can drop datagrams coming from its own source
		// address.
		if(ignoreLocal)
			messageSlicer = new MessageSlicer(participant, dataChannel, ackNackChannel, getWritingChannel().getLocalAddress());
		else
			messageSlicer = new MessageSlicer(participant, dataChannel, ackNackChannel);
		incomingChannelsBootstrap = new ConnectionlessBootstrap(udpOioDatagramChannelFactory);
		// Bootstrap options are shared by every later bind, so each create method sets
		// reuseAddress again before binding.
		incomingChannelsBootstrap.setOption("reuseAddress", false);
		incomingChannelsBootstrap.setOption("receiveBufferSize", participant.getConfig().SOCKET_BUFFER_SIZE.value);
		incomingChannelsBootstrap.setOption("receiveBufferSizePredictor", new FixedReceiveBufferSizePredictor(participant.getConfig().UDP_RECEIVER_BUFFER_SIZE.value.intValue()));
		incomingChannelsBootstrap.setPipelineFactory(new UdpIncomingChannelPipelineFactory());
	}
	
	@Override
	public Locator[] createUnicastIncommingChannel(int port) {
		Locator[] result = null;
		// Reset because the multicast method may have left reuseAddress at true.
		incomingChannelsBootstrap.setOption("reuseAddress", false);
		DatagramChannel channel;
		
		synchronized (incomingChannels) {
			if(!closed){
				// With port 7400 this tries 7400, 7410, up to 7500, eleven ports in all. Port 0
				// lets the system pick a free port.
				channel = tryToBind(NetworkManager.WILDCARD_ADDRESS,port, 10, 10);
				if(channel == null)
					return null;
				result = new Locator[1];
				
				// The map key uses the wildcard address that was bound, while remote peers are
				// given the participant's IPv4 address, which they can route to. Both use the port
				// actually bound, which may differ from the one requested.
				incomingChannels.put(createUDPLocator(NetworkManager.WILDCARD_ADDRESS,channel.getLocalAddress().getPort()), channel);
				result[0] = createUDPLocator(participant.getNetManager().getIPV4Address(),
						channel.getLocalAddress().getPort());
			}
		}
		return result;
	}
	
	
	@Override
	public Locator createUnicastIncommingChannel(InetAddress localAddress,int port) {
		incomingChannelsBootstrap.setOption("reuseAddress", false);
		DatagramChannel channel;
		Locator result = null;
		synchronized (incomingChannels) {
			if(!closed){
				channel = tryToBind(localAddress,port, 10, 10);
				if(channel == null)
					return null;
				// The port comes from the bound socket, since tryToBind may have moved past the
				// requested one.
				result = createUDPLocator(localAddress,channel.getLocalAddress().getPort());
				incomingChannels.put(result, channel);
			}
		}
		return result;
	}
	
	
	@Override
	public Locator createMulticastIncommingChannel(InetAddress multicastAddress, int port, List<NetworkInterface> interfaces) {
		// Address reuse lets other sockets on this host bind the same multicast port.
		incomingChannelsBootstrap.setOption("reuseAddress", true);
		Locator result = null;
		DatagramChannel channel;
		
		synchronized (incomingChannels) {
			if(!closed){
				// The key is the group address and requested port, so a second call for the same
				// group returns the existing locator without binding again.
				result = createUDPLocator(multicastAddress, port);
				channel = incomingChannels.get(result);
				if(channel == null){
					// Bound to the wildcard address, not the group, then joined to the group
					// below.
					channel = tryToBind(NetworkManager.WILDCARD_ADDRESS,port, 10, 10);
					if(channel == null) 
						return null;
					// With no interfaces given, the group is joined on the system's default
					// interface.
					if(interfaces == null || interfaces.size() == 0){
						channel.joinGroup(multicastAddress);
					} else {
						for (NetworkInterface networkInterface : interfaces) {
							channel.joinGroup(new InetSocketAddress(multicastAddress, port), networkInterface);
						}
					}
					// mark that we have joined a multicast group
					if(channel.getPipeline().get(LoggingHandler.class) != null)
						channel.getPipeline().get(LoggingHandler.class).setJoinedGroup(multicastAddress,port);
					else
						LOG.warn("Internal warning : No LoggingHandler found in pipeline");
					incomingChannels.put(result, channel);
				}
			}  
		}
		return result;
	}
	
	/**
	 * Binds an incoming channel on the given local address, trying successive ports on failure.
	 * 
	 * @param localAddress The local address to bind to.
	 * @param basePort The first port to try.
	 * @param portStep The interval between two consecutive testing ports.
	 * @param maxTries The number of further ports to try after the first one fails.
	 * @return The bound channel, or <code>null</code> if no port could be bound.
	 */
	protected DatagramChannel tryToBind(InetAddress localAddress, int basePort, int portStep, int maxTries){
		// The first attempt uses basePort, and each failure moves up by portStep until maxTries
		// extra ports have failed. The warning reports the last port tried.
		boolean succeed = false;
		int nbTries = 0, port = basePort;
		DatagramChannel channel = null;
		
		while(!succeed){
			try {
				LOG.trace("Try to create incoming channel listening on {}:{}",localAddress,port);
				channel = (DatagramChannel)incomingChannelsBootstrap.bind(new InetSocketAddress(localAddress,port));
				LOG.trace("Incoming channel {} created and listening on {}",channel,channel.getLocalAddress());
				succeed = true;
			} catch (ChannelException ce) {
				if(nbTries < maxTries){
					port = port + portStep;
					nbTries = nbTries + 1;
				}else{
					LOG.warn("Unable to open a socket on local address {}. I tried to use ports between {} and {}", localAddress, basePort,port);
					return null;
				}
			}
		}
		return channel;
	}
	
	/**
	 * The locator kind follows the address family, and the raw address is 4 bytes for IPv4 or 16
	 * for IPv6.
	 */
	private Locator createUDPLocator(InetAddress address, int port){
		if(address instanceof Inet4Address)
			return new Locator(Locator.LOCATOR_KIND_UDPv4, port, address.getAddress());
		else if(address instanceof Inet6Address)
			return new Locator(Locator.LOCATOR_KIND_UDPv6, port, address.getAddress());
		else throw new IllegalArgumentException("InetAddress is neither Inet4Address neither Inet6Address");
	}
	
	/**
	 * Send a list of (sub-)messages to a Remote Participant, using its reachable metatraffic unicast locator,
	 * or its first metatraffic unicast locator if none is reachable.
	 * 
	 * @param messages A list of DDSI Submessages. Each one must be appropriate for a SPDP message.
	 * @param data The remote participant who is sent messages.
	 * @param connect Passed on to {@link #sendToLocator(List, Locator, boolean)}.
	 */
	@Override
	public void sendToRemoteParticipant(List<SubMessage> messages,	SPDPdiscoveredParticipantData data,boolean connect) {
		if(messages != null && messages.size() > 0){
			// Requires at least one metatraffic unicast locator in data, because the fallback
			// takes the first entry.
			Locator locator = participant.getNetManager().getReachableLocator(data.metatrafficUnicastLocatorList);
			if(locator == null)
				locator = data.metatrafficUnicastLocatorList[0];
			sendToLocator(messages, locator, connect);
		}
	}
	
	/**
	 * Sends a list of DDSI (sub-)messages to the SPDP multicast address (or the local metatraffic unicast
	 * locator in unicast mode), to each discovered participant that declares only unicast locators, and to
	 * each configured SPDP UDP locator.
	 * 
	 * @param messages Instance of the message that will be sent.
	 * @param connect Not used by the UDP version.
	 */
	@Override
	public void sendToRemoteParticipants(List<SubMessage> messages,	boolean connect) {
		// Each destination has its own try block, so a failure to one locator is logged and the
		// remaining destinations are still sent.
		if(messages != null && messages.size() != 0){
			if(!participant.isUDP_UNICAST()){
				// The SPDP multicast locator is always built as UDPv4 from the configured address
				// bytes.
				Locator locator = new Locator(Locator.LOCATOR_KIND_UDPv4, discoveryMulticastPort, participant.getConfig().SPDP_MULTICAST_IP.bytesValue);
				try{
					Channel channel = getOutgoingChannel(locator);
					channel.write(messages);
				}catch(CreationException ce){
					LOG.warn("Failed to create a channel to locator {} : {}",locator,ce.getMessage());
				} catch (AlreadyClosedExceptionImpl e) {
					LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.",locator);
				}
			}else{
				if(participant.getMetatrafficUnicastLocatorList() != null && participant.getMetatrafficUnicastLocatorList().length > 0){
					Locator locator = participant.getMetatrafficUnicastLocatorList()[0];
					try{
						Channel channel = getOutgoingChannel(locator);
						channel.write(messages);
					}catch(CreationException ce){
						LOG.warn("Failed to create a channel to locator {} : {}",locator,ce.getMessage());
					} catch (AlreadyClosedExceptionImpl e) {
						LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.",locator);
					}
				}
			}
			
			Locator locator;
			for(SPDPdiscoveredParticipantData remote : participant.getRemoteParticipants().values()){
				// Participants that declare any metatraffic multicast locator get no unicast copy
				// here.
				if(remote.metatrafficMulticastLocatorList != null && remote.metatrafficMulticastLocatorList.length != 0){
					// participants with multicast locators are skipped
				}else if(remote.metatrafficUnicastLocatorList != null && remote.metatrafficUnicastLocatorList.length != 0){
					locator = remote.metatrafficUnicastLocatorList[0];
					try{
						Channel channel = getOutgoingChannel(locator);
						channel.write(messages);
					}catch(CreationException ce){
						LOG.warn("Failed to create a channel to locator {} : {}",locator,ce.getMessage());
					} catch (AlreadyClosedExceptionImpl e) {
						LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.",locator);
					}
				}else
					LOG.warn("Remote participant {} declares no locator. Cannot send him SPDP message.",remote.participantGUID);
			}
			// Configured SPDP locators are sent on every call, whatever mode is in use.
			for(Locator l : participant.getConfig().SPDP_UDP_LOCATORS.value){
				try{
					Channel channel = getOutgoingChannel(l);
					channel.write(messages);
				}catch(CreationException ce){
					LOG.warn("Failed to create a channel to locator {} : {}",l,ce.getMessage());
				} catch (AlreadyClosedExceptionImpl e) {
					LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.",l);
				}
			}
		}
	}
	
	/**
	 * In the UDP version, send the message to the provided locator.
	 */
	@Override
	public void sendToLocator(List<SubMessage> messages,Locator targetLocator, boolean connect){
		if(messages != null && messages.size() > 0){
			try{
				Channel channel = getOutgoingChannel(targetLocator);
				channel.write(messages);
			}catch(CreationException ce){
				LOG.warn("Failed to create a channel to locator {} : {}",targetLocator,ce.getMessage());
			} catch (AlreadyClosedExceptionImpl e) {
				LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.",targetLocator);
			}
		}
	}
	
	/**
	 * Send a list of (sub)messages to the reachable unicast locator of a remote entity.
	 * 
	 * @param messages The messages to send.
	 * @param proxy The recipient.
	 * @param connect Not used by the UDP version.
	 */
	@Override
	public void sendToEntity(List<SubMessage> messages, Proxy proxy, boolean connect) {
		if(messages != null && messages.size() > 0){
			Locator locator = proxy.getReachableUnicastLocator(participant.getNetManager());
			if(locator == null){
				LOG.error("Cannot send a message to {} : it has no locator!", proxy.remoteGuid);
			}else
				try{
					Channel channel = getOutgoingChannel(locator);
					channel.write(messages);
				}catch(CreationException ce){
					LOG.warn("Failed to create a channel to locator {} : {}",locator,ce.getMessage());
				} catch (AlreadyClosedExceptionImpl e) {
					LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.",locator);
				}
		}
	}

	@Override
	public void sendToEntities(List<SubMessage> messages, Collection<? extends Proxy> proxies, boolean connect) {
		if(messages != null && messages.size() > 0){
			Collection<Locator> selectedLocators = locatorSelector.selectLocators(proxies);
			for (Locator locator : selectedLocators) {
				try {
					getOutgoingChannel(locator).write(messages);
				} catch (CreationException e) {
					LOG.warn("Failed to create a channel to locator {} : {}",locator,e.getMessage());
				} catch (AlreadyClosedExceptionImpl e) {
					LOG.trace("Failed to create a channel to locator {} : ChannelManager already closed.",locator);
				}
			}
		}
	}
	
	/**
	 * Return (and create if needed) the outgoing channel to the given UDP locator. Messages written to it are
	 * aggregated and then sent through the shared writing channel.
	 * 
	 * @param targetLocator The UDP locator of the recipient.
	 * @return The outgoing channel.
	 * @throws CreationException If the channel cannot be created.
	 */
	public Channel getOutgoingChannel(Locator targetLocator) throws CreationException{
		// Raised before the lock and outside the try, so it is not wrapped in a CreationException.
		if(targetLocator.getKind() != Locator.LOCATOR_KIND_UDPv4 && targetLocator.getKind() != Locator.LOCATOR_KIND_UDPv6)
			throw new IllegalArgumentException("targetLocator is not UDP");
		
		synchronized (outgoingChannels) {
			if(closed)
				throw new AlreadyClosedExceptionImpl("UdpChannelsManager is closed; cannot get outgoing channel");
			
			// One outgoing channel per target locator, created once and then reused.
			Channel channel = outgoingChannels.get(targetLocator);
			if(channel != null)
				return channel;
			
			try {
				// Obtained first, so a failed bind aborts before the local channel is created; the
				// handler below captures this reference.
				Channel writingChannel = getWritingChannel();
				channel = LocalChannelFactory.getInstance().createChannel(participant+" OutChan "+targetLocator.toString(),1);
				// Both handlers use addFirst, so the writing handler ends up at the head. A
				// downstream write passes the aggregator first and then reaches the writing
				// handler, which puts it on the shared socket.
				channel.getPipeline().addFirst(participant+"_UDPMessageAgregator_"+targetLocator,
						new UdpMessageAggregator(channel, new InetSocketAddress(
								InetAddress.getByAddress(targetLocator.getAddress()), (int)targetLocator.getPort()),
									executor,
									participant.getConfig()
						)
				);
				channel.getPipeline().addFirst(participant+"_WrittingHandler",
						new SimpleChannelDownstreamHandler(){
							@Override
							public void writeRequested(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
								// The destination address is the one carried by the event sent on
								// by the aggregator.
								writingChannel.write(e.getMessage(),e.getRemoteAddress());
							}
						}
				);
				outgoingChannels.put(targetLocator, channel);
				LOG.trace("Created channel to locator {} using local address: {}",targetLocator,writingChannel.getLocalAddress());
				return channel;
			} catch (Throwable e) {
				throw new CreationException("Failed to create UDP OutgoingChannel for targetLocator "+targetLocator, e);
			}
		}
	}
	
	/**
	 * Bound lazily to the participant's IPv4 address on port 0, so all outgoing traffic shares one
	 * socket with a system-chosen source port. Callers are the constructor and getOutgoingChannel
	 * under the outgoingChannels lock.
	 */
	private DatagramChannel getWritingChannel() throws DDSIException{
		if(writingChannel == null){
			writingChannel = (DatagramChannel)writingChannelsBootstrap.bind(new InetSocketAddress(participant.getNetManager().getIPV4Address(),0));
		}
		return writingChannel;
	}
	
	@Override
	public void closeIncomingChannel(Locator locator){
		synchronized (incomingChannels) {
			DatagramChannel channel = incomingChannels.remove(locator);
			if(channel != null)
				channel.close();
		}
	}
	
	@Override
	public void closeOutgoingChannel(Locator targetlocator){
		synchronized (outgoingChannels) {
			Channel channel = outgoingChannels.remove(targetlocator);
			if(channel != null)
				channel.close();
		}
	}
	
	/**
	 * UDP is connectionless, so the connection registry methods below do nothing.
	 */
	@Override
	public void registerParticipantConnection(byte[] guidprefix,Channel channel){
	}
	
	@Override
	public void registerEntityConnection(GUID_t remoteEndPointGUID,Channel channel){
	}
	
	@Override
	public Channel[] unregisterEntitiesConnections(byte[] guidprefix){
		return null;
	}
	
	@Override
	public Channel unregisterParticipantConnection(GUID_t remoteParticipantGUID){
		return null;
	}
	
	@Override
	public void closeAll(){
		// Lock order is incomingChannels then outgoingChannels. The other methods hold only one of
		// them, so the order cannot be reversed.
		synchronized (incomingChannels){
			synchronized (outgoingChannels){
				closed = true;
				for(DatagramChannel c : incomingChannels.values()){
					// Waiting for each close keeps sockets from still being open when the
					// factory's threads are released below.
					c.close().awaitUninterruptibly(); 
				}
				incomingChannels.clear();
				for(Channel c : outgoingChannels.values()){
					c.close().awaitUninterruptibly(); 
				}
				outgoingChannels.clear();
				if(writingChannel != null){
					writingChannel.close();
				}
			}
		}
		LocalChannelFactory.getInstance().closeChannel(this.dataChannel);
		LocalChannelFactory.getInstance().closeChannel(this.ackNackChannel);
		// Done after every channel is closed, since it stops the threads that serve the sockets.
		this.udpOioDatagramChannelFactory.releaseExternalResources();
		if(msgExecutionHandler != null){
			Executor executor = msgExecutionHandler.getExecutor();
			if(executor != null && executor instanceof ExecutorService){
				((ExecutorService)executor).shutdownNow();
			}
			msgExecutionHandler.releaseExternalResources();
		}
	}

	@Override
	public void resetTransportProperties(Locator[] locators) {
	}

}
