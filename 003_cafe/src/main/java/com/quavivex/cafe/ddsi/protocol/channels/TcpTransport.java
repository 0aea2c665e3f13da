/*
 * Carries RTPS submessages over TCP: one Netty server bootstrap accepts inbound connections, and
 * one client bootstrap opens outbound ones through TcpConnector objects. Each TcpConnector covers
 * one set of locators, queues submessages until a connection exists, tries its locators in order
 * and limits attempts with a retry count plus a cooldown period. Received bytes go through a
 * per-channel pipeline (optional SSL, aggregator, accept and connect handlers, frame decoder,
 * execution handler, RtpsReceiveHandler), which dispatches into two local channels for data and
 * ack-nack processing. Outbound sends first try a channel already known for the destination Guid
 * (registered explicitly or learned from received bytes), then fall back to connecting by locator.
 * Messages addressed to the local Guid are looped back on the receiver pool without touching the
 * network, and close2 sets the closed flag that the send paths check before tearing everything
 * down.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.core.DurationImpl;
import com.quavivex.cafe.ddsi.entities.Context;
import com.quavivex.cafe.ddsi.entities.LocatorProvider;
import com.quavivex.cafe.ddsi.entities.LocatorResolver;
import com.quavivex.cafe.ddsi.entities.RemoteEndpoint;
import com.quavivex.cafe.ddsi.entities.RemoteEntity;
import com.quavivex.cafe.ddsi.entities.WriterEntity;
import com.quavivex.cafe.ddsi.entities.data.ParticipantData2;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.mem.ByteStructPool;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.protocol.handlers.ChannelLogger;
import com.quavivex.cafe.ddsi.protocol.handlers.MessageAggregator2;
import com.quavivex.cafe.ddsi.protocol.handlers.RtpsFrameDecoder;
import com.quavivex.cafe.ddsi.protocol.handlers.RtpsReceiveHandler;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;
import com.quavivex.cafe.ddsi.utils.NamedThreadFactory;
import com.quavivex.cafe.ddsi.utils.NetworkInterfaceSelector;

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

/**
 * State shared by the inner connector, handler and pipeline-factory classes, which read these
 * fields when events fire rather than when they are constructed.
 */
public final class TcpTransport implements ChannelManager
{
   private static final Logger LOG = LoggerHolder.LOGGER;

   private Context context;
   private ScheduledThreadPoolExecutor scheduler;
   private Guid localGuid;
   /**
    * Local channels opened in the constructor; messageSlicer dispatches decoded submessages into
    * them, and each has its own thread pool size from the configuration.
    */
   private Channel dataChannel, ackNackChannel;
   private ServerBootstrap serverBootstrap;
   private NioServerSocketChannelFactory serverChannelFactory;
   private ClientBootstrap clientBootstrap = null;
   private NioClientSocketChannelFactory clientChannelFactory = null;
   private TcpConnectHandler connectHandler;
   private TcpAcceptHandler acceptHandler;
   private ExecutionHandler executionHandler;
   /**
    * Runs the pipeline stages that follow the ExecutionHandler, as well as loopback tasks. After
    * close2 shuts it down, execute throws RejectedExecutionException, which the send methods
    * swallow only when closed is set.
    */
   private ExecutorService receiverExecutor;
   private RtpsReceiveHandler messageSlicer;
   /**
    * Set only by close2; send, sendToLocator and sendToLocators return early once it is true, so
    * messages are dropped without any error.
    */
   private boolean closed = false;
   /**
    * Turns endpoints that have no open channel into target locators in sendToEndpoints.
    */
   private LocatorProvider locatorSelector = new LocatorResolver();

   Object lock;
   
