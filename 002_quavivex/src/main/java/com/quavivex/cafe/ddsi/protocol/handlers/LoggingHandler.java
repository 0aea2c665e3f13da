/*
 * Logs the lifecycle events and exceptions of one Netty channel under a display name made of a
 * fixed prefix plus the current listening address in parentheses. The name starts with a
 * placeholder address, is set from the local address when the channel is bound, and is set from
 * the group address and port after a multicast join. Among the overridden callbacks, only
 * messageReceived passes its event on. The other callbacks log without calling super, so their
 * events go no further up the pipeline.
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

public class LoggingHandler extends SimpleChannelUpstreamHandler {

    private final static Logger LOG = Loggers.LOGGER_MESSAGES;

    /**
     * channelName is always channelNamePrefix followed by listeningAddress; every method that
     * changes the address rebuilds the name straight away to keep the two in step.
     */
    private String channelNamePrefix;
    private String listeningAddress;
    private String channelName;

    public LoggingHandler(String channelNamePrefix) {
        super();
        this.channelNamePrefix = channelNamePrefix;
        // Placeholder shown in log lines until channelBound or setJoinedGroup supplies a real
        // address.
        this.listeningAddress = "(?)";
        this.channelName = channelNamePrefix + listeningAddress;
    }

    /**
     * With prefix "P", the name becomes "P(" + the address's toString() + ")".
     */
    private void updateListeningAddress(SocketAddress addr) {
        this.listeningAddress = "(" + addr + ")";
        this.channelName = channelNamePrefix + listeningAddress;
    }

    /**
     * The log line uses the old name, then the name is rebuilt from the group address and port. A
     * later channelBound would replace it with the local address again.
     */
    public void setJoinedGroup(InetAddress multicastAddress, int port) {
        LOG.trace("Channel {} joined multicast group {}", channelName, multicastAddress);

        this.listeningAddress = "(" + multicastAddress + ":" + port + ")";
        this.channelName = channelNamePrefix + listeningAddress;
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {

        LOG.trace("A new channel {} is open", channelName);
    }

    @Override
    public void channelBound(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {

        // The name is updated before logging, so this line and every later one already show the
        // bound address.
        updateListeningAddress(e.getChannel().getLocalAddress());
        LOG.trace("Channel {} is bound to local address {}", channelName, e.getChannel().getLocalAddress());
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        LOG.debug("Channel {} is connected to remote address {}", channelName, e.getChannel().getRemoteAddress());

    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // The only callback that forwards its event; without sendUpstream the next handlers would
        // never see incoming messages.
        LOG.trace("Channel {} received message from {}", channelName, e.getChannel().getRemoteAddress());
        // Just redirect the event to upstream.
        ctx.sendUpstream(e);

    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        LOG.debug("Channel {} is disconnected from {}", channelName, e.getChannel().getRemoteAddress());
    }

    @Override
    public void channelUnbound(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {

        LOG.trace("Channel {} is undbound from {}", channelName, e.getChannel().getLocalAddress());
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        LOG.trace("Channel {} is closed", channelName);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        // The order of the checks matters. ConnectException, BindException and
        // ClosedChannelException are all IOExceptions, so they must be tested before the two
        // IOException branches. Otherwise they would be logged as generic I/O errors.
        if (e.getCause() instanceof ConnectException) {
            LOG.warn("Connection failed to {}", e.getChannel().getRemoteAddress());
        } else if (e.getCause() instanceof ClosedChannelException) {
            LOG.warn("Remote host {} closed the connection", e.getChannel().getRemoteAddress());
        } else if (e.getCause() instanceof BindException) {
            LOG.trace("Binding failed : {}", e.getCause().getMessage());
        } else if (e.getCause() instanceof IOException && !e.getChannel().isConnected()) {
            LOG.trace("IOException caught on disconnected channel", e.getCause());
        } else if (e.getCause() instanceof IOException) {
            LOG.info("{} on Channel {}: {} ", e.getCause().getClass().getName(), channelName, e.getCause().getMessage());
            LOG.debug("StackTrace : ", e.getCause());
        } else {
            // Any non-I/O cause is logged at warn level together with its full stack trace.
            LOG.warn("{} on Channel {}: {} ", e.getCause().getClass().getName(), channelName, e.getCause().getMessage());
            LOG.warn("StackTrace : ", e.getCause());
        }
    }
}
