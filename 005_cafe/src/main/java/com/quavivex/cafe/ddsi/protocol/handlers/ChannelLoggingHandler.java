/*
 * Logs the lifecycle of a Netty channel (open, bind, connect, messages, disconnect, unbind, close
 * and exceptions) to the shared messages logger. Each line is tagged with a description built from
 * the handler's name and the channel's current address. The description starts as the name plus
 * "(?)" and is rebuilt when the channel is bound or when logMulticastJoin is called, so later
 * lines carry the real address. Only messageReceived forwards its event up the pipeline; every
 * other override ends the event here.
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

	private final static Logger LOG = Loggers.msgsLogger;

	/**
	 * prefix holds the constructor's name, and description is always prefix followed by
	 * addressDescription, so each method that changes the address rebuilds description right
	 * after.
	 */
	private String prefix = "";
	private String addressDescription = "";
	private String description = "";

	/**
	 * Example: new ChannelLoggingHandler("udp") gives the description "udp(?)" until an address
	 * becomes known.
	 */
	public ChannelLoggingHandler(String name) {
		this.prefix = name;
		this.addressDescription = "(?)";
		this.description = this.prefix + this.addressDescription;

	}

	private void updateAddress(SocketAddress a) {
		this.addressDescription = "(" + a + ")";
		this.description = this.prefix + this.addressDescription;
	}

	/**
	 * The join is logged under the old description first, then the address part is replaced by
	 * group and port, giving prefix + "(" + group + ":" + port + ")".
	 */
	public final void logMulticastJoin(InetAddress multicastAddress, int port) {
		LOG.trace("Channel {} joined multicast group {}", this.description, multicastAddress);
		this.addressDescription =  "(" + multicastAddress + ":" + port + ")";
		this.description = this.prefix + this.addressDescription;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.jboss.netty.channel.SimpleChannelUpstreamHandler#channelOpen(org.jboss
	 * .netty.channel.ChannelHandlerContext,
	 * org.jboss.netty.channel.ChannelStateEvent)
	 */
	@Override
	public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		// This does not call ctx.sendUpstream, so handlers after this one never see the open
		// event; the same holds for the bound, connected, disconnected, unbound and closed events
		// below.
		LOG.trace("A new channel {} is open", this.description);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.jboss.netty.channel.SimpleChannelUpstreamHandler#channelBound(org
	 * .jboss.netty.channel.ChannelHandlerContext,
	 * org.jboss.netty.channel.ChannelStateEvent)
	 */
	@Override
	public void channelBound(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// The local address is only known once the channel is bound, so this is where the "(?)"
		// placeholder is replaced; every later log line uses the bound address.
		SocketAddress a = e.getChannel().getLocalAddress();
		this.addressDescription = "(" + a + ")";
		this.description = this.prefix + this.addressDescription;

		LOG.trace("Channel {} is bound to local address {}", this.description, e.getChannel().getLocalAddress());

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.jboss.netty.channel.SimpleChannelUpstreamHandler#channelConnected(
	 * org.jboss.netty.channel.ChannelHandlerContext,
	 * org.jboss.netty.channel.ChannelStateEvent)
	 */
	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		LOG.debug("Channel {} is connected to remote address {}", this.description, e.getChannel().getRemoteAddress());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.jboss.netty.channel.SimpleChannelUpstreamHandler#messageReceived(org
	 * .jboss.netty.channel.ChannelHandlerContext,
	 * org.jboss.netty.channel.MessageEvent)
	 */
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		// This is the only event here that is passed on. Without ctx.sendUpstream no received
		// message would reach the handlers further up the pipeline.
		LOG.trace("Channel {} received message from {}", this.description, e.getChannel().getRemoteAddress());
		ctx.sendUpstream(e);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.jboss.netty.channel.SimpleChannelUpstreamHandler#channelDisconnected
	 * (org.jboss.netty.channel.ChannelHandlerContext,
	 * org.jboss.netty.channel.ChannelStateEvent)
	 */
	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		LOG.debug("Channel {} is disconnected from {}", this.description, e.getChannel().getRemoteAddress());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.jboss.netty.channel.SimpleChannelUpstreamHandler#channelUnbound(org
	 * .jboss.netty.channel.ChannelHandlerContext,
	 * org.jboss.netty.channel.ChannelStateEvent)
	 */
	@Override
	public void channelUnbound(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		LOG.trace("Channel {} is undbound from {}", this.description, e.getChannel().getLocalAddress());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.jboss.netty.channel.SimpleChannelUpstreamHandler#channelClosed(org
	 * .jboss.netty.channel.ChannelHandlerContext,
	 * org.jboss.netty.channel.ChannelStateEvent)
	 */
	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		LOG.trace("Channel {} is closed", this.description);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.jboss.netty.channel.SimpleChannelUpstreamHandler#exceptionCaught(org
	 * .jboss.netty.channel.ChannelHandlerContext,
	 * org.jboss.netty.channel.ExceptionEvent)
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		// The checks go from specific to general. ConnectException, BindException and
		// ClosedChannelException are all IOException subclasses, so moving the generic IOException
		// tests above them would swallow their own messages.
		if (e.getCause() instanceof ConnectException) {
			LOG.warn("Connection failed to {}", e.getChannel().getRemoteAddress());
		} else if (e.getCause() instanceof ClosedChannelException) {
			LOG.warn("Remote host {} closed the connection",  e.getChannel().getRemoteAddress());
		} else if (e.getCause() instanceof BindException) {
			LOG.trace("Binding failed : {}", e.getCause().getMessage());
		} else if (e.getCause() instanceof IOException && !e.getChannel().isConnected()) {
			LOG.trace("IOException caught on disconnected channel", e.getCause());
		} else if (e.getCause() instanceof IOException) {
			LOG.info("{} on Channel {}: {} ", e.getCause().getClass().getName(), this.description, e.getCause().getMessage());
			LOG.debug("StackTrace : ", e.getCause());
		} else {
			LOG.warn("{} on Channel {}: {} ", e.getCause().getClass().getName(), this.description, e.getCause().getMessage());
			LOG.warn("StackTrace : ", e.getCause());
		}
	}
}