   /**
    * A Connector connects to one or many locators. For unicast, this list contains only one locator.
    */
   final class TcpConnector
   {
      /**
       * Runs when a connect attempt finishes, while holding the connector's monitor, so it cannot
       * interleave with send, close or reset on the same connector.
       */
      final class ConnectListener implements ChannelFutureListener
      {
         @Override
         public final void operationComplete(ChannelFuture future) throws Exception
         {
            synchronized (TcpConnector.this)
            {
            try
            {
               // A failed attempt uses up one retry and clears the future, so that connect() may
               // start a new attempt; the rethrow sends control to the catch block, which moves on
               // to the next locator.
               if (!future.isSuccess())
               {
                  retryCount--;
                  reset();
                  throw future.getCause();
               }

               // The attachment lets TcpConnectHandler.channelDisconnected find this connector
               // later and reset it.
               Channel ch = future.getChannel();
               ch.setAttachment(TcpConnector.this); // attach this to channel to
                                                    // retrieve it later at disconnection time
               retryCount = context.getConfiguration().CONN_RETRY_NB.value.intValue();
               firstRetryTime = 0;

               // If SSL is used, we wait for the handshake confirmation
               if (context.getConfiguration().TCP_SSL.value)
               {
                  LOG.trace("{} (client socket) starting handshake with {}", ch.getLocalAddress(),
                        ch.getRemoteAddress());
                  // The client pipeline contains an SslHandler whenever TCP_SSL is set, so a
                  // missing one is thrown as a failure and handled by the catch block.
                  SslHandler sslHandler = ch.getPipeline().get(SslHandler.class);
                  if (sslHandler == null) throw new CreationException("null sslHandler");

                  final Channel sslCh = ch;
                  final ChannelFuture handShakeFuture = sslHandler.handshake();
                  // A handshake still running after SSL_HANDSHAKE_TIMEOUT is handled as a failure:
                  // the channel is closed.
                  scheduler.schedule(new Runnable()
                  {
                     @Override
                     public final void run()
                     {
                        if (!handShakeFuture.isDone()) sslCh.close();
                     }
                  }, context.getConfiguration().SSL_HANDSHAKE_TIMEOUT.value
                        .getDuration(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
                  handShakeFuture.addListener(new ChannelFutureListener()
                  {
                     @Override
                     public final void operationComplete(ChannelFuture hs) throws Exception
                     {
                        // This listener runs later on an I/O thread, so it takes the connector
                        // monitor again before it touches locatorIndex or pendingMessages.
                        synchronized (TcpConnector.this)
                        {
                           if (!hs.isSuccess())
                           {
                              LOG.warn("SSL handshake between {} (client socket) and {} failed: {}", sslCh
                                    .getLocalAddress(), sslCh.getRemoteAddress(), hs.getCause());
                              // The disconnection reaches TcpConnectHandler, which resets this
                              // connector through the channel attachment; the next locator is
                              // tried only while one remains after locatorIndex.
                              sslCh.disconnect();
                              if (locatorIndex < (locators.length - 1))
                              {
                                 locatorIndex++;
                                 LOG.debug("Now try to connect to next locator: {}", locators[locatorIndex]);
                                 TcpConnector.this.connect();
                              }
                              return;
                           }
                           LOG.debug("SSL handshake between {} (client socket) and {} succeed", sslCh
                                 .getLocalAddress(), sslCh.getRemoteAddress());
                           // Queued messages are written only after the handshake succeeds, never
                           // on the unencrypted channel before it.
                           sslCh.write(pendingMessages).addListener(new ChannelFutureListener()
                           {
                              @Override
                              public final void operationComplete(ChannelFuture wf) throws Exception
                              {
                                 if (!wf.isSuccess())
                                    LOG.warn("Failed to send messages to {}: {} ",
                                          locators[locatorIndex], wf.getCause());
                              }
                           });
                        }
                     }
                  });
                  // The SSL branch returns here because the write happens from the handshake
                  // listener, not from the plain path below.
                  return;
               }

               // Plain path: the queued messages are written in one batch. A channel that reports
               // not connected is handled as a failed attempt.
               if (ch.isConnected())
               {
                  ChannelFuture writeFuture = ch.write(pendingMessages);
                  writeFuture.addListener(new ChannelFutureListener()
                  {
                     @Override
                     public final void operationComplete(ChannelFuture future) throws Exception
                     {
                        if (!future.isSuccess())
                           LOG.warn("Failed to send messages to {}: {} ",
                                 locators[locatorIndex], future.getCause());
                     }
                  });
               }
               else
                  throw new CreationException(
                        "TCP OutgoingChannel for targetLocator " + locators[locatorIndex] + " (channel is not connected)");
            }
            catch (Throwable t)
            {
               // Shared failure path for a failed connect, a missing SslHandler or a channel that
               // is not connected. Locators are tried strictly in array order, and the connector
               // stops after the last one.
               LOG.debug("TCP Connection failed to {} : {}", locators[locatorIndex], t.toString());
               // We failed to connect to that locator. Here we can try another one.
               if (locatorIndex < (locators.length - 1))
               {
                  locatorIndex++;
                  LOG.debug("Now try to connect to next locator: {}", locators[locatorIndex]);
                  TcpConnector.this.connect();
               }
               else
               {
                  return;
               }
            }
            }

         }
      }

      /**
       * Attempts left before the cooldown applies; decremented once per failed connect and
       * restored on success or by resetRetry.
       */
      int retryCount = context.getConfiguration().CONN_RETRY_NB.value.intValue();
      /**
       * Time at which an exhausted retry budget was first seen; 0 means the cooldown has not
       * started.
       */
      long firstRetryTime = 0;
      /**
       * Non-null while an attempt is pending or a channel is held; connect() starts a new attempt
       * only when it is null, so a connector has at most one connection at a time.
       */
      ChannelFuture future = null;
      ConnectListener connectListener;
      /**
       * Messages queued while no connection exists; they are written in one batch on connection
       * and cleared by reset.
       */
      List<SubMessage> pendingMessages = new ArrayList<SubMessage>();
      
      Locator[] locators;
      /**
       * Index into locators of the current target; the shown code only ever increments it and
       * never moves it back to 0.
       */
      int locatorIndex = 0;

      public TcpConnector(Locator[] locators)
      {
         this.locators = locators;
      }

      /**
       * Waits at most 500 ms for the channel to close. Clearing the future means a later send on
       * this connector would start a new connection.
       */
      public final synchronized void close()
      {
         if (future != null)
         {
            Channel ch = future.getChannel();
            if (ch != null)
            {
               ch.close().awaitUninterruptibly(500);
            }
            this.future = null;
         }
      }

      /**
       * Called through resetConnectorRetry so that attempts can resume before the cooldown period
       * has passed.
       */
      public final synchronized void resetRetry()
      {
         retryCount = context.getConfiguration().CONN_RETRY_NB.value.intValue();
         firstRetryTime = 0;
      }

      /**
       * Writes straight to the channel when it is connected. Otherwise the messages join the queue
       * and a connection is requested; if an attempt is already pending, connect() does nothing
       * and the queue is flushed by ConnectListener.
       */
      public final synchronized void send(List<SubMessage> messages)
      {
         if (closed) return;

         if (future != null && future.getChannel() != null && future.getChannel().isConnected())
         {
            ChannelFuture writeFuture = future.getChannel().write(messages);
            writeFuture.addListener(new ChannelFutureListener()
            {
               @Override
               public final void operationComplete(ChannelFuture future) throws Exception
               {
                  if (!future.isSuccess())
                  {
                     LOG.warn("Failed to send a message to {}: {} ", locators[locatorIndex], future.getCause());
                  }
               }
            });
         }
         else
         {
            pendingMessages.addAll(messages);
            connect();
         }
      }

      /**
       * Callers always hold the connector monitor: send is synchronized and ConnectListener calls
       * this inside synchronized(TcpConnector.this).
       */
      private void connect()
      {
         if (future == null)
         {
            // Cooldown example: with CONN_RETRY_NB 3, three failed connects bring retryCount to 0.
            // The next call records firstRetryTime, computes an elapsed time of 0 and returns, and
            // so does every later call while CONN_RETRY_PERIOD still exceeds the elapsed time.
            // Once it no longer does, resetRetry restores 3 and the attempt goes ahead.
            if (retryCount == 0)
            {
               long elapsedMillis = 0;
               if (firstRetryTime != 0)
                  elapsedMillis = System.currentTimeMillis() - firstRetryTime;
               else
                  firstRetryTime = System.currentTimeMillis();
               DurationImpl elapsed = new DurationImpl(elapsedMillis,TimeUnit.MILLISECONDS);
               if (context.getConfiguration().CONN_RETRY_PERIOD.value.compareTo(elapsed)>0)
               {
                  LOG.debug("Maximum of TCP connection retry ({}) is reached to locators {}.", context.getConfiguration().CONN_RETRY_NB.value, Locator.toStringArray(locators));
                  return;
               }
               else
               {
                  resetRetry();
                  LOG.debug("TCP connection retry period ({} sec) passed. Allow TCP connection attempts to locators {} again...", context.getConfiguration().CONN_RETRY_PERIOD.value.getDuration(TimeUnit.SECONDS), Locator.toStringArray(locators));
               }
            }

            InetSocketAddress remoteAddr;
            try
            {
                // InetAddress.getByAddress throws UnknownHostException only for an address of
                // illegal length; in that case no attempt is made and the messages stay queued.
                remoteAddr = new InetSocketAddress(InetAddress.getByAddress(locators[locatorIndex].getAddress()), (int) locators[locatorIndex].getPort());
            }
            catch (UnknownHostException e)
            {
               return;
            }
            
            // Port 0 lets the system choose an ephemeral local port.
            InetSocketAddress laddr = new InetSocketAddress(NetworkInterfaceSelector.anyAddress, 0);
            LOG.debug("Trying to connect to location {} from {}",remoteAddr,laddr);
            connectListener = new ConnectListener();
            // If the connect has already completed, Netty runs the listener at once on this
            // thread, which already holds the reentrant monitor.
            future = clientBootstrap.connect(remoteAddr,laddr);
            future.addListener(connectListener);
         }
      }

      /**
       * Clearing pendingMessages drops any queued messages after a failed connect or a
       * disconnection, and a null future allows the next send to reconnect.
       */
      public final synchronized void reset()
      {
         this.future = null;
         this.pendingMessages.clear();
         this.connectListener = null;
      }
   }

