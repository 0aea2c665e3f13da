/*
 * Filters incoming UDP datagrams. Each datagram is copied into a new buffer and passed upstream
 * only if it starts with the RTPS magic, with the reader index left just after those four bytes.
 * Other datagrams are dropped with a debug log. getInstance returns one lazily created instance,
 * and the handler keeps no per-connection fields.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.messages.utilities.RtpsConstants;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.SystemUtils;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.slf4j.Logger;

public class UdpConnectionHandler extends SimpleChannelUpstreamHandler 
{
	private static UdpConnectionHandler instance = null;
	private static final Logger LOG = Loggers.LOGGER_NETWORK;
	
	public static UdpConnectionHandler getInstance()
	{
		if(instance == null)
			instance = new UdpConnectionHandler();
		return instance;
	}
		
	private UdpConnectionHandler() {}
	
	@Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
	        throws Exception {
		LOG.trace("[ Message received ]");
		ChannelBuffer fullbuffer = (ChannelBuffer) e.getMessage();
		int packetSize = fullbuffer.readableBytes();
		//allocate a buffer rounded up to a power of 2
		ChannelBuffer buffer = new DynamicChannelBuffer(SystemUtils.pow2roundup(packetSize));
		//copy the received packet into it
		fullbuffer.readBytes(buffer, packetSize);
		// checkRTPSHeader advances the reader index by 4; readInt throws if the datagram has fewer
		// than 4 bytes.
		if(checkRTPSHeader(buffer)) {
			LOG.trace("-RECEIVED RTPS Message!-");
	    	ctx.sendUpstream(new UpstreamMessageEvent(e.getChannel(), buffer, e.getRemoteAddress()));
		} else {
			LOG.debug("-Data received is not a RTPS Message!-");
		}
    }
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
	        throws Exception {
		// Exceptions on a closed channel are only traced, not passed on.
		if(e.getChannel().isOpen()) {
			ctx.sendUpstream(e);
		} else {
			LOG.trace("Intercepted {} in UdpConnectionHandler (channel is closed)", e.getCause());
		}
	}
	
	private boolean checkRTPSHeader(ChannelBuffer buffer)
    {
        return (buffer.readInt() == RtpsConstants.RTPS_MAGIC); // RTPS header in big-endian encoding
    }
}
