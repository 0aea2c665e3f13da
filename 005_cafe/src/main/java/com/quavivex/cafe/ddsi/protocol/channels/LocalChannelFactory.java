/*
 * Hands out in-VM Netty local client channels from one shared ClientBootstrap, whose pipeline
 * factory gives each new channel a LoggingHandler named after it. createChannel stores the name as
 * a bootstrap option just before connecting, and the pipeline factory reads that option back while
 * the connect builds the pipeline. When a pool size is positive, createChannel appends a
 * fixed-pool ExecutionHandler, and closeChannel later closes the channel and releases that
 * handler's executor.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.protocol.handlers.LoggingHandler;
import com.quavivex.cafe.ddsi.utils.NamedThreadFactory;

import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.local.DefaultLocalClientChannelFactory;
import org.jboss.netty.channel.local.LocalAddress;
import org.jboss.netty.handler.execution.ExecutionHandler;

public final class LocalChannelFactory {

    private static final String QUEUE_HANDLER_NAME = "queue";
    /**
     * Sole instance, built when the class loads; the constructor is private, so every caller
     * shares this bootstrap.
     */
    private static LocalChannelFactory INSTANCE = new LocalChannelFactory();

    private final ClientBootstrap clientBootstrap;

    private LocalChannelFactory() {
        clientBootstrap = new ClientBootstrap((new DefaultLocalClientChannelFactory()));
        clientBootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public final ChannelPipeline getPipeline() throws Exception {
                final ChannelPipeline pipeline = Channels.pipeline();
                // Reads the "channelName" option that createChannel set just before this connect,
                // so each logger carries the name of the channel it belongs to.
                pipeline.addLast("LoggingHandler", new LoggingHandler(clientBootstrap.getOption("channelName").toString()));
                return pipeline;
            }
        });
    }

    public final static LocalChannelFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * Synchronized because the name passes through a shared bootstrap option; without the lock,
     * two concurrent calls could swap names between setOption and connect.
     */
    public final synchronized Channel createChannel(String name, int poolSize) {
        final LocalAddress address = new LocalAddress(name);
        clientBootstrap.setOption("channelName", name);
        final Channel result = clientBootstrap.connect(address).getChannel();
        if (poolSize > 0) {
            // The handler is appended after connect, so it lands behind the LoggingHandler; a
            // poolSize of 0 or less adds no pool at all.
            final ExecutionHandler executionHandler = new ExecutionHandler(Executors.newFixedThreadPool(poolSize, new NamedThreadFactory(name)));
            result.getPipeline().addLast(QUEUE_HANDLER_NAME, executionHandler);
        }
        return result;
     }

    public final synchronized void closeChannel(Channel channel) {
        // The close completes before the handler's executor is released, so the pool is not torn
        // down while the close is still in progress.
        channel.close().awaitUninterruptibly();
        ExecutionHandler eh = channel.getPipeline().get(ExecutionHandler.class);
        if (eh != null)
            eh.releaseExternalResources();
    }

}