   /**
    * A Runnable task that loops on local SubMessages. Avoids network traffic for local sendings.
    * 
    */
   final class LocalSubMessageTask implements Runnable
   {
      /**
       * Stored by reference and read later on a receiver thread.
       */
      List<SubMessage> messages;

      public LocalSubMessageTask(List<SubMessage> messages)
      {
         this.messages = messages;
      }

      @Override
      public final void run()
      {
         // Each message goes through the same dispatch as network input; an exception is logged,
         // and the remaining messages are still dispatched.
         for (SubMessage msg : messages)
         {
            try
            {
               messageSlicer.dispatchSubMessage(msg);
            }
            catch (Exception e)
            {
               LOG.error("INTERNAL ERROR: Exception looping local SubMessage : {}.", e.getMessage());
            }
         }
      }
   }

   /**
    * Installed in both server and client pipelines, with one instance shared by every channel.
    */
   final class TcpConnectHandler extends SimpleChannelUpstreamHandler
   {
      @Override
      public final void channelOpen(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception
      {
         // The lookup name must match the one TcpPipelineFactory gives the aggregator, otherwise
         // only an error is logged and the aggregator never receives its channel.
         MessageAggregator2 mq =
               (MessageAggregator2) e.getChannel().getPipeline().get(context.toString() + "_TCPMessageAgregator");
         if (mq != null) mq.setChannel(e.getChannel());
         else
            LOG.error(new StringBuilder("INTERNAL ERROR: unable to find SubMessagesQueue for channel {}").append(e.getChannel()).toString());
         ctx.sendUpstream(e);
      }

      @Override
      public final void channelDisconnected(final ChannelHandlerContext ctx, final ChannelStateEvent e)
            throws Exception
      {
         try
         {
            // Only ConnectListener sets an attachment, so only outgoing channels reset a
            // connector; accepted channels have no attachment and skip this.
            Object attachment = e.getChannel().getAttachment();
            if (attachment != null)
            {
               TcpConnector tcpc = (TcpConnector) attachment;
               tcpc.reset();
            }
            ctx.sendUpstream(e);
         }
         catch (Throwable t)
         {
            LOG.error("INTERNAL ERROR: Exception unregistering a disconnected channel: {}", t);
            t.printStackTrace();
            return;
         }
      }
   }

