/*
 * Netty downstream handler that packs each list of submessages written to the channel into as few
 * RTPS messages as the configured maximum size allows, all sent to one remote address.
 * writeRequested fills one shared buffer: a message header first, then for each submessage any
 * header or key-hash changes relative to the previous one, its filter body and its bytes. When the
 * size limit is crossed, the last submessage is rolled back, the buffer is flushed, and the same
 * submessage starts the next message. flushBuffer writes the buffer and replaces it; it and
 * writeRequested synchronize on the handler, and run reaches the buffer only through flushBuffer.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.RemoteEndpoint;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.FilterExpression;
import com.quavivex.cafe.ddsi.messages.header.RtpsHeaderWriter;
import com.quavivex.cafe.ddsi.messages.impl.AbstractSubMessage;
import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.dcps.keys.KeyHashEncoder;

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

    private static final Logger LOG = Loggers.netLogger;
    private static int defaultBufferSize = 1000; // initial capacity of each
    // aggregation buffer

    private DDSIConfiguration conf;
	/**
	 * Holds the message being assembled. It is replaced after every flush, so this class never
	 * writes into a buffer already handed to the channel.
	 */
	private ChannelBuffer buffer;
    private Channel channel;
    private InetSocketAddress remoteAddress = null;
    /**
     * Captured on each writeRequested and used by flushBuffer; volatile, so a flush on a scheduler
     * thread sees the latest value. A flush before any write finds an empty buffer and never uses
     * it.
     */
    private volatile ChannelHandlerContext ctx;
	private ScheduledFuture<?> flushTask;
	private ScheduledThreadPoolExecutor scheduler;
	/**
	 * Context of the last submessage written; the next one is compared against it to decide which
	 * header and key-hash changes must be emitted.
	 */
	private RtpsHeader lastSubmessage;

    public MessageAggregator(Channel channel, InetSocketAddress remoteAddress,
            ScheduledThreadPoolExecutor scheduler, DDSIConfiguration conf) {
        this.channel = channel;
        this.remoteAddress = remoteAddress;
        this.scheduler = scheduler;
        this.conf = conf;
        // The first argument sets the byte order of everything written into the buffer.
        buffer = new DynamicChannelBuffer(conf.SEND_ORDER.value, defaultBufferSize);
    }

    @Override
    public final void run() {
            flushBuffer();
    }
    
    private synchronized void flushBuffer(){
        if(buffer.readableBytes() > 0){
            try {
                LOG.trace("Send an aggregated message");
                // Uses the channel's close future as the write future and sends to the fixed
                // remote address.
                Channels.write(ctx, channel.getCloseFuture(), buffer, remoteAddress);
               
            } catch (Throwable e) {
                LOG.error("Problem writting RTPS mesage", e);
            } finally {
                // The buffer is replaced even when the write throws, so a failed message is
                // dropped, not resent.
                buffer = new DynamicChannelBuffer(conf.SEND_ORDER.value, defaultBufferSize);
            }
        }
    }

    @Override
    public final synchronized void writeRequested(final ChannelHandlerContext ctx, final MessageEvent e)
            throws Exception {
        this.ctx = ctx;
        try {
            @SuppressWarnings("unchecked")
            List<AbstractSubMessage> msgs=(List<AbstractSubMessage>) e.getMessage();
            LOG.trace(new StringBuilder("Received ").append(msgs.size()).append(" subMessages to aggregate").toString());
            Iterator<AbstractSubMessage> it = msgs.iterator();
            // An empty list throws NoSuchElementException here and reaches the final flush with
            // nothing written.
            AbstractSubMessage m = it.next();
            for (;;) {
                buffer.markWriterIndex();
                // True when this pass begins a new message; below, it decides whether an oversized
                // submessage can move to a later message or must be dropped.
                final boolean startsMessage = buffer.readableBytes() == 0;
                if (buffer.readableBytes() == 0) { // Write RTPS header for the
                    // new message if the
                    // last message has been sent.
                    lastSubmessage = m.getContext();
                    // "RTPS" protocol magic
                    buffer.writeByte(82);
                    buffer.writeByte(84);
                    buffer.writeByte(80);
                    buffer.writeByte(83);
                    RtpsHeaderWriter.writeRtpsHeader(buffer, lastSubmessage);
                    // The key hash follows the header only when a destination prefix is set and is
                    // not the ZERO_PREFIX instance.
                    if (lastSubmessage.infoDstGuidPrefix != null && lastSubmessage.infoDstGuidPrefix != EntityKey.ZERO_PREFIX) {
                        KeyHashEncoder.writeKeyHash(lastSubmessage, buffer);
                    }
                }
                buffer.markWriterIndex();
                // Marks where the submessages start, so the size check can tell whether any
                // submessage sits in the buffer.
                final int headerEnd = buffer.writerIndex();
                for (;;) {
                    try {
                        RtpsHeader nextHeader = m.getContext();
                        // Header and key-hash data are written only when they differ from the
                        // previous submessage's, so consecutive submessages with the same context
                        // share them.
                        if (lastSubmessage.isDifferentFrom(nextHeader)) {
                            RemoteEndpoint.writeRtpsHeader(nextHeader, buffer);
                        }

                        if (lastSubmessage.hasDifferentSuffix(nextHeader)) {
                            KeyHashEncoder.writeKeyHash(nextHeader, buffer);
                        }

                        FilterExpression.writeFilterBody(nextHeader, buffer);

                        // Write down the submessage itself
                        m.writeTo(buffer);

                        lastSubmessage = nextHeader;
                    } catch (final Throwable e2) {
                        // A failed write is rolled back to the last mark and the loop moves on, so
                        // that submessage is left out.
                        buffer.resetWriterIndex();
                    }

                    // Send the message if its size is greater than the configured
                    // threshold.
                    if (buffer.readableBytes() > conf.SENDER_MAXMESSAGESIZE.value) {
                        buffer.resetWriterIndex();
                        // The flush is skipped only when this pass started a new message and
                        // nothing but its header is in the buffer.
                        if (buffer.writerIndex() > headerEnd || !startsMessage) {
                            flushBuffer();
                            break;
                        }
                        // A submessage too large even for an empty message is dropped
                        LOG.error("Submessage exceeds maximum message size, dropped");
                        m = it.next();
                    } else {
                        // else continue
                        buffer.markWriterIndex();
                        m = it.next();
                    }
                }
            }
        } catch (NoSuchElementException e2) {//the set has been read, flush 
            // Running out of submessages is the normal exit from both loops. The reset removes
            // nothing committed, because the mark already sits after the last kept submessage.
            buffer.resetWriterIndex();

            // With or without a scheduler, a list that is fully consumed ends with an immediate
            // flush. Any pending flush task is cancelled first.
            if (this.scheduler == null) {
                flushBuffer();
            } else {
                long nanos = 0;
                if (nanos <= 0) {
                    if (this.flushTask != null) {
                        this.flushTask.cancel(false); // leave running if
                        // in progress
                        this.scheduler.purge();
                        this.flushTask = null;
                    }
                    flushBuffer();
                } else {
                    if (this.flushTask == null) {
                        this.flushTask = this.scheduler.schedule(this, nanos, TimeUnit.NANOSECONDS);
                    } else {
                        long remainingDelay = this.flushTask.getDelay(TimeUnit.NANOSECONDS);
                        if (remainingDelay > nanos) {
                            this.flushTask.cancel(false); // leave running
                            // if in progress
                            this.scheduler.purge();
                            this.flushTask = this.scheduler.schedule(this, nanos, TimeUnit.NANOSECONDS);
                        }
                    }
                }
            }

        } catch (Throwable e1) {
            // Any other failure resets the writer index to its last mark and is rethrown to the
            // caller.
            buffer.resetWriterIndex();
            throw e1;
        }
    }
}
