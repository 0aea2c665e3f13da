/*
 * Sits in a channel pipeline as a pass-through upstream handler that logs each lifecycle event and
 * received message under a label, then forwards the event unchanged. The label is the given name
 * plus an address suffix: "(?)" until the channel binds, then the local address, or a group and
 * port once updateMulticastLabel is called. exceptionCaught logs by cause type and does not
 * forward the exception event.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.utils.LoggerHolder;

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

public class ChannelLogger extends SimpleChannelUpstreamHandler {
	private final static Logger LOG = LoggerHolder.CHANNEL_LOG ;	
	private String name ;
	/**
	 * Placeholder until channelBound or updateMulticastLabel supplies an address; for example, the
	 * name "udp" gives the label "udp(?)".
	 */
	private String addressSuffix = "(?)";
	private String label ;
	
	
	public ChannelLogger (String name) {
		super();
		this.name = name ;
		this.label = name + addressSuffix;
	}
	
	private void updateLabel (SocketAddress address) {
		addressSuffix = "("+ address + ")";
		this.label = name + addressSuffix;
	}
	
	public final void updateMulticastLabel (InetAddress address, int port) {
		// Logged before the suffix changes, so this line still shows the previous label.
		LOG.trace("Channel {} joined multicast group {}", label, address);
	
		addressSuffix = "("+address+":"+port+")";
		this.label = name + addressSuffix;	
	}

	@Override
	public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		LOG.trace("A new channel {} is open", label);
		// Every handler here forwards its event so handlers further up still see it; leaving out
		// this call would stop the event at this handler.
		ctx.sendUpstream(e);
	}

	@Override
	public void channelBound(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		SocketAddress local = e.getChannel().getLocalAddress();
		
		// Refreshes the label before logging so this message and all later ones carry the bound
		// local address.
		updateLabel(local);
		
		LOG.trace("Channel {} is bound to local address {}", label, e.getChannel().getLocalAddress());
		ctx.sendUpstream(e);
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		LOG.debug("Channel {} is connected to remote address {}", label, e.getChannel().getRemoteAddress());
		ctx.sendUpstream(e);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		LOG.trace("Channel {} received message from {}", label, e.getChannel().getRemoteAddress());
		ctx.sendUpstream(e);	
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx,
			ChannelStateEvent e) throws Exception {
		LOG.debug("Channel {} is disconnected from {}", label, e.getChannel().getRemoteAddress());
		ctx.sendUpstream(e);
	}

	@Override
	public void channelUnbound(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		LOG.trace("Channel {} is undbound from {}", label, e.getChannel().getLocalAddress());
		ctx.sendUpstream(e);
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		LOG.trace("Channel {} is closed", label);
		ctx.sendUpstream(e);
	}
	
	@Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
            throws Exception {
		
		// The order matters because ConnectException, BindException and ClosedChannelException are
		// all IOExceptions; moving the generic IOException branches up would swallow them.
		if (e.getCause() instanceof ConnectException) {
			LOG.warn("Connection failed to {}",e.getChannel().getRemoteAddress());
		} else if (e.getCause() instanceof ClosedChannelException) {
			LOG.warn("Remote host {} closed the connection",e.getChannel().getRemoteAddress());
		} else if (e.getCause() instanceof BindException) {
			LOG.trace("Binding failed : {}", e.getCause().getMessage());
		} else if (e.getCause() instanceof IOException && ! e.getChannel().isConnected()) {
			LOG.trace("IOException caught on disconnected channel", e.getCause());
		} else if (e.getCause() instanceof IOException) {
			LOG.info("{} on Channel {}: {} ", e.getCause().getClass().getName(), label, e.getCause().getMessage());
			LOG.debug("StackTrace : ", e.getCause());
		} else { 
			LOG.warn("{} on Channel {}: {} ", e.getCause().getClass().getName(), label, e.getCause().getMessage());
			LOG.warn("StackTrace : ", e.getCause());
		}
    }
}
