/*
 * Splits a TCP byte stream into whole RTPS messages. Each received buffer is appended to
 * tcpBuffer, and a loop then checks the four-byte marker and reads the declared length from bytes
 * 24 to 27. Once that many bytes are present, the message minus its marker is sent upstream as its
 * own event and discarded, and the loop tries the next one. Incomplete data stays in tcpBuffer
 * until later calls bring the rest. A missing marker or a length below 28 closes the channel.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.utils.BufferHelper;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.ReceiveBuffer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.slf4j.Logger;

/**
 * The Class RtpsTcpFrameHandler.
 */
public final class RtpsTcpFrameHandler extends SimpleChannelUpstreamHandler {
	
	/** The Constant LOG. */
	private final static Logger LOG = Loggers.netLogger;

    /** The tcp buffer where TCP messages are accumulated. */
    ReceiveBuffer tcpBuffer = new ReceiveBuffer();

	/* (non-Javadoc)
	 * @see org.jboss.netty.channel.SimpleChannelUpstreamHandler#messageReceived(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.MessageEvent)
	 */
	@Override
	public final synchronized void messageReceived(
			final ChannelHandlerContext ctx,
			final MessageEvent e) throws Exception {
		final ChannelBuffer exCh = (ChannelBuffer) e.getMessage();
		
		if(LOG.isTraceEnabled()) {
			LOG.trace("[ Buffer received ({} bytes)]: {}", exCh.readableBytes(),BufferHelper.BufferToReadableString(exCh));
		}
		tcpBuffer.append(exCh);
		
		// The loop lets one TCP read that holds several messages produce several upstream events.
		// It exits on incomplete data, a bad marker or a bad length.
		while(true) {
		// Check if we still have an entire header (28 bytes).
		if(tcpBuffer.readableBytes() < 28) {
			LOG.trace("[ Header not complete yet (less than 28 byes) ]");
			break;
		}
		// Check RTPS marker
		if(!hasRtpsMagic(tcpBuffer)) {
			LOG.warn("Received a TCP message which doesn't start with a RTPS header. Closing the connexion...");
			if(LOG.isDebugEnabled()) 
				LOG.debug("Content of buffer when non-RTPS message detected: {}",
						tcpBuffer.contentToString());
			// Clearing after close drops everything accumulated, so none of it is parsed again.
			ctx.getChannel().close();
			tcpBuffer.clear();
			break;
		}
		// Read the flags of the first submessage; bit 0 selects the byte order of the size
		int nextSubMessageBytePos = 21;
		// The reader index is set absolutely here, so the four bytes consumed by hasRtpsMagic do
		// not shift the offsets.
		tcpBuffer.readerIndex(nextSubMessageBytePos);
		byte nextSubMessageFlags = tcpBuffer.readByte();
		boolean isPad = (nextSubMessageFlags & 1) != 0;
		// Read actual message size		
		tcpBuffer.readerIndex(24);
		long expectedMsgSize;
		// Example: bytes 40 00 00 00 at offsets 24 to 27 give 64 when the flag bit is set
		// (little-endian) and 1073741824 when it is clear (big-endian). The 0xffffffffL mask keeps
		// the value unsigned.
		if (isPad) {
			expectedMsgSize = (
					tcpBuffer.readByte()  & 0xff | 
					(tcpBuffer.readByte() & 0xff) << 8 |
					(tcpBuffer.readByte() & 0xff) << 16 |
					(tcpBuffer.readByte() & 0xff) << 24) & 0xffffffffL;
		}
		else {
		expectedMsgSize = 
				((tcpBuffer.readByte() & 0xff) << 24 |
				(tcpBuffer.readByte() & 0xff) << 16 |
				(tcpBuffer.readByte() & 0xff) << 8 |
				 tcpBuffer.readByte() & 0xff) & 0xffffffffL;
		}
		LOG.trace("[ Received message size : {} ]", expectedMsgSize);
		// A length below 28 cannot even cover the header that was parsed to find it, so the
		// connection is closed rather than waiting for more data.
		if(expectedMsgSize < 28) {
			LOG.warn("Received a TCP message announcing a DDS message size smaller than its header ({} < 28). Closing the connexion...", expectedMsgSize);
			ctx.getChannel().close();
			tcpBuffer.clear();
			break;
		}
		// Lengths above Integer.MAX_VALUE cannot be cast to int for the slice below, so this
		// throws out of the handler instead.
		if(expectedMsgSize > Integer.MAX_VALUE) {
			LOG.warn("Received a TCP message announcing a DDS message size greater than MAX_INT ({} > {}). Dropping it...", expectedMsgSize, Integer.MAX_VALUE);
			throw new java.lang.InternalError("Message too big to fit in buffer");
		}
		// The index goes back to the message start so the completeness check and the slice both
		// measure from its first byte.
		tcpBuffer.readerIndex(0); // Reset the reader index
		
		if(tcpBuffer.readableBytes() < expectedMsgSize) {
			LOG.trace("[ Message is not complete yet (less than {} announced byes) ]", expectedMsgSize);			
			break;
		}

		ChannelBuffer chunk = tcpBuffer.slice(0,(int)expectedMsgSize);
		// Moving the reader index past the message marks it as consumed, so discardReadBytes below
		// removes exactly this message.
		tcpBuffer.readerIndex((int) expectedMsgSize);
		LOG.trace("[ Extracted message of {} bytes ({} bytes remaining)]", expectedMsgSize, tcpBuffer.readableBytes());
		
		// Skipping the marker means the next handler's buffer starts at the protocol version
		// bytes.
		chunk.skipBytes(4); // skip the RTPS marker
		LOG.trace("[ send message to upstream ({} bytes) ]", expectedMsgSize);
		ctx.sendUpstream(
				new UpstreamMessageEvent(
						e.getChannel(), chunk, e.getRemoteAddress()));
		LOG.trace("[ discard read bytes ]");
		tcpBuffer.discardReadBytes();
		LOG.trace("[ {} bytes left to read ]", tcpBuffer.readableBytes());
		}
		LOG.trace("[ Wait next TCP message ]");		
	}
	
	/* (non-Javadoc)
	 * @see org.jboss.netty.channel.SimpleChannelUpstreamHandler#exceptionCaught(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.ExceptionEvent)
	 */
	@Override
	public final void exceptionCaught(final ChannelHandlerContext ctx,
			final ExceptionEvent e) throws Exception {
		// Exceptions are forwarded only while the channel is open; once it is closed they are
		// traced here and go no further.
		if(e.getChannel().isOpen())
			ctx.sendUpstream(e);
		else {
			LOG.trace("Intercepted {} in UdpConnectionHandler (channel is closed)", e.getCause());
		}
	}
	

	
	/**
	 * Reads the int at the current reader index and advances the index by 4; messageReceived
	 * repositions the index explicitly afterwards.
	 */
	private static boolean hasRtpsMagic(final ChannelBuffer exCh) {
		// "RTPS" is encoded as 0x52, 0x54, 0x50, 0x53
		boolean loaded = (exCh.readInt() == 0x52545053);
		return loaded;
	}

}
