/*
 * Packs lists of outgoing submessages into size-bounded RTPS messages in one growing buffer and
 * writes them down the Netty pipeline. writeRequested starts each message with the "RTPS" tag, the
 * header from HeaderEncoder and an 8-byte placeholder. It then appends submessages, writing header
 * and key-hash parts only when they differ from the previous submessage's context. Past
 * SENDER_MAXMESSAGESIZE it rewinds, flushes and starts a new message; when the list runs out it
 * flushes at once. flushBuffer fills the placeholder, writes the buffer and replaces it.
 * writeRequested, flushBuffer and setChannel are synchronized on the instance and share buffer,
 * lastSubMessage, ctx and flushTask.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.RemoteEndpoint;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.FilterExpression;
import com.quavivex.cafe.ddsi.messages.header.HeaderEncoder;
import com.quavivex.cafe.ddsi.messages.impl.AbstractSubMessage;
import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.dcps.keys.KeyHashEncoder;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;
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

public final class RtpsMessageAggregator
extends SimpleChannelDownstreamHandler
implements Runnable {

    private static final Logger LOG =
            Loggers.netLogger;
    /**
     * Offset of the placeholder that flushBuffer overwrites; the "RTPS" tag plus HeaderEncoder's
     * output must span exactly these 20 bytes for the fill to land on it.
     */
    private static final int headerOffset = 20;

    /**
     * Initial capacity of every new buffer; DynamicChannelBuffer grows past it as bytes are
     * written.
     */
    private static int defaultBufferSize = 1000;
    private DDSIConfiguration conf;
    private ChannelBuffer buffer;

    private Channel channel;
    private InetSocketAddress remoteAddress;

    /**
     * Set on each writeRequested and read by flushBuffer for the channel-open check and the write.
     */
    private volatile ChannelHandlerContext ctx;
    /**
     * Pending scheduled flush; writeRequested cancels and clears it before an immediate flush.
     */
    private ScheduledFuture<?> flushTask;

    private ScheduledThreadPoolExecutor executor;

    /**
     * Context of the last header parts written, so the next submessage writes only what changed;
     * reset to the first submessage's context at the start of each message.
     */
    private RtpsHeader lastSubMessage;

    public RtpsMessageAggregator(
            ScheduledThreadPoolExecutor executor,
            DDSIConfiguration conf) {
        this.channel = null;
        this.executor = executor;
        this.conf = conf;
        this.buffer = new DynamicChannelBuffer(conf.SEND_ORDER.value, defaultBufferSize);
    }



    /**
     * Lets the handler be scheduled on the executor as a flush.
     */
    @Override
    public final void run() {
        flushBuffer();
    }

    public final synchronized void setChannel(Channel channel) {
        this.channel = channel;
    }

    @SuppressWarnings("deprecation")
    private synchronized void flushBuffer() {
        // An empty buffer is neither sent nor replaced.
        if (this.buffer.readableBytes() > 0) {
            try {
                LOG.trace("Send an aggregated message");
                // The whole message length, tag and header included, goes into the placeholder at
                // offset 24; e.g. a 300-byte buffer gets 0x81, the endian byte, 0x00, 0x04, then
                // 300 in the buffer's byte order.
                int length = this.buffer.writerIndex();
                // fill in the placeholder sub-message reserved after the RTPS header
                this.buffer.setByte(headerOffset, 0x80 &0xff | 0x01 );
                // The second byte matches the byte order the buffer was created with: 1 for
                // little-endian, 0 for big-endian.
                if (this.buffer.order().equals(ByteOrder.LITTLE_ENDIAN)) {
                    this.buffer.setByte(headerOffset + 1, 0x01);
                } else {
                    this.buffer.setByte(headerOffset + 1, 0x00);
                }
                this.buffer.setByte(headerOffset + 2, 0x00 );
                this.buffer.setByte(headerOffset + 3, 0x04 );
                this.buffer.setInt(headerOffset + 4, length );
                // Nothing is written to a closed channel, yet the buffer is still replaced in
                // finally, so its contents are lost.
                if (ctx.getChannel().isOpen()) {
                    // The write's future is the close future of the channel passed to setChannel.
                    Channels.write(ctx, channel.getCloseFuture(), this.buffer, null);
                }
            } catch (Throwable ex) {
                LOG.error("Problem writting RTPS message", ex);
            } finally {
                // Replaced even after a failed write, so a failed message is dropped rather than
                // kept for the next flush.
                this.buffer = new DynamicChannelBuffer(conf.SEND_ORDER.value, defaultBufferSize);
            }
        }
    }

    @Override
    public final synchronized void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Kept for flushBuffer, including flushes run later from the executor.
        this.ctx = ctx;
        try {
            // The message must be a List of AbstractSubMessage; an empty list makes it.next()
            // throw at once and leads straight to the flush path.
            List<AbstractSubMessage> messages = (List<AbstractSubMessage>) e.getMessage();
            LOG.trace("Received " + messages.size() + " subMessages to aggregate");
            Iterator<AbstractSubMessage> it = messages.iterator();
            AbstractSubMessage nextSubMessage = it.next();
            //----- sub-message loop ---->
            while (true) {
                // Lets the final catch rewind a header that failed halfway.
                this.buffer.markWriterIndex();
                this.lastSubMessage = nextSubMessage.getContext();
                this.buffer.writeByte('R');
                this.buffer.writeByte('T');
                this.buffer.writeByte('P');
                this.buffer.writeByte('S');
                HeaderEncoder.writeRtpsHeader(this.buffer, this.lastSubMessage);
                // placeholder sub-message, filled in when the buffer is flushed
                this.buffer.writeLong((long)0);
                // The key hash is written only for a set destination prefix that is not the
                // ZERO_PREFIX instance; the test is by reference.
                if ((this.lastSubMessage.infoDstGuidPrefix != null) &&
                        (this.lastSubMessage.infoDstGuidPrefix != EntityKey.ZERO_PREFIX)) {
                    KeyHashEncoder.writeKeyHash(lastSubMessage, this.buffer);
                }
                //----- rtps Header ---->
                this.buffer.markWriterIndex();
                // Position just after the per-message header; a writer index beyond it means this
                // message holds at least one submessage.
                final int headerEnd = this.buffer.writerIndex();

                RtpsHeader currentHeader;
                while (true) {
                    try {
                        currentHeader = nextSubMessage.getContext();
                        // Runs of submessages with the same context share one set of header and
                        // key-hash parts.
                        if (this.lastSubMessage.isDifferentFrom(currentHeader)) {
                            RemoteEndpoint.writeRtpsHeader(currentHeader, this.buffer);
                        }
                        if (this.lastSubMessage.hasDifferentSuffix(currentHeader)) {
                            KeyHashEncoder.writeKeyHash(currentHeader, this.buffer);
                        }
                        FilterExpression.writeFilterBody(currentHeader, buffer);
                        nextSubMessage.writeTo(this.buffer);
                        // Updated only after a full write, so a submessage that threw does not
                        // change what the next one compares against.
                        this.lastSubMessage = currentHeader;
                        //----- rtps Header ----<
                    } catch (Throwable ex) {
                        // on failure, go on with the size check
                        this.buffer.resetWriterIndex();
                    }
                    // The check runs after the submessage is written. When it overflows, the
                    // rewind drops that submessage, the rest is flushed, and the outer loop writes
                    // it again after a new header, because nextSubMessage was not advanced. A
                    // submessage that overflows a message holding nothing else is dropped.
                    if (this.buffer.readableBytes() > conf.SENDER_MAXMESSAGESIZE.value) {
                        // we have to reset the buffer index as we refused the last message;
                        // then we can flush the content to the socket, and create a new buffer;
                        this.buffer.resetWriterIndex();
                        if (this.buffer.writerIndex() > headerEnd) {
                            this.flushBuffer();
                            break;
                        }
                        // Falls through to mark and advance, so the next submessage goes into the
                        // same still-empty message.
                        LOG.error("Submessage exceeds maximum message size, dropped");
                    }
                    // if there is no index reset, everything went fine
                    this.buffer.markWriterIndex();
                    // Throws NoSuchElementException once the list is used up, which ends both
                    // loops.
                    nextSubMessage = it.next();
                }
                //<---- sub-message loop ----
            }
        } catch (NoSuchElementException ex) {
            // this is the way to exit the loop above if there are no more
            // messages to aggregate
            this.buffer.resetWriterIndex();
            if (this.executor != null) {
                // delay is zero, so the first branch runs: any pending task is cancelled and
                // purged from the executor, and the buffer is flushed on this thread.
                long delay = 0L;
                if (delay <= 0L) {
                    if (this.flushTask != null) {
                        this.flushTask.cancel(false);
                        this.executor.purge();
                        this.flushTask = null;
                    }
                    this.flushBuffer();
                } else if (this.flushTask == null) {
                    this.flushTask = this.executor.schedule(this,
                            0, TimeUnit.NANOSECONDS);
                } else if (this.flushTask.getDelay(TimeUnit.NANOSECONDS) > 0) {
                    this.flushTask.cancel(false);
                    this.executor.purge();
                    this.flushTask = this.executor.schedule(this,
                            0, TimeUnit.NANOSECONDS);
                }
            } else {
                // Without an executor the buffer is also flushed on this thread.
                this.flushBuffer();
            }
        } catch (Throwable ex) {
            // Drops partly written bytes back to the last mark before rethrowing.
            this.buffer.resetWriterIndex();
            throw ex;
        }
    }

}