   /**
    * Installed only in server pipelines, where it keeps connectedChannels up to date for accepted
    * sockets.
    */
   final class TcpAcceptHandler extends SimpleChannelUpstreamHandler
   {
      @Override
      public final void channelConnected(final ChannelHandlerContext ctx, final ChannelStateEvent e)
            throws Exception
      {
         try
         {
            final Channel channel = e.getChannel();
            LOG.trace("{} incoming connection from {}", channel.getLocalAddress(), channel.getRemoteAddress());
            if (context.getConfiguration().TCP_SSL.value)
            {
               SslHandler sslHandler = ctx.getPipeline().get(SslHandler.class);

               if (sslHandler != null)
               {
                  LOG.trace("{} (server socket) starting handshake with {}", channel.getLocalAddress(),
                        channel.getRemoteAddress());
                  // With SSL, an accepted channel joins connectedChannels only after its handshake
                  // succeeds; on failure it is disconnected instead.
                  ChannelFuture handShakeFuture = sslHandler.handshake();
                  handShakeFuture.addListener(new ChannelFutureListener()
                  {

                     @Override
                     public void operationComplete(ChannelFuture future) throws Exception
                     {
                        if (!future.isSuccess())
                        {
                           LOG.warn("SSL handshake between {} (server socket) and {} failed: {}", channel
                                 .getLocalAddress(), channel.getRemoteAddress(), future.getCause());
                           channel.disconnect();
                        }
                        else
                        {
                           LOG.debug("SSL handshake between {} (server socket) and {} succeed", channel
                                 .getLocalAddress(), channel.getRemoteAddress());
                           connectedChannels.add(channel);
                        }
                     }
                  });
               }
               else
                  LOG.error("INTERNAL ERROR: Unable to find SSL handler.");
            }
            else
            {
               connectedChannels.add(channel);
            }
            // The connect event is forwarded upstream at once, even while a handshake is still
            // pending.
            ctx.sendUpstream(e);
         }
         catch (Throwable t)
         {
            LOG.error("INTERNAL ERROR: Exception registering a new connected channel: {}", t);
            t.printStackTrace();
            return;
         }
      }

      @Override
      public final void channelDisconnected(final ChannelHandlerContext ctx, final ChannelStateEvent e)
            throws Exception
      {
         try
         {
            connectedChannels.remove(e.getChannel());
            ctx.sendUpstream(e);
         }
         catch (Throwable t)
         {
            LOG.error("INTERNAL ERROR: Exception unregistering a disconnected channel: {}", t);
            t.printStackTrace();
            return;
         }
      }
   }

   
   /**
    * withAcceptor selects the server variant, which adds TcpAcceptHandler; a null tlsSource means
    * no SslHandler is added.
    */
   final class TcpPipelineFactory implements ChannelPipelineFactory
   {
      private boolean withAcceptor=false;
      private SslEngineFactory tlsSource=null;
      
      public TcpPipelineFactory(boolean withAcceptor,SslEngineFactory tls)
      {
         super();
         this.withAcceptor = withAcceptor;
         this.tlsSource = tls;
      }
      public TcpPipelineFactory(boolean withAcceptor)
      {
         this(withAcceptor,null);
      }

      /**
       * Called by Netty for each new channel. The accept, connect, execution and messageSlicer
       * handler instances are shared by every channel, while the decoder, logger, aggregator and
       * SslHandler are created fresh for each one.
       */
      @Override
      public final ChannelPipeline getPipeline() throws Exception
      {
         ChannelPipeline p = Channels.pipeline();
         addHandlers(p);
         return p;
      }
      private void addHandlers(ChannelPipeline p)
      {

         if (withAcceptor)
            p.addLast(context.toString()+"_TCPAcceptHandler",acceptHandler);
         p.addLast(context.toString()+"_TCPConnectHandler", connectHandler);
         p.addLast(context.toString()+"_TCPConnectionHandler", new RtpsFrameDecoder());
         p.addLast(context.toString()+"_TCPExecutionHandler", executionHandler);
         p.addLast(context.toString()+"_TCPMessageSlicer", messageSlicer);
         p.addLast(context.toString()+"_TCPLoggingHandler", new ChannelLogger(
               context.toString() + "_TCPChannel"));
         // MessageAggregator is put at the front of the pipeline.
         p.addFirst(context.toString()+"_TCPMessageAgregator", new MessageAggregator2(scheduler,
               context.getConfiguration()));
         
         // Add the ssl handler in front of everything else
         if (tlsSource!=null)
         {
            // A new SSLEngine for each channel, created with the withAcceptor flag so that server
            // and client pipelines request different engines.
            p.addFirst(context.toString()+"_SSLHandler",new SslHandler(tlsSource.createEngine(withAcceptor)));
         }
      }
   }

