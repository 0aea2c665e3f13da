/*
 * Routes lists of RTPS submessages for one participant to its TCP or UDP transport, or loops them
 * back locally. The constructor builds two local channels, one for data and one for ack/nack, that
 * the SubMessageRouter feeds. It chooses shared or separate receiver thread pools and creates only
 * the transports the configuration enables. Each send method first checks whether the target is
 * this participant; if so, it hands the messages to a single-thread executor that routes them
 * through the same router, and otherwise it picks a transport from locator kinds. close() marks
 * the manager closed, so local dispatches that the shut-down executor later rejects are dropped
 * quietly.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.discovery.LocatorProvider;
import com.quavivex.cafe.ddsi.entities.RemoteEndpointInfo;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.entities.Participant2;
import com.quavivex.cafe.ddsi.messages.RtpsHeader;
import com.quavivex.cafe.ddsi.protocol.handlers.SubMessageRouter;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.NamedThreadFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.DatagramChannel;
import org.jboss.netty.channel.socket.SocketChannel;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.slf4j.Logger;

public final class ChannelManager implements ChannelManagerInterface {
  private static final Logger LOG = Loggers.netLogger;
  /**
   * Null when TCP is disabled; every use in this class is guarded by tcpEnabled, and the same
   * holds for udpTransport with udpEnabled.
   */
  ChannelSink tcpTransport;
  ChannelSink udpTransport;
  Channel dataChannel;
  Channel ackNackChannel;
  LocatorProvider spdpDiscovery;
  LocatorProvider sedpDiscovery;
  SubMessageRouter protocolHandler;
  ExecutorService localExecutor;
  GUID_t localGuid = null;

  /**
   * Set by close(); while it is false, a rejected local dispatch is rethrown to the caller.
   */
  private boolean closed = false;

  boolean tcpEnabled;
  boolean udpEnabled;

  public ChannelManager(Participant2 p, ScheduledThreadPoolExecutor executor, GUID_t localGuid, int id, SimpleChannelUpstreamHandler payloadHandler, SimpleChannelUpstreamHandler ackNackHandler) throws DDSIException {
    this.localGuid = localGuid;
    this.tcpEnabled = p.getConfiguration().TCP_NETWORK_TRANSPORT.value;
    this.udpEnabled = p.getConfiguration().UDP_NETWORK_TRANSPORT.value;
    dataChannel = ChannelFactory.getInstance().createChannel(p + " DataChan", p.getConfiguration().DATAPROCESSOR_THREAD_POOL_SIZE.value);
    dataChannel.getPipeline().addLast("DataProcessor", payloadHandler);
    ackNackChannel = ChannelFactory.getInstance().createChannel(p + " AckNackChan", p.getConfiguration().ACKNACKPROCESSOR_THREAD_POOL_SIZE.value);
    ackNackChannel.getPipeline().addLast("AckNackProcessor", ackNackHandler);
    protocolHandler = new SubMessageRouter(p, dataChannel, ackNackChannel);

    ExecutionHandler udpInputChannelExecutionHandler;
    ExecutionHandler tcpInputChannelExecutionHandler;
    // When separate pools are not configured, one ExecutionHandler, sized by
    // RECEIVER_THREAD_POOL_SIZE, is shared by both transports.
    if (!p.getConfiguration().RECEIVER_PROTOCOLS_SEPARATE_THRERADPOOLS.value) {
      udpInputChannelExecutionHandler = tcpInputChannelExecutionHandler = new ExecutionHandler(Executors.newFixedThreadPool(p.getConfiguration().RECEIVER_THREAD_POOL_SIZE.value, new NamedThreadFactory(p.toString() + " InChan")));
    } else {
      tcpInputChannelExecutionHandler = new ExecutionHandler(Executors.newFixedThreadPool(p.getConfiguration().TCP_RECEIVER_THREAD_POOL_SIZE.value, new NamedThreadFactory(p.toString() + " TCPInChan")));
      udpInputChannelExecutionHandler = new ExecutionHandler(Executors.newFixedThreadPool(p.getConfiguration().UDP_RECEIVER_THREAD_POOL_SIZE.value, new NamedThreadFactory(p.toString() + " UDPInChan")));
    }
    if (tcpEnabled) {
      tcpTransport = new TcpChannelManager(p, executor, tcpInputChannelExecutionHandler, localGuid, protocolHandler);
    }
    if (udpEnabled) {
      udpTransport = new UdpChannelManager(p, executor, udpInputChannelExecutionHandler, id, protocolHandler, null, null, true);
    }
    // A single thread routes looped-back message lists one at a time, in the order they were
    // queued.
    this.localExecutor = Executors.newFixedThreadPool(1,new NamedThreadFactory(p.toString() + " LocalLoop"));
  }

  @Override
  public final void addLocator(Locator l) {
    // Kind 1 goes to UDP when UDP is on; any other kind, or kind 1 with UDP off, goes to TCP if
    // TCP is on, and is otherwise ignored. For example, kind 1 with UDP off and TCP on is added to
    // TCP.
    if (l.getKind() == 1 && udpEnabled) {
      udpTransport.addLocator(l);
    } else if (tcpEnabled) {
      tcpTransport.addLocator(l);
    }
  }

  @Override
  public final void removeLocator(Locator l) {
    if (l.getKind() == 1 && udpEnabled) {
      udpTransport.removeLocator(l);
    } else if (tcpEnabled) {
      tcpTransport.removeLocator(l);
    }
  }

  @Override
  public final void send(List<RtpsHeader> data, DiscoveredParticipantData receiver) {
    // A null or empty list returns before receiver is read.
    if (data == null || data.size() <= 0) return;
    int prefKind;
    // This path compares the whole GUID, while the destination-based sends below compare only the
    // GUID prefix.
    if (localGuid!= null && localGuid.equals(receiver.participantGUID)) {
      try {
        localExecutor.execute(new LocalDispatchTask(data));
      } catch (RejectedExecutionException e) {
        // After close() the executor rejects new tasks, so the rejection is swallowed; before
        // close it is rethrown.
        if (!closed) {
          throw e;
        }
      }
      return;
    }

    // Kinds 1 and 2 go over UDP; every other result, including the TCP fallback of 4, takes the
    // default branch.
    prefKind = chooseLocatorKind(receiver);
    switch (prefKind) {
    default:
      // every kind other than UDP goes over TCP
      if (tcpEnabled) {
        tcpTransport.sendPayload(data, receiver);
      } else {
        LOG.warn("Unable to send message to particpant {} : TCP is disabled.", receiver.participantGUID);
      }
      break;
    case 1:
    case 2:
      if (udpEnabled) {
        udpTransport.sendPayload(data, receiver);
      } else {
        LOG.warn("Unable to send message to particpant {} : UDP is disabled.", receiver.participantGUID);
      }
      break;
    }
  }

  @Override
  public final void sendToLocator(List<RtpsHeader> infoReplies, Locator loc) {
    // Only kind 4 goes to TCP and only kind 1 to UDP; any other kind, or a disabled transport,
    // drops the messages without a log.
    if (loc.getKind() == 4 && tcpEnabled) {
      tcpTransport.sendMessagesToLocator(infoReplies, loc);
    } else if (loc.getKind() == 1 && udpEnabled) {
      udpTransport.sendMessagesToLocator(infoReplies, loc);
    }
  }

  @Override
  public final void sendToDestination(List<RtpsHeader> infoReplies, RemoteEndpointInfo destination) {
    // An empty list sends nothing, not even a local dispatch.
    if (infoReplies.size() > 0) {
      if (localGuid != null && Arrays.equals(destination.remoteGuid.getGuidPrefix(), localGuid.getGuidPrefix())) {
        try {
          localExecutor.execute(new LocalDispatchTask(infoReplies));
        } catch (RejectedExecutionException e) {
          if (!closed) {
            throw e;
          }
        }
        return;
      }

      // Kinds 4, 8 and -1 use TCP and kinds 1 and 2 use UDP; any other kind is logged and dropped.
      switch (destination.preferredKind()) {
      case 4:
      case 8:
      case -1:
        if (tcpEnabled) {
          tcpTransport.sendMessagesToDestination(infoReplies, destination);
        } else {
          LOG.warn("Unable to send message to entity {} : TCP is disabled.", destination.remoteGuid);
        }
        break;
      case 1:
      case 2:
        if (udpEnabled) {
          udpTransport.sendMessagesToDestination(infoReplies, destination);
        } else {
          LOG.warn("Unable to send message to entity {} : UDP is disabled.", destination.remoteGuid);
        }
        break;
      default:
        LOG.warn("Unable to send message to entity {} : It has no locators of supported kind.", destination.remoteGuid);
        break;
      }
    }
  }

  @Override
  public final void sendToDestinations(List<RtpsHeader> infoReplies, Collection<? extends RemoteEndpointInfo> destinations) {
    // The whole collection goes to each enabled transport, each inside its own try, so an
    // exception from UDP is logged and TCP is still attempted.
    if (udpEnabled) {
      try {
        udpTransport.sendMessagesToDestinations(infoReplies, destinations);
      } catch (Exception e) {
        LOG.warn("Exception sending messages :", e);
      }
    }
    if (tcpEnabled) {
      try {
        tcpTransport.sendMessagesToDestinations(infoReplies, destinations);
      } catch (Exception e) {
        LOG.warn("Exception sending messages :", e);
      }
    }
    // One LocalDispatchTask is queued for each destination that shares the local GUID prefix, so
    // two such destinations route the same list twice.
    for (RemoteEndpointInfo ei : destinations) {
      if (localGuid != null && Arrays.equals(ei.remoteGuid.getGuidPrefix(), localGuid.getGuidPrefix())) {
        try {
          localExecutor.execute(new LocalDispatchTask(infoReplies));
        } catch (RejectedExecutionException e) {
          if (!closed) {
            throw e;
          }
        }
      }
    }
  }

  @Override
  public final void close() {
    // Set before the executor is shut down, so sends racing with close do not throw when their
    // task is rejected.
    closed = true;
    if (udpEnabled) {
      udpTransport.close2();
    }
    if (tcpEnabled) {
      tcpTransport.close2();
    }
    ChannelFactory.getInstance().closeChannel(dataChannel);
    ChannelFactory.getInstance().closeChannel(ackNackChannel);
    // Waits up to one second for queued local tasks, then interrupts any still running; if the
    // wait itself is interrupted, shutdownNow is skipped.
    try {
      localExecutor.shutdown();
      localExecutor.awaitTermination(1, TimeUnit.SECONDS);
      localExecutor.shutdownNow();
    } catch (InterruptedException e) {
    }
  }

  @Override
  public final void sendRaw(byte[] data, Channel channel) {
    // The channel type picks the transport; a channel of neither type, or one whose transport is
    // disabled, is ignored.
    if (udpEnabled && channel instanceof DatagramChannel) {
      udpTransport.sendRaw(data, channel);
    }
    if (tcpEnabled && channel instanceof SocketChannel) {
      tcpTransport.sendRaw(data, channel);
    }
  }

  @Override
  public final void associateChannel(GUID_t sguid, Channel channel) {
    if (udpEnabled && channel instanceof DatagramChannel) {
      udpTransport.associateChannel(sguid, channel);
    }
    if (tcpEnabled && channel instanceof SocketChannel) {
      tcpTransport.associateChannel(sguid, channel);
    }
  }

  @Override
  public final void bindLocators(Locator [] locs) {
    if (udpEnabled) {
      udpTransport.bindLocators(locs);
    }
    if (tcpEnabled) {
      tcpTransport.bindLocators(locs);
    }
  }

  /**
   * Channel lookups exist only for TCP; with TCP disabled the result is null.
   */
  @Override
  public final Channel channelFor(GUID_t remote) {
    if (tcpEnabled) {
      return tcpTransport.channelFor(remote);
    }
    return null;
  }
  @Override
  public final Channel[] channelsFor(byte[] prefix) {
    if (tcpEnabled) {
      return tcpTransport.channelsFor(prefix);
    }
    return null;
  }

  /**
   * Holds a message list to route locally on the single-thread executor.
   */
  final class LocalDispatchTask implements Runnable {
    List<RtpsHeader> messages;
    public LocalDispatchTask(List<RtpsHeader> messages) {
      this.messages = messages;
    }
    @Override
    public final void run() {
      for (RtpsHeader submessage : this.messages) {
        // Each message is routed inside its own try, so an exception from one is logged and the
        // remaining messages are still routed.
        try {
          protocolHandler.routeSubMessage(submessage);
        } catch (Exception e) {
          LOG.error("INTERNAL ERROR: Exception looping local SubMessage : {}.", e.getMessage());
        }
      }
    }
  }

  /**
   * Primary means TCP and secondary means UDP; asking for a disabled one throws DDSIException
   * rather than returning null.
   */
  @Override
  public final ChannelSink getPrimaryChannel() throws DDSIException {
    if (tcpEnabled) {
      return tcpTransport;
    }
    throw new DDSIException("TCP is not enabled");
  }

  @Override
  public final ChannelSink getSecondaryChannel() throws DDSIException {
    if (udpEnabled) {
      return udpTransport;
    }
    throw new DDSIException("UDP is not enabled");
  }


  // Picks the locator kind used to reach a participant; TCPv4 when it advertises no locators.
  private final static int chooseLocatorKind(DiscoveredParticipantData receiver) {
    int l;
    // Unicast locators win: the first one with kind 1, 2, 4 or 8 is used, so kinds [16, 2, 4] give
    // 2; if none match, the first locator's kind is returned. The multicast list is read only when
    // the unicast list is null or empty, and there only kinds 1 and 2 are matched.
    if (receiver.metatrafficUnicastLocatorList != null && receiver.metatrafficUnicastLocatorList.length>0) {
      for (Locator l1 : receiver.metatrafficUnicastLocatorList) {
        l = l1.getKind();
        if (l == 1 || l == 2) {
          return l;
        } else if (l == 4 || l == 8) {
          return l;
        }
      }
      return receiver.metatrafficUnicastLocatorList[0].getKind();
    } else if (receiver.metatrafficMulticastLocatorList != null && receiver.metatrafficMulticastLocatorList.length>0) {
      for (Locator l2 : receiver.metatrafficMulticastLocatorList) {
        l = l2.getKind();
        if (l == 1 || l == 2) {
          return l;
        }
      }
      return receiver.metatrafficMulticastLocatorList[0].getKind();
    }
    return 4;
  }
}
