/*
 * Netty upstream handler that copies each received buffer and checks its first four bytes against
 * a fixed marker. Matching data is forwarded up the pipeline, and the rest is dropped with a debug
 * log. One shared instance is obtained through getInstance.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.utils.PlatformSupport;
import com.quavivex.cafe.ddsi.utils.Loggers;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.slf4j.Logger;

public final class RtpsMessageHandler extends SimpleChannelUpstreamHandler {

	/**
	 * Static Reference to the singleton instance
	 */
	private static RtpsMessageHandler instance = null;

	/**
	 * Logger used in this class
	 */
	private static final Logger LOG = Loggers.netLogger;

	/**
	 * Return the singleton instance of the RTPS message test handler (create one if necessary)
	 *
	 * @return the RTPS message test handler
	 */
	public static RtpsMessageHandler getInstance() {
		// Creates the shared instance on the first call; later calls return the same object.
		if (RtpsMessageHandler.instance == null) {
			RtpsMessageHandler.instance = new RtpsMessageHandler();
		}
		return RtpsMessageHandler.instance;
	}

	/**
	 * Default Constructor
	 */
	private RtpsMessageHandler() {

	}

	@Override
	public final void messageReceived(final ChannelHandlerContext ctx, final MessageEvent message) throws Exception {
		LOG.trace("[ Message received ]");
		final ChannelBuffer buffer = (ChannelBuffer) message.getMessage();
		final int readableBytes = buffer.readableBytes();
		// The copy is sized from PlatformSupport.nextPowerOfTwo of the readable byte count, and
		// readBytes below drains the incoming buffer into it.
		final ChannelBuffer b = new DynamicChannelBuffer(PlatformSupport.nextPowerOfTwo(readableBytes));
		buffer.readBytes(b, readableBytes);
		// readInt consumes the first four bytes, so the forwarded buffer starts just after the
		// marker. Fewer than four readable bytes make readInt throw, which ends in
		// exceptionCaught.
		final boolean isRtpsMessage = b.readInt() == 0x52545053;
		if (isRtpsMessage) {
			LOG.trace("-RECEIVED RTPS Message!-");
			// A new event carries the copy together with the original channel and sender address,
			// so later handlers still see the sender.
			ctx.sendUpstream(new UpstreamMessageEvent(message.getChannel(), b, message.getRemoteAddress()));
		} else {
			LOG.debug("-Data received is not a RTPS Message!-");
		}
	}

	@Override
	public final void exceptionCaught(final ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {

		// On an open channel the exception continues upstream; once the channel is closed it is
		// only logged at trace level.
		if (e.getChannel().isOpen()) {
			ctx.sendUpstream(e);
		} else {
			LOG.trace("Intercepted {} in UdpConnectionHandler (channel is closed)", e.getCause());
		}
	}

	private static boolean isRtpsMessage(ChannelBuffer buff) {
		boolean isRtpsMessage = buff.readInt() == 0x52545053;
		return isRtpsMessage;
	}
}