   /**
    * Sets up the local dispatch channels, the receiver pool and both bootstraps, but nothing is
    * bound or connected here; binding happens in bindUnicast or createIncomingChannel, and
    * connections are opened lazily on the first send.
    */
   public TcpTransport(final Context c, ScheduledThreadPoolExecutor scheduler, Guid localGuid, SimpleChannelUpstreamHandler dataHandler,
         SimpleChannelUpstreamHandler ackNackHandler) throws DDSIException
   {
      context = c;
      this.scheduler = scheduler;
      this.localGuid = localGuid;

      this.dataChannel = LocalChannelFactory.getInstance().openChannel(context+" DataChan",context.getConfiguration().DATAPROCESSOR_THREAD_POOL_SIZE.value);
      this.dataChannel.getPipeline().addLast("DataProcessor", dataHandler);
      this.ackNackChannel = LocalChannelFactory.getInstance().openChannel(context+" AckNackChan",context.getConfiguration().ACKNACKPROCESSOR_THREAD_POOL_SIZE.value);
      this.ackNackChannel.getPipeline().addLast("AckNackProcessor", ackNackHandler);

      acceptHandler = new TcpAcceptHandler();
      connectHandler = new TcpConnectHandler();
      receiverExecutor =
            Executors.newFixedThreadPool(context.getConfiguration().TCP_RECEIVER_THREAD_POOL_SIZE.value,
                  new NamedThreadFactory(context.toString()+" TCPInChan"));
      executionHandler = new ExecutionHandler(receiverExecutor);

      // messageSlicer needs dataChannel and ackNackChannel, so it is built after both exist.
      messageSlicer = new RtpsReceiveHandler(c, dataChannel, ackNackChannel);
      
      TcpPipelineFactory pipelineFactoryServer = null;
      TcpPipelineFactory pipelineFactoryClient = null;
      // Server and client factories share one SslEngineFactory, but each channel still gets its
      // own engine.
      if (context.getConfiguration().TCP_SSL.value)
      {
         SslEngineFactory tlsSource = new SslEngineFactory(context.getConfiguration());
         pipelineFactoryServer = new TcpPipelineFactory(true,tlsSource);
         pipelineFactoryClient = new TcpPipelineFactory(false,tlsSource);
      }
      else
      {
         pipelineFactoryServer = new TcpPipelineFactory(true);
         pipelineFactoryClient = new TcpPipelineFactory(false);
      }

      
      // Cached pools for the boss and worker threads, with one NIO worker.
      serverChannelFactory =
            new NioServerSocketChannelFactory(Executors.newCachedThreadPool(),
                  Executors.newCachedThreadPool(), 1);
      serverBootstrap = new ServerBootstrap(serverChannelFactory);
      // Options with the child. prefix apply to accepted sockets, not to the listening socket
      // itself.
      serverBootstrap.setOption("child.tcpNoDelay", true);
      serverBootstrap.setOption("child.keepAlive", true);
      serverBootstrap.setOption("child.receiveBufferSize", context.getConfiguration().SOCKET_BUFFER_SIZE.value);
      serverBootstrap.setOption("child.writeBufferHighWaterMark",context.getConfiguration().SENDER_WRITEBUFFER_HIGHWATERMARK.value);
      serverBootstrap.setOption("child.writeBufferLowWaterMark",context.getConfiguration().SENDER_WRITEBUFFER_LOWWATERMARK.value);
      serverBootstrap.setPipelineFactory(pipelineFactoryServer);

      clientChannelFactory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(),
                  Executors.newCachedThreadPool(), 1);
      clientBootstrap = new ClientBootstrap(clientChannelFactory);
      // Client options carry no prefix because they apply directly to the outgoing socket.
      clientBootstrap.setOption("tcpNoDelay", true);
      clientBootstrap.setOption("keepAlive", true);
      clientBootstrap.setOption("receiveBufferSize", context.getConfiguration().SOCKET_BUFFER_SIZE.value);     
      clientBootstrap.setOption("writeBufferHighWaterMark",context.getConfiguration().SENDER_WRITEBUFFER_HIGHWATERMARK.value);
      clientBootstrap.setOption("writeBufferLowWaterMark",context.getConfiguration().SENDER_WRITEBUFFER_LOWWATERMARK.value);
      clientBootstrap.setPipelineFactory(pipelineFactoryClient);
      
   }

   /**
    * The key is the string form of a locator set, so the same locators in the same order always
    * map to the same connector.
    */
   private Map<String, TcpConnector> connectors = new HashMap<String, TcpTransport.TcpConnector>();

   /**
    * Keyed by the locator of the address actually bound, which closeUnicastChannel must pass to
    * find the channel.
    */
   private Map<Locator, Channel> serverChannels = new HashMap<Locator, Channel>();
   private Collection<Channel> connectedChannels = new ArrayList<Channel>();
   /**
    * Filled by onBytesReceived from incoming traffic; the first channel seen for a prefix is kept.
    */
   private Map<Guid, Channel> guidChannels = new ConcurrentHashMap<Guid, Channel>();
   /**
    * Filled by registerRemoteChannel; findChannelByGuid consults it before guidChannels.
    */
   private Map<Guid, Channel> remoteChannels = new ConcurrentHashMap<Guid, Channel>();

   // Locator kind 4 is TCP over IPv4, 8 is TCP over IPv6
   private static Locator toLocator(InetSocketAddress ia)
   {
      if (ia.getAddress() instanceof Inet4Address)
         return new Locator(4, ia.getPort(), ia.getAddress().getAddress());
      else if (ia.getAddress() instanceof Inet6Address)
         return new Locator(8, ia.getPort(), ia.getAddress().getAddress());
      else
         throw new IllegalArgumentException("InetSocketAddress' address is neither Inet4Address neither Inet6Address");
   }

   /**
    * Same kind mapping as above, for an address whose port is given separately.
    */
   private static Locator toLocator(InetAddress a, int port)
   {
      if (a instanceof Inet4Address)
         return new Locator(4, port, a.getAddress());
      else if (a instanceof Inet6Address)
         return new Locator(8, port, a.getAddress());
      else
         throw new IllegalArgumentException("InetAddress is neither Inet4Address neither Inet6Address");
   }

