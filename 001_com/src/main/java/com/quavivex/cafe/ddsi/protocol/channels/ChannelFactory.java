/*
 * Builds Netty local channels from one shared DefaultLocalClientChannelFactory and later tears
 * them down. createChannel puts a logging handler first and, when a thread count is given, an
 * ExecutionHandler after it, so handlers that callers append later run on that pool. closeChannel
 * finds that handler again and releases its pool.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.protocol.handlers.ChannelLoggingHandler;
import com.quavivex.cafe.ddsi.utils.NamedThreadFactory;

import java.util.concurrent.Executors;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.local.DefaultLocalClientChannelFactory;
import org.jboss.netty.channel.local.LocalChannel;
import org.jboss.netty.handler.execution.ExecutionHandler;

/**
 * Creates and closes local Netty channels, optionally backed by an execution queue.
 */
public final class ChannelFactory {
    private static final String QUEUE_NAME = "queue";

    /**
     * The only instance; both public methods synchronize on it, so creating and closing channels
     * is serialized across all callers.
     */
    private static ChannelFactory INSTANCE = new ChannelFactory();

    private final DefaultLocalClientChannelFactory channelFactory = new DefaultLocalClientChannelFactory();

    private ChannelFactory() {
    }

    public static ChannelFactory getInstance() {
        return INSTANCE;
    }

    public final synchronized Channel createChannel(String name, int numProcessing) {
        ChannelPipeline pipeline = Channels.pipeline();
        pipeline.addLast("LoggingHandler", new ChannelLoggingHandler(name));
        LocalChannel channel = channelFactory.newChannel(pipeline);
        channel.getConfig().setOption("channelName", name);
        // A count of zero or less adds no ExecutionHandler, so handlers appended later run on the
        // thread that fires the event.
        if (numProcessing > 0) {
            ExecutionHandler executionHandler = new ExecutionHandler(Executors.newFixedThreadPool(numProcessing, new NamedThreadFactory(name)));
            channel.getPipeline().addLast(QUEUE_NAME, executionHandler);
        }
        return channel;
    }

    public final synchronized void closeChannel(Channel channel) {
        // Waits at most 500 ms for the close, and releases the pool afterwards whether or not the
        // close has finished.
        channel.close().awaitUninterruptibly(500);
        ExecutionHandler exeHandler = channel.getPipeline().get(ExecutionHandler.class);
        if (exeHandler != null) {
            exeHandler.releaseExternalResources();
        }
    }
}
