/*
 * Builds the TCP form of aggregated RTPS output. writeSubMessage writes the 'RTPS' magic, a
 * protocol header and eight reserved bytes. sendBuffer fills those bytes with a sub-message header
 * carrying the total length, then writes the buffer through the channel set by setChannel if the
 * context's channel is open.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.struct.HeaderWriter;
import com.quavivex.cafe.ddsi.messages.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.impl.AbstractSubMessage;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;

public final class TcpSender extends MessageAggregator {
    private static final int SUBMESSAGE_OFFSET = 20;

    public TcpSender(ScheduledThreadPoolExecutor threadPool, DDSIConfiguration config) {
        super(null, null, threadPool, config);
    }

    public final synchronized void setChannel(Channel channel) {
        this.channel = channel;
    }

    
    @Override
    protected final void sendBuffer() {
        // The length covers everything written so far, magic included. RtpsFrameDecoder reads it
        // back from the int after the flags byte and slices exactly that many bytes as one frame,
        // so a 120-byte buffer arrives as one 120-byte frame.
        int payloadSize = buffer.writerIndex();
        
        // Fill in the sub-message header following the RTPS header, carrying the total size
        buffer.setByte(SUBMESSAGE_OFFSET, -127);
        // Bit 0 of this byte tells RtpsFrameDecoder whether to read the following size as
        // little-endian. setInt below writes in the buffer's own order, so the flag and the size
        // stay in step.
        buffer.setByte(SUBMESSAGE_OFFSET+1, buffer.order().equals(ByteOrder.LITTLE_ENDIAN) ? 1 : 0);
        buffer.setByte(SUBMESSAGE_OFFSET+2, 0);
        buffer.setByte(SUBMESSAGE_OFFSET+3, 4);
        buffer.setInt(SUBMESSAGE_OFFSET+4, payloadSize);
        if (ctx.getChannel().isOpen()) {
            Channels.write(ctx, channel.getCloseFuture(), buffer, remoteAddress);
        }
    }
    
    @Override
    protected final RtpsHeader nextSubMessage(Iterator<RtpsHeader> subMessages) {
        return subMessages.next();
    }
    
    @Override
    protected final void writeSubMessage(AbstractSubMessage submessage) {
        // Create an RTPS header for submessages
        lastHeader = submessage.getProtocolVersion();
        buffer.writeByte('R');
        buffer.writeByte('T');
        buffer.writeByte('P');
        buffer.writeByte('S');
        HeaderWriter.writeHeader(buffer, lastHeader);
        // Eight placeholder bytes, the same count that sendBuffer overwrites starting at
        // SUBMESSAGE_OFFSET.
        buffer.writeLong(0L);
    }
}