   /**
    * Binds NetworkInterfaceSelector.anyAddress on portnum, but advertises the address from
    * getLocalIpv4Address with the requested port. The serverChannels key is the bound address, not
    * the advertised one.
    */
   @Override
   public final Locator[] bindUnicast(final int portnum) throws CreationException
   {
      InetSocketAddress addr = new InetSocketAddress(NetworkInterfaceSelector.anyAddress, portnum);
      try
      {
         Channel channel = serverBootstrap.bind(addr);
         serverChannels.put(toLocator(addr), channel);
         InetAddress laddr = context.getClock().getLocalIpv4Address();
         return new Locator[] { toLocator(laddr, addr.getPort()) };
      }
      catch (ChannelException e)
      {
         LOG.error("Unable to open socket {} ! Try to configure another port using {} system property.",addr,context.getConfiguration().SPDP_TCP_PORT.key);
         throw new CreationException("TCP UnicastIncommingChannel", e);
      }
   }

   /**
    * Unlike bindUnicast, the returned locator is exactly the bound address, and it is also the
    * serverChannels key.
    */
   @Override
   public final Locator createIncomingChannel(final InetAddress targetAddr, final int port) throws CreationException
   {
      InetSocketAddress addr = new InetSocketAddress(targetAddr, port);
      try
      {
         Channel channel = serverBootstrap.bind(addr);
         Locator loc = toLocator(addr);
         serverChannels.put(loc, channel);
         return loc;
      }
      catch (ChannelException e)
      {
         LOG.error("Unable to open socket {} ! Try to configure another port using {} system property.",addr,context.getConfiguration().SPDP_TCP_PORT.key);
         throw new CreationException("TCP UnicastIncommingChannel", e);
      }
   }

   /**
    * TCP has no multicast, so this always logs and throws an Error.
    */
   @Override
   public final Locator joinMulticastGroup(InetAddress mcaddr, int port, List<NetworkInterface> interfaces)
   {
      LOG.error(new StringBuilder("INTERNAL ERROR: ").append(this.getClass().getName()).append(".createMulticastIncommingChannel() shoud not be called with TCP!!").toString());
      throw new Error(new StringBuilder("INTERNAL ERROR: ").append(this.getClass().getName()).append(".createMulticastIncommingChannel() shoud not be called with TCP!!").toString());
   }

   /**
    * Tries three routes in order: loopback for the local participant, then a channel already
    * learned from that participant, then a connection to one of its metatraffic unicast locators.
    */
   @Override
   public final void sendToParticipant(final List<SubMessage> submsgs, final ParticipantData2 pp)
   {
      // By-pass network for messages that are sent locally.
      if (submsgs == null || submsgs.size() <= 0) return;

      if (localGuid != null && localGuid.equals(pp.participantGUID))
      {
         try
         {
            receiverExecutor.execute(new LocalSubMessageTask(submsgs));
            return;
         }
         catch (RejectedExecutionException e)
         {
            // Rejection is expected once close2 has shut the pool down; at any other time it
            // propagates.
            if (closed) return;
            else throw e;
         }
      }

      if (!writeIfConnected(guidChannels.get(pp.participantGUID), submsgs))
         sendToParticipantLocators(submsgs, pp);

   }

   /**
    * Lets the clock pick one locator and falls back to the first in the list. For example, if
    * selectLocator returns null for [A, B], A is used.
    */
   private void sendToParticipantLocators(List<SubMessage> submsgs, ParticipantData2 pp)
   {
      if ((pp.metatrafficUnicastLocatorList == null || pp.metatrafficUnicastLocatorList.length == 0))
      {
         LOG.debug("Remote Participant {} has no locators and did not yet open a connection to me. Cannot send him a message", pp.participantGUID);
         return;
      }
      Locator[] possibleLocators = pp.metatrafficUnicastLocatorList;
      Locator l = context.getClock().selectLocator(possibleLocators);
      if (l == null)
         l = possibleLocators[0];
      sendToLocator(submsgs, l);
   }

   /**
    * Sends the messages to each configured set of SPDP TCP locators, to all known remote participants and to the
    * local participant.
    */
   @Override
   public final void sendToMulticast(final List<SubMessage> msgs)
   {
      if (msgs == null || msgs.size() <= 0) return;

      // Each configured collection becomes one connector, which tries its locators in order until
      // one connects.
      for (Collection<Locator> list : context.getConfiguration().SPDP_TCP_LOCATORS.value)
      {
         Locator[] locators = list.toArray(new Locator[0]);
         sendToLocators(msgs, locators);
      }
      // Here we send to all known remote participants, whatever the
      // writers/readers
      for (ParticipantData2 ppd : context.getRemoteProxies().values())
      {
         // The local participant is skipped here because the loopback task below already delivers
         // to it.
         if (localGuid != null && localGuid.equals(ppd.participantGUID))
            continue;
         else
         {
            if (!writeIfConnected(guidChannels.get(ppd.participantGUID), msgs))
               sendToParticipantLocators(msgs, ppd);
         }
      }
      
      try
      {
         // Local delivery runs once for every non-empty call, after the remote sends have been
         // started.
         receiverExecutor.execute(new LocalSubMessageTask(msgs));
         return;
      }
      catch (RejectedExecutionException e)
      {
         if (closed) return;
         else throw e;
      }
   }

   
   /**
    * Synchronized on the transport so that two callers cannot create two connectors for the same
    * key; locators whose kind is not 4 or 8 are rejected before any connector is created.
    */
   @Override
   public final synchronized void sendToLocator(final List<SubMessage> submsgs, final Locator locator)
   {
      if (closed) return;
      
      if (submsgs == null || submsgs.size() <= 0) return;

      if (locator.getKind() != 4 && locator.getKind() != 8)
         throw new IllegalArgumentException("targetLocator is not TCP (" + Locator.kindName(locator.getKind()) + ")");

      TcpConnector con = connectors.get(Locator.toStringArray(locator));
      if (con != null)
         con.send(submsgs);
      else
      {
         con = new TcpConnector(new Locator[] { locator });
         connectors.put(Locator.toStringArray(locator), con);
         con.send(submsgs);
      }
            
   }
   
