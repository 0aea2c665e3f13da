/*
 * Packs lists of RTPS sub-messages written down a Netty pipeline into one shared buffer and sends
 * it to a single remote address. writeRequested pulls sub-messages through nextSubMessage and lets
 * the subclass start the message through writeSubMessage. It inserts a header sub-message whenever
 * the sender's guid prefix, protocol version or vendor id changes, and appends each sub-message
 * while the buffer stays within the maximum size. flushBuffer hands the filled buffer to
 * sendBuffer and replaces it. flushBuffer runs at the end of each list, when the size limit is
 * hit, and from run() when scheduled on the executor. The buffer, lastHeader and flushTask are
 * shared state guarded by the instance lock, and non-list messages pass straight through as raw
 * buffers.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.impl.AbstractSubMessage;
import com.quavivex.cafe.ddsi.messages.impl.MessageHeader;
import com.quavivex.cafe.ddsi.messages.impl.TimestampCodec;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.utils.history.HeartbeatHandler;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.Arrays;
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

public abstract class MessageAggregator extends SimpleChannelDownstreamHandler implements Runnable {

    protected static final Logger LOG = Loggers.netLogger;
    protected static int defaultBufferSize = 1000;
    protected DDSIConfiguration conf;
    protected ChannelBuffer buffer;
    protected Channel channel;
    protected InetSocketAddress remoteAddress = null;
    /**
     * Set on each write request and read by sendBuffer implementations, which may run on the
     * executor thread through run(), hence volatile.
     */
    protected volatile ChannelHandlerContext ctx;
    protected ScheduledFuture<?> flushTask;
    protected ScheduledThreadPoolExecutor executor;
    /**
     * Header of the last sub-message put in the buffer. The comparisons in writeRequested
     * dereference it right after writeSubMessage, so writeSubMessage must leave it non-null.
     */
    protected MessageHeader lastHeader;

    public MessageAggregator(Channel channel, InetSocketAddress remoteAddress, ScheduledThreadPoolExecutor executor, DDSIConfiguration conf) {
        this.channel = channel;
        this.remoteAddress = remoteAddress;
        this.executor = executor;
        this.conf = conf;
        // Byte order comes from the configuration and the header flags follow it; the dynamic
        // buffer grows past the initial 1000 bytes as needed.
        buffer = new DynamicChannelBuffer(conf.SEND_ORDER.value, defaultBufferSize);
    }

    /**
     * should retrieve a RtpsHeader object from the given iterator. This allows
     * to limit iterations over the queue.
     *
     * @param it the iterator over datas to read
     * @return the next sub-message to write
     */
    protected abstract RtpsHeader nextSubMessage(Iterator<RtpsHeader> it);

    protected abstract void writeSubMessage(AbstractSubMessage subMessage);

    protected abstract void sendBuffer();

    @Override
    public void run() {
        flushBuffer();
    }

    /**
     * Synchronized on the same lock as writeRequested, so a scheduled run() never sends a
     * half-built message. The buffer is replaced in finally, so a failed send discards its content
     * rather than resending it, and an empty buffer is left as is.
     */
    private synchronized void flushBuffer() {
        if (buffer.readableBytes() > 0) {
            try {
                LOG.trace("Send an aggregated message");
                sendBuffer();
            } catch (Throwable ex) {
                LOG.error("Problem writting RTPS message", ex);
            } finally {
                buffer = new DynamicChannelBuffer(conf.SEND_ORDER.value, defaultBufferSize);
            }
        }
    }

    @Override
    public synchronized void writeRequested(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        this.ctx = ctx;
        if (e.getMessage() instanceof List) {
            try {
                List<RtpsHeader> msgs = (List<RtpsHeader>) e.getMessage();
                LOG.trace(new StringBuilder().append("Received ").append(msgs.size()).append(" subMessages to aggregate").toString());
                Iterator<RtpsHeader> it = msgs.iterator();
                // Throws NoSuchElementException at once for an empty list, which lands in the
                // flush path below.
                AbstractSubMessage msg = (AbstractSubMessage) nextSubMessage(it);
                // the loop only ends when the iterator is exhausted (NoSuchElementException)
                while (true) {
                    // Marks the start of this pass so any failure rolls back to a clean
                    // sub-message boundary.
                    buffer.markWriterIndex();
                    writeSubMessage(msg);
                    if (lastHeader.remoteGuidPrefix != null && lastHeader.remoteGuidPrefix != GUID_t.GUIDPREFIX_UNKNOWN) {
                        HeartbeatHandler.INSTANCE.HandleSubMessage(lastHeader, buffer);
                    }
                    if (lastHeader.timestamp != null && lastHeader.timestamp.isValid()) {
                        TimestampCodec.HandleSubMessage(lastHeader, buffer);
                    }
                    // Commits the message start and any heartbeat or timestamp prefix before
                    // sub-messages are appended.
                    buffer.markWriterIndex();
                    boolean written = false;
                    while (true) {
                        try {
                            MessageHeader sub = msg.getProtocolVersion();
                            // A new header is needed only when one of these five sender fields
                            // differs from the previous sub-message; consecutive sub-messages from
                            // the same sender share one header.
                            if (!Arrays.equals(lastHeader.guidPrefix, sub.guidPrefix)
                                    || lastHeader.protocolVersionMajor != sub.protocolVersionMajor
                                    || lastHeader.protocolVersionMinor != sub.protocolVersionMinor
                                    || lastHeader.vendorIdMajor != sub.vendorIdMajor
                                    || lastHeader.vendorIdMinor != sub.vendorIdMinor) {
                                //we have to write a new message header
                                byte flags = (byte) (buffer.order() == ByteOrder.LITTLE_ENDIAN ? 1 : 0);
                                buffer.writeByte(12);
                                buffer.writeByte(flags);
                                buffer.writeShort(20);
                                buffer.writeInt(0);
                                buffer.writeByte(sub.protocolVersionMajor);
                                buffer.writeByte(sub.protocolVersionMinor);
                                buffer.writeByte(sub.vendorIdMajor);
                                buffer.writeByte(sub.vendorIdMinor);
                                buffer.writeBytes(sub.guidPrefix, 0, 12);
                            }
                            // Remote prefix and timestamp prefixes are written only when they
                            // change from the previous sub-message, keeping repeated values out of
                            // the buffer.
                            if (sub.remoteGuidPrefix != null && !Arrays.equals(lastHeader.remoteGuidPrefix, sub.remoteGuidPrefix)) {
                                HeartbeatHandler.INSTANCE.HandleSubMessage(sub, buffer);
                            }
                            if (sub.timestamp != null && !sub.timestamp.equals(lastHeader.timestamp)) {
                                TimestampCodec.HandleSubMessage(sub, buffer);
                            }
                            msg.write(buffer);
                            // Recorded only after a successful write, so a failed sub-message does
                            // not change the header comparison for the next one.
                            lastHeader = sub;
                        } catch (Throwable t) {
                            // Drops the partial bytes of the failed sub-message; the size check
                            // below still runs against the rolled-back buffer.
                            buffer.resetWriterIndex(); //don't save progress
                        }

                        // If this sub-message pushed the buffer past the maximum size, it is
                        // removed and the rest is flushed. msg is not advanced, so the outer loop
                        // writes the same sub-message again into a fresh buffer, which gets a new
                        // header. A sub-message too large even alone is dropped instead.
                        if (buffer.readableBytes() > conf.SENDER_MAXMESSAGESIZE.value) {
                            buffer.resetWriterIndex(); //don't save progress
                            if (written) {
                                flushBuffer();
                            } else {
                                LOG.error("Sub-message exceeds the maximum message size, dropped");
                                buffer = new DynamicChannelBuffer(conf.SEND_ORDER.value, defaultBufferSize);
                                msg = (AbstractSubMessage) nextSubMessage(it);
                            }
                            break;
                        } else {
                            // Commits this sub-message; the next one rolls back to this point if
                            // it fails or overflows.
                            buffer.markWriterIndex();
                            written = true;
                        }

                        // Exhausting the iterator here throws NoSuchElementException, which ends
                        // both loops.
                        msg = (AbstractSubMessage) nextSubMessage(it);
                    }
                }
            } catch (NoSuchElementException ex) {
                // Discards anything written after the last committed mark before flushing.
                buffer.resetWriterIndex();
                if (executor != null) {
                    long delay = 0;
                    if (delay <= 0) {
                        // A pending scheduled flush is cancelled and purged from the executor
                        // queue so run() does not fire again once the buffer has just been sent.
                        if (flushTask != null) {
                            flushTask.cancel(false);
                            executor.purge();
                            flushTask = null;
                        }
                        flushBuffer();
                    } else if (flushTask == null) {
                        flushTask = this.executor.schedule(this, delay, TimeUnit.NANOSECONDS);
                    } else if (flushTask.getDelay(TimeUnit.NANOSECONDS) > delay) {
                        flushTask.cancel(false);
                        executor.purge();
                        flushTask = this.executor.schedule(this, delay, TimeUnit.NANOSECONDS);
                    }
                } else {
                    flushBuffer();
                }
            } catch (Throwable t) {
                // Any other failure leaves the buffer at the last mark and propagates to the
                // pipeline.
                buffer.resetWriterIndex();
                throw t;
            }
        } else {
            // Non-list messages must be ChannelBuffers; they bypass aggregation and go straight to
            // the remote address, and send errors are only logged.
            ChannelBuffer buf = (ChannelBuffer) e.getMessage();
            if (buf.readableBytes() > 0) {
                try {
                    LOG.trace("Send a raw buffer {}", buf.readableBytes());
                    if (ctx.getChannel().isOpen()) {
                        Channels.write(ctx, channel.getCloseFuture(), buf, remoteAddress);
                    }
                } catch (Throwable ex) {
                    LOG.error("Problem writting a raw buffer", ex);
                }
            }
        }
    }
}
