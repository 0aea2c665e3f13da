/*
 * Packs lists of outgoing RTPS submessages into TCP messages and writes them downstream, either at
 * once or after a delay set by the smallest latency_budget among the buffered submessages.
 * writeRequested starts each message with the "RTPS" magic, the header from MessageHeader.write
 * and an 8-byte placeholder. It then appends submessages, each always preceded by InfoTimestamp,
 * and by InfoSource or InfoDst only when the source or destination changes. flushBuffer, called
 * directly or from run() on the timer thread, fills the placeholder with the length submessage
 * that TcpConnectionHandler reads, then writes the buffer. Both methods are synchronized on the
 * instance because buffer, currentContext and task are shared between the writer and timer
 * threads.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.header.MessageHeader;
import com.quavivex.cafe.ddsi.messages.impl.InfoDstSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.InfoSourceSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.InfoTimestampSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;
import com.quavivex.cafe.ddsi.messages.impl.SubMessageImpl;
import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;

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

public class TcpMessageAggregator extends SimpleChannelDownstreamHandler
        implements Runnable
{
    private static final Logger LOG = Loggers.LOGGER_NETWORK;
    /**
     * Offset of the placeholder written after the header: the length submessage's id, flags and
     * length go at offsets 20 to 23, and the total size is stored as an int at 24.
     */
    private static final int MSGSIZEINDEX = 20;
    /**
     * Initial capacity only; DynamicChannelBuffer grows as submessages are written.
     */
    private static int defaultBufferSize = 1000;

    private DDSIConfiguration conf;
    private ChannelBuffer buffer;
    private Channel subMsgChannel;
    private InetSocketAddress remoteAddress = null;
    /**
     * Set by writeRequested and read by flushBuffer, which may run on the timer thread.
     */
    private volatile ChannelHandlerContext ctx;
    /**
     * Pending delayed flush, or null; only one is kept, the one with the earliest deadline.
     */
    private ScheduledFuture<?> task;
    private ScheduledThreadPoolExecutor timer;
    /**
     * Context of the last submessage written, used to decide whether the next submessage needs
     * InfoSource or InfoDst.
     */
    private ReceiverContextImpl currentContext;

    public TcpMessageAggregator(Channel channel,
            InetSocketAddress remoteAddress, ScheduledThreadPoolExecutor timer,
            DDSIConfiguration conf)
    {
        this.subMsgChannel = channel;
        this.remoteAddress = remoteAddress;
        this.timer = timer;
        this.conf = conf;
        this.buffer = new DynamicChannelBuffer(conf.SEND_ORDER.value,
                defaultBufferSize);
    }

    @Override
    public void run()
    {
        flushBuffer();
    }

    /**
     * Changes the channel whose close future is passed to later writes.
     */
    public synchronized void setChannel(Channel channel)
    {
        this.subMsgChannel = channel;
    }

    private synchronized void flushBuffer()
    {
        if (buffer.readableBytes() > 0) {
            try {
                LOG.trace("Send an aggregated message");
                // Fill the submessage after the RTPS header with the total message size
                int msgSize = buffer.writerIndex();
                buffer.setByte(MSGSIZEINDEX, MessageTypeHelper.MSG_LEN);
                buffer.setByte(MSGSIZEINDEX + 1,
                        buffer.order().equals(ByteOrder.LITTLE_ENDIAN) ? 1 : 0);
                buffer.setByte(MSGSIZEINDEX + 2, 0);
                buffer.setByte(MSGSIZEINDEX + 3, 4);
                buffer.setInt(MSGSIZEINDEX + 4, msgSize);
                // The write is skipped if the channel has closed meanwhile, and the finally block
                // still discards the buffer.
                if (ctx.getChannel().isOpen()) {
                    Channels.write(ctx, subMsgChannel.getCloseFuture(), buffer,
                            remoteAddress);
                }
            } catch (Throwable t) {
                LOG.error("Problem writting RTPS message", t);
            } finally {
                // The buffer is replaced even when the write fails, so its submessages are not
                // retried.
                buffer = new DynamicChannelBuffer(conf.SEND_ORDER.value,
                        defaultBufferSize);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized void writeRequested(ChannelHandlerContext ctx,
            MessageEvent e) throws Exception
    {
        // Stored for flushBuffer, which needs a context to write from the timer thread.
        this.ctx = ctx;
        long min_budget = 0;
        try {
            List<SubMessage> queue = (List<SubMessage>) e.getMessage();
            LOG.trace("Received " + queue.size()
                    + " subMessages to aggregate");
            Iterator<SubMessage> iterator = queue.iterator();
            // The end of the list is signalled by NoSuchElementException from next(), caught
            // below; an empty list goes straight there.
            SubMessageImpl message = (SubMessageImpl) iterator.next();
            while (true) {
                // min_budget restarts with each new message, so it covers only submessages not yet
                // flushed.
                min_budget = message.latency_budget;
                buffer.markWriterIndex();
                // messageStart is above 0 when this call appends after content left by an earlier
                // call that is still waiting for its timer.
                int messageStart = buffer.writerIndex();
                currentContext = message.getContext();
                buffer.writeByte('R');
                buffer.writeByte('T');
                buffer.writeByte('P');
                buffer.writeByte('S');
                MessageHeader.write(buffer, currentContext);
                //Write 0 in the message size, will be filled in the end
                buffer.writeLong(0);
                if ((currentContext.destGuidPrefix != null)
                        && (currentContext.destGuidPrefix != GUID_t.GUIDPREFIX_UNKNOWN))
                    InfoDstSubMessageImpl.writeInfoDstSubMessage(
                            currentContext, buffer);
                buffer.markWriterIndex();
                // headerEnd marks where submessages begin, which lets the size check below tell an
                // empty message from one with content.
                int headerEnd = buffer.writerIndex();
                while (true) {
                    // Kept so that dropping an oversized submessage does not leave currentContext
                    // pointing at that submessage's context.
                    ReceiverContextImpl previousContext = currentContext;
                    try {
                        ReceiverContextImpl messageContext = message
                                .getContext();
                        //send information about source ip address
                        if (currentContext.diffInSource(messageContext))
                            InfoSourceSubMessageImpl
                                    .writeInfoSourceSubMessage(messageContext,
                                            buffer);
                        //send information about destination
                        if (currentContext.diffInDestination(messageContext))
                            InfoDstSubMessageImpl.writeInfoDstSubMessage(
                                    messageContext, buffer);
                        InfoTimestampSubMessageImpl
                                .writeInfoTimestmapSubMessage(messageContext,
                                        buffer);
                        message.write(buffer);
                        currentContext = messageContext;
                    } catch (Throwable t) {
                        // Rolls back to the last mark, dropping only the failing submessage; the
                        // loop goes on with the next one.
                        buffer.resetWriterIndex();
                        LOG.error("Problem writting RTPS submessage", t);
                    }
                    // Example: with a limit of 1000 bytes, 960 bytes written and a 100-byte
                    // submessage, the submessage is undone, the 960 bytes are flushed, and the
                    // outer loop writes a fresh header and retries the same submessage. Only a
                    // submessage that alone overflows an empty message is dropped.
                    if (buffer.readableBytes() > conf.SENDER_MAXMESSAGESIZE.value) {
                        buffer.resetWriterIndex();
                        if (buffer.writerIndex() > headerEnd || messageStart > 0) {
                            flushBuffer();
                            break;
                        }
                        LOG.warn("Submessage larger than the maximum message size is dropped");
                        currentContext = previousContext;
                    }

                    // Commits the submessage just written, so a later rollback stops here.
                    buffer.markWriterIndex();
                    //adjusts min_budget to minimum latency_budget of all submessages in aggregated message
                    if (message.latency_budget < min_budget)
                        min_budget = message.latency_budget;
                    // next() is called only here, so the break above retries the same message in
                    // the new buffer.
                    message = (SubMessageImpl) iterator.next();
                }
            }
        } catch (NoSuchElementException e1) {
            // After the last submessage the mark equals the writer index, so this reset changes
            // nothing in that case.
            buffer.resetWriterIndex();
            if (timer != null) {
                if (min_budget > 0) {
                    // Keeps the earliest deadline. If a flush is pending in 3 ms and min_budget is
                    // 1 ms, it is rescheduled to 1 ms; with a min_budget of 5 ms, the 3 ms flush
                    // stays. purge removes the cancelled task from the executor queue.
                    if (task == null || task.isDone()) {
                        task = timer.schedule(this, min_budget,
                                TimeUnit.NANOSECONDS);
                    } else {
                        if (task.getDelay(TimeUnit.NANOSECONDS) > min_budget) {
                            task.cancel(false);
                            timer.purge();
                            task = timer.schedule(this, min_budget,
                                    TimeUnit.NANOSECONDS);
                        }
                    }
                } else {
                    // A zero budget means send now, so any pending delayed flush is cancelled
                    // before flushing.
                    if (task != null) {
                        task.cancel(false);
                        timer.purge();
                        task = null;
                    }
                    flushBuffer();
                }
            } else {
                // Without a timer, every call flushes at once.
                flushBuffer();
            }
        } catch (Throwable e2) {
            // Undoes a partly written submessage before the exception propagates.
            buffer.resetWriterIndex();
            throw e2;
        }
    }
}
