/*
 * Logs the lifecycle of one Netty channel under a label made of the given name and the latest
 * known local address. The label starts as the name followed by "(?)". It is rebuilt when the
 * channel is bound or when onMulticastJoined reports a group, so later lines show where the
 * channel listens. Received messages are logged and passed on upstream, while the lifecycle and
 * exception events are only logged.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.utils.Loggers;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.channels.ClosedChannelException;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;

public class ChannelLoggingHandler extends SimpleChannelUpstreamHandler {
    private static final Logger LOG = Loggers.msgsLogger;

    private String channelName;
    /**
     * Parenthesised address part of the label, "(?)" until an address is known.
     */
    private String addressDescription;
    /**
     * Cached concatenation of channelName and addressDescription; both update paths rebuild it
     * right after changing the address part, so the two stay consistent.
     */
    private String channelDescription;

    public ChannelLoggingHandler(String name) {
        this.channelName = name;
        this.addressDescription = "(?)";
        this.channelDescription = channelName+addressDescription;
    }

    private void updateLocalDescription(SocketAddress localAddress) {
        this.addressDescription = "("+localAddress+")";
        this.channelDescription = channelName+addressDescription;
    }

    public final void onMulticastJoined(InetAddress localAddress, int port) {
        // Logged before the label is rebuilt, so this line still shows the previous label, with
        // the group address given separately as the second argument.
        LOG.trace("Channel {} joined multicast group {}", channelDescription, localAddress);
        // Unlike the bound case, the port is appended explicitly after a colon, since an
        // InetAddress carries no port.
        this.addressDescription = "("+localAddress+":"+port+")";
        this.channelDescription = channelName+addressDescription;
    }
    
    @Override
    public void channelOpen(ChannelHandlerContext pipelineContext, ChannelStateEvent channelEvent) throws Exception {
        // Like the other lifecycle overrides here, this one only logs and does not call
        // sendUpstream, so handlers after this one in the pipeline do not receive the event.
        LOG.trace("A new channel {} is open", channelDescription);
    }

    @Override
    public void channelBound(ChannelHandlerContext pipelineContext, ChannelStateEvent channelEvent) throws Exception {
        // The label is updated first, so this line and every later one carry the bound local
        // address.
        updateLocalDescription(channelEvent.getChannel().getLocalAddress());
        LOG.trace("Channel {} is bound to local address {}", channelDescription, channelEvent.getChannel().getLocalAddress());
    }

    @Override
    public void channelConnected(ChannelHandlerContext pipelineContext, ChannelStateEvent channelEvent) throws Exception {
        LOG.debug("Channel {} is connected to remote address {}", channelDescription, channelEvent.getChannel().getRemoteAddress());
    }

    @Override
    public void messageReceived(ChannelHandlerContext pipelineContext, MessageEvent messageEvent) throws Exception {
        LOG.trace("Channel {} received message from {}", channelDescription, messageEvent.getChannel().getRemoteAddress());
        // Passes the event on unchanged; without this call, handlers after this one would never
        // see incoming messages.
        pipelineContext.sendUpstream(messageEvent);
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext pipelineContext, ChannelStateEvent channelEvent) throws Exception {
        LOG.debug("Channel {} is disconnected from {}", channelDescription, channelEvent.getChannel().getRemoteAddress());
    }

    @Override
    public void channelUnbound(ChannelHandlerContext pipelineContext, ChannelStateEvent channelEvent) throws Exception {
        LOG.trace("Channel {} is undbound from {}", channelDescription, channelEvent.getChannel().getLocalAddress());
    }

    @Override
    public void channelClosed(ChannelHandlerContext pipelineContext, ChannelStateEvent channelEvent) throws Exception {
        LOG.trace("Channel {} is closed", channelDescription);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext pipelineContext, ExceptionEvent exceptionEvent) throws Exception {

        // The tests run from most to least specific: ConnectException, ClosedChannelException and
        // BindException are all IOExceptions, so placing the generic IOException branches above
        // them would hide those cases.
        if (exceptionEvent.getCause() instanceof ConnectException) {
            LOG.warn("Connection failed to {}", exceptionEvent.getChannel().getRemoteAddress());
        }
        else if (exceptionEvent.getCause() instanceof ClosedChannelException) {
            LOG.warn("Remote host {} closed the connection", exceptionEvent.getChannel().getRemoteAddress());
        }
        else if (exceptionEvent.getCause() instanceof BindException) {

            LOG.trace("Binding failed : {}",exceptionEvent.getCause().getMessage());
        }
        else if (exceptionEvent.getCause() instanceof IOException && ! exceptionEvent.getChannel().isConnected()) {
            LOG.trace("IOException caught on disconnected channel",exceptionEvent.getCause());
        }
        else if (exceptionEvent.getCause() instanceof IOException) {
            LOG.info("{} on Channel {}: {} ", exceptionEvent.getCause().getClass().getName(), channelDescription, exceptionEvent.getCause().getMessage());
            LOG.debug("StackTrace : ",exceptionEvent.getCause());
        }
        else {
            // Any cause that is not an IOException is logged at warn level with its stack trace;
            // no branch forwards the exception upstream.
            LOG.warn("{} on Channel {}: {} ", exceptionEvent.getCause().getClass().getName(), channelDescription, exceptionEvent.getCause().getMessage());
            LOG.warn("StackTrace : ",exceptionEvent.getCause());
        }
    }

}
