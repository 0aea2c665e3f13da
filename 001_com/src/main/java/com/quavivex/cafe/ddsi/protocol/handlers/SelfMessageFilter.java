/*
 * Drops upstream messages whose sender socket address equals the local address and passes every
 * other message on.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import java.net.InetSocketAddress;

import com.quavivex.cafe.ddsi.utils.Loggers;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;

/**
 * Filter class for the multicast socket: drops the messages received from the
 * local address.
 */
public final class SelfMessageFilter extends SimpleChannelUpstreamHandler {

	private static final Logger LOG = Loggers.LOGGER_NETWORK;
	private InetSocketAddress localAddress = null;

	public SelfMessageFilter(InetSocketAddress localAddress){
		this.localAddress = localAddress;
	}
	
	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {

		// Matches address and port together; a null local address disables filtering.
		if (localAddress != null && localAddress.equals(e.getRemoteAddress())) {
			LOG.trace("Skiped Message from myself ({})", e.getRemoteAddress());
		} else {
			ctx.sendUpstream(e);
		}
	}

}
