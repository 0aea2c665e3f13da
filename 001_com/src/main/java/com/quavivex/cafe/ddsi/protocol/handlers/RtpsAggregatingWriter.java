package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.struct.HeaderWriter;
import com.quavivex.cafe.ddsi.messages.EntityMessage;
import com.quavivex.cafe.ddsi.messages.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.impl.AbstractSubMessage;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;

/**
 * A buffer for a single writer. Creates aggregated RTPS messages for the
 * registered list of messages. Flushes the result when full.
 */
public final class RtpsAggregatingWriter extends MessageAggregator {

    /**
     * Constructs an empty writer object with default ByteBuffer size.
     * Use 'null' as executor to disable delays.
     *
     * @param channel the channel to write to
     * @param remoteAddress the destination address
     * @param executor the executor used for delayed flushes, or null
     * @param conf the configuration
     */
    public RtpsAggregatingWriter(Channel channel, InetSocketAddress remoteAddress, ScheduledThreadPoolExecutor executor, final DDSIConfiguration conf) {
        super(channel, remoteAddress, executor, conf);
    }

    @Override
    protected void sendBuffer() {
        // Called from flushBuffer under the aggregator's lock. The buffer is replaced right after,
        // so this buffer is not written to again here.
        Channels.write(ctx, channel.getCloseFuture(), buffer, remoteAddress);
    }

    @Override
    protected RtpsHeader nextSubMessage(Iterator<RtpsHeader> it) {
        AbstractSubMessage msg;
        do {
            msg = (AbstractSubMessage) it.next();
            if (!(msg instanceof EntityMessage)) {
                return msg;
            }
            
            //the message is associated to an entity and is skipped
        } while (true);
    }

    @Override
    protected void writeSubMessage(final AbstractSubMessage msg) {
        // The magic and header go only into an empty buffer, at the start of each aggregated
        // message. lastHeader is reset to this sub-message's header, so the comparison in the base
        // class does not write a second header.
        if (buffer.readableBytes() == 0) {
            lastHeader = msg.getProtocolVersion();
            //The buffer is empty, we have to put a new header
            buffer.writeByte('R');
            buffer.writeByte('T');
            buffer.writeByte('P');
            buffer.writeByte('S');
            HeaderWriter.writeHeader(buffer, lastHeader);
        }
    }

}
