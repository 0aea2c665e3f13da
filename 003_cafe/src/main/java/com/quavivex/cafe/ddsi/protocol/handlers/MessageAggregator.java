/*
 * Gathers lists of RTPS sub-messages written downstream into one buffer per outgoing message and
 * writes that buffer to a fixed remote address, so several sub-messages share one header. Each
 * write request appends sub-messages after a leading header. It inserts context sub-messages only
 * when a sub-message's header differs from the previous one, and flushes early when the size limit
 * would be passed. Once the list is used up the buffer is flushed; run lets an executor call the
 * same flush. writeRequested and flushBuffer synchronize on this instance because both replace the
 * shared buffer.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.ddsi.entities.struct.ContentFilter2;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.InfoTimestamp;
import com.quavivex.cafe.ddsi.messages.header.RtpsHeaderCodec;
import com.quavivex.cafe.ddsi.messages.impl.AbstractSubMessage;
import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.slf4j.Logger;

public final class MessageAggregator extends SimpleChannelDownstreamHandler implements Runnable {
	private static final Logger LOG = LoggerHolder.PROTOCOL_LOG;
	private static int defaultBufferSize = 1000;

	private InetSocketAddress remoteAddress = null;

	/**
	 * Holds the message being built; flushBuffer swaps in a new buffer rather than clearing this
	 * one.
	 */
	private ChannelBuffer buffer;
	/**
	 * Kept from the last writeRequested so that flushBuffer, also reachable through run, has a
	 * context to write through; volatile so an executor thread sees it.
	 */
	private volatile ChannelHandlerContext ctx;
	private Channel channel;

	private ScheduledThreadPoolExecutor executor;
	private ScheduledFuture<?> flushTask;
	private DDSIConfiguration conf;
	
	/**
	 * Header of the last sub-message written into the current buffer, compared with each following
	 * one to decide which context sub-messages to insert.
	 */
	private RtpsHeader currentHeader;
	
	/**
	 * <p>Constructor for MessageAggregator.</p>
	 *
	 * @param channel a {@link org.jboss.netty.channel.Channel} object.
	 * @param remoteAddress a {@link java.net.InetSocketAddress} object.
	 * @param executor a {@link java.util.concurrent.ScheduledThreadPoolExecutor} object.
	 * @param conf a {@link com.quavivex.cafe.ddsi.utils.DDSIConfiguration} object.
	 */
	public MessageAggregator(Channel channel, InetSocketAddress remoteAddress, ScheduledThreadPoolExecutor executor, DDSIConfiguration conf) {
		this.channel = channel;
		this.remoteAddress = remoteAddress;
		this.executor = executor;
		this.conf = conf;

		// Byte order comes from SEND_ORDER; 1000 is only the starting capacity, and the buffer
		// grows as needed.
		buffer = new DynamicChannelBuffer(conf.SEND_ORDER.value, defaultBufferSize);
	}

	/** {@inheritDoc} */
	public final void run() {
		flushBuffer ();
	}

	private synchronized void flushBuffer () {
		if (buffer.readableBytes() > 0) {
			try {
				LOG.trace("Send an aggregated message");
				// Nothing is written when the buffer is empty, so an extra flush after the message
				// was already sent does nothing.
				Channels.write(ctx, channel.getCloseFuture(), buffer, remoteAddress);
			} catch (Throwable t) {
				LOG.error("Problem writting RTPS mesage", t);
			} finally {
				// Replaced even when the write throws, so a failed message is discarded rather
				// than sent again with the next one.
				buffer = new DynamicChannelBuffer(conf.SEND_ORDER.value, defaultBufferSize);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public final synchronized void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		this.ctx = ctx;
		
		try {
			List<?> list = (List<?>) e.getMessage();
			LOG.trace("Received "+list.size()+" subMessages to aggregate");
			Iterator<?> it = list.iterator();
			// An empty list makes this throw NoSuchElementException at once, which goes straight
			// to the flush handling below.
			AbstractSubMessage sm = (AbstractSubMessage) it.next();

			// Ends when the iterator runs out of sub-messages
			while (true) {
				buffer.markWriterIndex();
				// Taken before the header is written, so the size check can tell a sub-message
				// that overflows an empty message from one that only overflows a partly filled
				// one.
				boolean startsMessage = buffer.readableBytes() == 0;

				// A new message starts with four fixed bytes and the header taken from the first
				// sub-message; currentHeader is set to that sub-message's own context for the
				// comparisons that follow.
				if (buffer.readableBytes() == 0) {
					currentHeader = sm.getContext();

					buffer.writeByte(82);
					buffer.writeByte(84);
					buffer.writeByte(80);
					buffer.writeByte(83);
					
					RtpsHeaderCodec.writeHeader(buffer, currentHeader);

					if (currentHeader.secondaryGuidPrefix != null && 
							currentHeader.secondaryGuidPrefix != Guid.DEFAULT_PREFIX) {
						KeyHashEncoder.writeHeader(currentHeader,buffer);
					}
				}

				// Marks the point just after the header, so a failed or oversized sub-message is
				// rolled back without losing the header.
				buffer.markWriterIndex();
				try {
					RtpsHeader newHeader = sm.getContext();

					if (currentHeader.isDifferentBaseHeader(newHeader)) {
						ContentFilter2.write(newHeader, buffer);
					}

					if (currentHeader.isDifferentSecondaryGuid(newHeader)) {
						KeyHashEncoder.writeHeader(newHeader,buffer);
					}

					InfoTimestamp.write(newHeader, buffer);
					sm.writeTo(buffer);
					currentHeader = newHeader;
				} catch (Throwable t) {
					// Removes the partial bytes of a failing sub-message and leaves currentHeader
					// as it was; the loop then moves on, so that sub-message is skipped.
					buffer.resetWriterIndex();
					LOG.error("Problem writing sub-message", t);
				}

				// Example with a limit of 1400: a buffer holding 1000 bytes that grows to 1600 is
				// reset to 1000 and flushed, and the same sub-message is tried again at the start
				// of a new buffer.
				if (buffer.readableBytes() > conf.SENDER_MAXMESSAGESIZE.value) {
					// Too big: send what was aggregated so far and retry this sub-message in a new message
					buffer.resetWriterIndex();
					if (startsMessage) {
						// A sub-message that does not fit even in an empty message is dropped
						LOG.error("Sub-message exceeds SENDER_MAXMESSAGESIZE, dropped");
						buffer.clear();
						buffer.markWriterIndex();
						sm = (AbstractSubMessage) it.next();
					} else {
						// sm is not advanced here, so the next pass retries it in the fresh buffer
						// that flushBuffer created.
						flushBuffer ();
					}
				} else {
					buffer.markWriterIndex();
					sm = (AbstractSubMessage) it.next();
				}
			}

		} catch (NoSuchElementException nsee) {
			// The last mark sits just after the last accepted sub-message, so this reset keeps
			// every accepted byte.
			buffer.resetWriterIndex();

			// With an executor, a pending scheduled flush is cancelled and removed from the
			// executor's queue before this call flushes the buffer itself.
			if (executor != null) {
				if (0L <= 0L) {
					if (flushTask != null) {
						flushTask.cancel(false);
						executor.purge();
						flushTask = null;
					}
					flushBuffer();
				} else if (flushTask == null) {
					flushTask = executor.schedule(this, 0L, TimeUnit.NANOSECONDS);
				} else if (flushTask.getDelay(TimeUnit.NANOSECONDS) > 0L) {
					flushTask.cancel(false);
					executor.purge();
					flushTask = executor.schedule(this, 0L, TimeUnit.NANOSECONDS);
				} else {
					// Let the scheduled task run normally
				}
			} else {				
				flushBuffer ();
			}
		} catch (Throwable t) {
			// Rolls the buffer back to the last mark before rethrowing, so a partly written
			// sub-message is not sent later.
			buffer.resetWriterIndex();
			throw t;
		}
	}
}