   /**
    * Every locator is checked before any connector is created, so one non-TCP entry rejects the
    * whole set.
    */
   private synchronized void sendToLocators(final List<SubMessage> submsgs, Locator[] locators)
   {
      if (closed) return;

      if (submsgs == null || submsgs.size() <= 0) return;
      
      for (Locator locator : locators)
      {
         if (locator.getKind() != 4 && locator.getKind() != 8)
            throw new IllegalArgumentException("targetLocator is not TCP (" + Locator.kindName(locator.getKind()) + ")");
      }
      TcpConnector con = connectors.get(Locator.toStringArray(locators));
      if (con != null)
         con.send(submsgs);
      else
      {
         con = new TcpConnector(locators);
         connectors.put(Locator.toStringArray(locators), con);
         con.send(submsgs);
      }
      
   }

   @Override
   public final void sendToEndpoint(final List<SubMessage> submsgs, final RemoteEntity ep)
   {
      // By-pass network for messages that are sent locally.
      if (submsgs == null || submsgs.size() <= 0) return;
      // Compares raw Guid bytes, so any entity of the local participant is looped back instead of
      // being sent over the network.
      if (localGuid != null && Arrays.equals(ep.remoteGuid.getBytes(),localGuid.getBytes()))
      {
         try
         {
            receiverExecutor.execute(new LocalSubMessageTask(submsgs));
            return;
         }
         catch (RejectedExecutionException e)
         {
            if (closed) return;
            else throw e;
         }
      }
      Guid destPrefix = ep.remoteGuid;
      /**
       * Is there an already opened channel to this specific GuidPrefix ?
       */
      if (!sendToGuid(destPrefix, submsgs))
      {
         // Used only when no connected channel exists for the Guid; the endpoint chooses among its
         // own locators using the clock.
         Locator l = ep.selectLocator(context.getClock());
         if (l != null)
            sendToLocator(submsgs, l);
         else
            LOG.debug("Remote {} {} has no locators and did not yet open a connection to me. Cannot send him a message", ep instanceof WriterEntity ? "Reader" : ep instanceof RemoteEndpoint ? "Writer" : "Entity", destPrefix);
         
      }
   }

   /**
    * Splits the endpoints into local ones, ones with a known connected channel and the rest. The
    * channel set removes duplicates, so three endpoints of one remote participant sharing a
    * channel get a single write.
    */
   @Override
   public final void sendToEndpoints(final List<SubMessage> submsgs, Collection<? extends RemoteEntity> endpoints)
   {
      // By-pass network for messages that are sent locally.
      if (submsgs == null || submsgs.size() <= 0) return;
      Collection<RemoteEntity> rem = new ArrayList<RemoteEntity>();
      Collection<RemoteEntity> local = new ArrayList<RemoteEntity>();
      Set<Channel> chans = new HashSet<Channel>();
      for (RemoteEntity re : endpoints)
      {
         if (localGuid != null && Arrays.equals(re.remoteGuid.getBytes(),localGuid.getBytes()))
         {
            local.add(re);
            continue;
         }

         Channel chan = findChannelByGuid(re.remoteGuid);
         if (chan != null)
         {
            chans.add(chan);
         }
         else
         {
            // this one needs to be looked up
            rem.add(re);
         }
      }

      for (Channel c : chans)
         writeIfConnected(c, submsgs);
      
      // The endpoints without a channel are resolved together, and each resulting locator gets its
      // own sendToLocator call.
      for (Locator l : locatorSelector.resolveLocators(rem))
      {
         sendToLocator(submsgs, l);
      }
      
      // Each local entity triggers its own loopback task through sendToEndpoint, so two local
      // entities deliver the messages twice.
      for (RemoteEntity re : local)
      {
         sendToEndpoint(submsgs, re);
      }
   }

   /**
    * Returns the connector's channel only when a connection is established; a pending attempt or a
    * missing connector gives null.
    */
   private Channel findConnectedChannel(Locator targetLocator)
   {
      TcpConnector con;

      con = connectors.get(Locator.toStringArray(targetLocator));
      if (con != null && con.future != null && con.future.getChannel().isConnected()) return con.future.getChannel();
      else
         return null;
   }

   /**
    * Same as findConnectedChannel, but for a connector keyed by a whole locator array.
    */
   private Channel findConnectedChannels(Locator[] locators)
   {
      TcpConnector con;

      con = connectors.get(Locator.toStringArray(locators));
      if (con != null && con.future != null && con.future.getChannel().isConnected()) return con.future.getChannel();
      else
         return null;
   }

