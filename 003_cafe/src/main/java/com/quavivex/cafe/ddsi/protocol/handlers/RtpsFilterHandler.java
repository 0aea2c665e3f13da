/*
 * Passes upstream only those received buffers whose first four bytes equal the RTPS magic, each
 * copied into a new dynamic buffer; other data is logged at debug and dropped. getInstance hands
 * out one shared instance.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.utils.BufferAllocator;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.slf4j.Logger;

public final class RtpsFilterHandler extends SimpleChannelUpstreamHandler {
	private static final Logger LOG = LoggerHolder.PROTOCOL_LOG;
	
	private static RtpsFilterHandler instance = null;
	
	public static RtpsFilterHandler getInstance() {
		if (instance == null) {
			instance = new RtpsFilterHandler();
		}
		return instance;
	}
	
	private RtpsFilterHandler() { }
	
	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		LOG.trace("[ Message received ]");
		
		ChannelBuffer cb = (ChannelBuffer) e.getMessage();

		int size = cb.readableBytes();
		ChannelBuffer buffer = new DynamicChannelBuffer(BufferAllocator.capacityFor(size));
		
		// Copying drains cb and gives later handlers a buffer of their own whose reader index
		// starts at zero.
		cb.readBytes(buffer, size);
		
		// The check reads four bytes, so the buffer sent upstream begins right after the magic; a
		// buffer shorter than four bytes makes readInt throw IndexOutOfBoundsException out of this
		// method.
		if (isRtpsMessage(buffer)) {
			LOG.trace("-RECEIVED RTPS Message!-");
			ctx.sendUpstream(new UpstreamMessageEvent(e.getChannel(), buffer, e.getRemoteAddress()));
		} else {
			LOG.debug("-Data received is not a RTPS Message!-");
		}
	}
	
	private static boolean isRtpsMessage (ChannelBuffer buffer) {
		// 1381257299 is the "RTPS" magic as a big-endian int
		if (buffer.readInt() == 1381257299) {
			return true;
		}
		return false;
	}
}
