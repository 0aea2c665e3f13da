package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.utils.BufferHelper;
import com.quavivex.cafe.ddsi.utils.FifoCompositeChannelBuffer;
import com.quavivex.cafe.ddsi.utils.Loggers;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.slf4j.Logger;

public class TcpConnectionHandler extends SimpleChannelUpstreamHandler {

	private final static Logger LOG = Loggers.LOGGER_NETWORK;

	// Buffer of pending message
	FifoCompositeChannelBuffer pendingBuffer = new FifoCompositeChannelBuffer();

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		// Extract the received buffer
		ChannelBuffer receivedBuffer = (ChannelBuffer) e.getMessage();

		if (LOG.isTraceEnabled()) {
			LOG.trace(
					"[ Buffer received ({} bytes)]: {}",
					receivedBuffer.readableBytes(),
					BufferHelper.BufferToReadableString(receivedBuffer));
		}

		// Append the received bytes to the end of pending buffers
		pendingBuffer.add(receivedBuffer);

		boolean remaining_msg = true;
		while (remaining_msg) {
			// Check if nb bytes received is more than header size
			if (pendingBuffer.readableBytes() < 28) {
				LOG.trace("[ Header not complete yet (less than 28 byes) ]");
				break;
			}

			// Check that it starts with a RTPS header...
			else if (!hasRTPSHeader(pendingBuffer)) {
				LOG.warn("Received a TCP message which doesn't start with a RTPS header. Connected entity is probably not DDS. Closing connection...");
				ctx.getChannel().close();
				// ... and flush all pending bytes
				pendingBuffer.clear();
				break;
			} else {

				// Extract size of DDSI message
				pendingBuffer.readerIndex(21); // = 20 (RTPS header)
				// + 1 (skip type code)
				byte flags = pendingBuffer.readByte();
				pendingBuffer.readerIndex(24);
				long msgsize;

				if ((flags & 0x01) != 0)
					msgsize = //
					((pendingBuffer.readByte() & 0xFF)) | //
							((pendingBuffer.readByte() & 0xFF) << 8) | //
							((pendingBuffer.readByte() & 0xFF) << 16) | //
							((pendingBuffer.readByte() & 0xFF) << 24); //
				else
					msgsize = ((pendingBuffer.readByte() & 0xFF) << 24) | //
							((pendingBuffer.readByte() & 0xFF) << 16) | //
							((pendingBuffer.readByte() & 0xFF) << 8) | //
							(pendingBuffer.readByte() & 0xFF); //

				LOG.trace("[ Received message size : {} ]", msgsize);

				// Check that message can fit in an array in memory
				if (msgsize > Integer.MAX_VALUE) {
					LOG.warn(
							"Received a TCP message announcing a DDS message size greater than MAX_INT ({} > {}). Dropping it...",
							msgsize, Integer.MAX_VALUE);
					throw new InternalError("Message too big to fit in buffer");
				}

				pendingBuffer.readerIndex(0);

				// If not enough bytes
				if (pendingBuffer.readableBytes() < msgsize) {
					LOG.trace(
							"[ Message is not complete yet (less than {} announced byes) ]",
							msgsize);
					break;
				} else {
					// Extract message
					ChannelBuffer message = pendingBuffer.slice(0, (int) msgsize);
					pendingBuffer.readerIndex((int) msgsize);
					LOG.trace(
							"[ Extracted message of {} bytes ({} bytes remaining)]",
							msgsize, pendingBuffer.readableBytes());
					// Remove TCP header size
					message.skipBytes(4);

					LOG.trace("[ send message to upstream ({} bytes) ]", msgsize);
					ctx.sendUpstream(new UpstreamMessageEvent(e.getChannel(), message,
							e.getRemoteAddress()));

					LOG.trace("[ discard read bytes ]");
					pendingBuffer.discardReadBytes(); // Clean previous read data
					// from pending buffers

					LOG.trace("[ {} bytes left to read ]",
							pendingBuffer.readableBytes());
				}
			}
		}
		LOG.trace("[ Wait next TCP message ]");
	}

	/*
	 * Method checking the typical RTPS signature.
	 */
	private boolean hasRTPSHeader(ChannelBuffer buffer) {

		int header;
		header = buffer.readInt();
		return header == 0x52545053;
	}
}