   /**
    * The lookup succeeds only with the locator stored at bind time; it waits up to 500 ms for the
    * close.
    */
   @Override
   public final void closeUnicastChannel(Locator l)
   {
      Channel ch = serverChannels.remove(l);
      if (ch != null) ch.close().awaitUninterruptibly(500);
   }

   /**
    * Only finds a connector created for this single locator, because the key is built from one
    * locator.
    */
   @Override
   public final synchronized void closeConnector(Locator l)
   {
      TcpConnector con = connectors.remove(Locator.toStringArray(l));
      if (con != null) con.close();
   }

   @Override
   public final void close2()
   {
      // Set first so that concurrent sends start returning early while the teardown proceeds.
      closed = true;
      synchronized (connectors)
      {
         for (TcpConnector con : connectors.values())
            con.close();
         connectors.clear();
      }
      synchronized (serverChannels)
      {
         for (Channel c : serverChannels.values())
            c.close().awaitUninterruptibly(500);
         serverChannels.clear();
      }
      
      // Local dispatch channels close before the bootstraps release their thread pools.
      dataChannel.close().awaitUninterruptibly(500);
      ackNackChannel.close().awaitUninterruptibly(500);
      
      clientBootstrap.releaseExternalResources();
      clientBootstrap.shutdown();
      serverBootstrap.releaseExternalResources();
      serverBootstrap.shutdown();
      executionHandler.releaseExternalResources();
      try
      {
         // Waits up to one second for queued receive and loopback tasks, then interrupts whatever
         // is still running; an interrupt during the wait is ignored.
         receiverExecutor.shutdown();
         receiverExecutor.awaitTermination(1, TimeUnit.SECONDS);
         receiverExecutor.shutdownNow();
      }
      catch (InterruptedException e)
      {
      }
   }

   @Override
   public final void onBytesReceived(byte[] cookie, Channel channel)
   {
      // The pooled Guid is kept when registered, released otherwise
      Guid prefix = ByteStructPool.acquire(cookie, 449);
      // The first channel seen for a prefix stays registered until removeGuidChannel removes it;
      // the prefix of a later channel is not stored.
      if (guidChannels.get(prefix) == null)
      {
         guidChannels.put(prefix, channel);
      }
      else
         ByteStructPool.release(prefix);
   }

   @Override
   public final void registerRemoteChannel(Guid g, Channel channel)
   {
      // Replaces any channel previously registered for the same Guid.
      remoteChannels.put(g, channel);
   }

   /**
    * Returning true means a write was started, not that it was delivered; a failed write is only
    * logged.
    */
   private static boolean writeIfConnected(Channel channel, List<SubMessage> message)
   {
      if (channel != null && channel.isConnected())
      {
         ChannelFuture wf = channel.write(message);
         wf.addListener(new ChannelFutureListener()
         {
            
            @Override
            public final void operationComplete(ChannelFuture future) throws Exception
            {
               if (!future.isSuccess())
                  LOG.warn("Failed to send a message : {} ", future.getCause());                 
            }
         });
         return true;
      }
      return false;
   }

   private boolean sendToGuid(Guid prefix, List<SubMessage> message)
   {
      Channel channel = findChannelByGuid(prefix);
      return writeIfConnected(channel, message);
   }

   /**
    * Disconnected entries are treated as absent but left in place. The guidChannels lookup uses a
    * pooled key built from the Guid bytes, the same kind of key onBytesReceived stores, and it is
    * released in finally even when a channel is returned.
    */
   private Channel findChannelByGuid(Guid prefix)
   {
      Channel c = remoteChannels.get(prefix);
      if (c != null && c.isConnected()) return c;

      Channel channel;
      prefix = ByteStructPool.acquire(prefix.getBytes(), 449);

      try
      {
         channel = guidChannels.get(prefix);
         if (channel != null && channel.isConnected()) return channel;
      }
      finally
      {
         ByteStructPool.release(prefix);
      }

      return null;
   }

   /**
    * Remove the association between a Channel and a Guid prefix.
    * The channel is disconnected when no other Guid uses it.
    */
   @Override
   public final Channel removeGuidChannel(Guid guid)
   {
      Channel c = guidChannels.remove(guid);
      // containsValue scans every entry: when two prefixes share a channel, removing the first
      // leaves it connected and removing the second disconnects it.
      if (c != null && !guidChannels.containsValue(c))
      {
         c.disconnect();
      }
      return c;
   }

   /**
    * Removes and returns every remoteChannels entry whose Guid bytes equal opaque;
    * ConcurrentHashMap allows removal while its key set is being iterated.
    */
   @Override
   public final Channel[] channelsFor(byte[] opaque)
   {
      List<Channel> remoteChan = new ArrayList<Channel>();
      for (Guid g : remoteChannels.keySet())
      {
         if (Arrays.equals(g.getBytes(),opaque))
         {
            remoteChan.add(remoteChannels.remove(g));
         }
      }
      return remoteChan.toArray(new Channel[0]);
   }

   @Override
   public final void resetConnectorRetry(Locator[] locators)
   {
      TcpConnector con;

      // The key is built from the whole array, so it only matches a connector created with the
      // same locators in the same order.
      if (locators == null) return;
      con = connectors.get(Locator.toStringArray(locators));
      if (con != null) con.resetRetry();
   }

   public static interface TlsContextSource<TYPE>
   {
      void startHandshake();

      void initialize();

      void getEngine();

      void release();

      boolean isEnabled();
   }


}
