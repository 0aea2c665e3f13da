/*
 * Opens and closes in-process Netty channels through one shared client bootstrap, held by a single
 * instance created when the class loads. Each opened channel connects to a local address named
 * after the caller and gets a logging handler labelled with that name. When the caller asks for a
 * positive pool size, an execution handler backed by a fixed thread pool is appended last. Closing
 * waits for the channel to finish closing and then releases that handler's executor, if one was
 * added.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.protocol.handlers.ChannelLogger;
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
    private final static String QUEUE_NAME = "queue";
    private static LocalChannelFactory instance;
    private final ClientBootstrap bootstrap;
    static {
        instance = new LocalChannelFactory();
    }

    private LocalChannelFactory() {
        this.bootstrap = new ClientBootstrap(new DefaultLocalClientChannelFactory());
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public final ChannelPipeline getPipeline() throws Exception {
                ChannelPipeline pipeline = Channels.pipeline();              
                //add logging handler
                pipeline.addLast("LoggingHandler", new ChannelLogger(bootstrap.getOption("channelName").toString()));
                return pipeline;
            }
        });
    }
    
    public static LocalChannelFactory getInstance() {
        return instance;
    }
    /**
     * Synchronized because the name is passed to the pipeline factory through a bootstrap-wide
     * option; two concurrent opens could otherwise label each other's logger.
     */
    public final synchronized Channel openChannel(String name, int threadPoolSize) {
        LocalAddress addr = new LocalAddress(name);
        bootstrap.setOption("channelName", name);
        Channel channel = bootstrap.connect(addr).getChannel();
        //create execution handler
        if (threadPoolSize > 0) {
            ExecutionHandler eh = new ExecutionHandler(Executors.newFixedThreadPool(threadPoolSize, new NamedThreadFactory(name)));
            channel.getPipeline().addLast(QUEUE_NAME, eh);            
        }
        return channel; 
    }
    public final synchronized void closeChannel(Channel channel) {
        // The channel is closed and awaited before its executor is released.
        channel.close().awaitUninterruptibly();
        ExecutionHandler eh = channel.getPipeline().get(ExecutionHandler.class);
        if (eh != null) {
            eh.releaseExternalResources();                  
        }
    }
}
