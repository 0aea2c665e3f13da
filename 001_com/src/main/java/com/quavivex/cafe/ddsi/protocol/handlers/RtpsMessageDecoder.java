/*
 * Splits one received RTPS message into sub-messages and sends each one upstream as its own event.
 * It reads a 16-byte message header (version, vendor, guid prefix) from the reader index, and may
 * renew the sending participant's lease. It then parses sub-messages until at most three bytes
 * remain. A truncated header drops the whole message, while a truncated sub-message drops only the
 * rest. Parsing starts at the current reader index, so any leading magic must already have been
 * consumed.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.Participant2;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.mem.GuidPool;
import com.quavivex.cafe.ddsi.messages.impl.AbstractSubMessage;
import com.quavivex.cafe.ddsi.messages.impl.MessageHeader;
import com.quavivex.cafe.ddsi.protocol.channels.TcpChannelManager;
import com.quavivex.cafe.ddsi.utils.BufferHelper;
import com.quavivex.cafe.ddsi.utils.Loggers;

import java.net.ConnectException;
import java.nio.channels.ClosedChannelException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.slf4j.Logger;

public final class RtpsMessageDecoder  extends SimpleChannelUpstreamHandler {
    
    private static final Logger LOG = Loggers.netLogger;
    
    private Participant2 participant;

    
    public RtpsMessageDecoder(Participant2 participant) {
        this.participant = participant;
    }
    
    @Override
    public final void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        
        ChannelBuffer buf = (ChannelBuffer) e.getMessage();
        
        LOG.trace("Received message of {} bytes from {}",buf.readableBytes(), e.getRemoteAddress() );
        if (LOG.isTraceEnabled()) {
            LOG.trace("Buffer to slice: {}", BufferHelper.BufferToReadableString(buf));
        }
        MessageHeader hdr = new MessageHeader();
        // On TCP channels, the session's security session is copied into the header so every
        // parsed sub-message sees it.
        Object attachment = e.getChannel().getAttachment();
        if (attachment != null && attachment instanceof TcpChannelManager.ChannelSession) {
            hdr.securitySession = ((TcpChannelManager.ChannelSession)attachment).securitySession;
        }
        try {
            //read Header
            hdr.protocolVersionMajor = buf.readByte();
            hdr.protocolVersionMinor = buf.readByte();
            hdr.vendorIdMajor = buf.readByte();
            hdr.vendorIdMinor = buf.readByte();
            buf.readBytes(hdr.guidPrefix, 0, 12);
        } catch (IndexOutOfBoundsException ex) {
            LOG.warn("Received a message with a non-standard header! (vendor ID: {}.{})", hdr.vendorIdMajor, hdr.vendorIdMinor);
            
            if (LOG.isDebugEnabled()) {
                // Rewinds to the start only for the debug dump; the message is dropped anyway.
                buf.readerIndex(0);
                LOG.debug("Non standard message received : {}", BufferHelper.BufferToReadableString(buf));
            }
            //drop the rest of the message
            return;
        }
        
        // Renew the lease of the sending participant
        if (participant != null && participant.getConfiguration().ANY_MESSAGE_RENEW_LEASE.value && participant.getStatistics() != null) {
            // 449 (0x1c1) is the entity id of a participant
            GUID_t g = GuidPool.acquire(hdr.guidPrefix, 449);
            participant.getStatistics().renewLease(g);
            GuidPool.release(g);
            
        }
        
        while (buf.readableBytes() > 3) { // more than the kind of the subMessage
            AbstractSubMessage sub;
            try {
                // Without a participant, parsing gets a null configuration. Sub-messages already
                // forwarded stay delivered if a later one is truncated.
                sub = AbstractSubMessage.readSubMessage(hdr, buf, participant != null ? participant.getConfiguration() : null);
            } catch (IndexOutOfBoundsException ex) {
                LOG.warn("Received a message with an incomplete SubMessage in the remaining {} bytes",buf.readableBytes());
                
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Incomplete message received : {}", BufferHelper.BufferToReadableString(buf));
                }
                return;
            }
            //we received a valid SubMessage
            if (sub != null) {
                // Forwarded events carry no remote address.
                ctx.sendUpstream(new UpstreamMessageEvent(ctx.getChannel(), sub, null));
            }
            
            if (AbstractSubMessage.isSubMessageStart(buf)) {
                // Sub-messages that follow get a copy of the current header, so the header object
                // handed upstream with earlier sub-messages is not shared with later ones.
                hdr = new MessageHeader(hdr);
            }
            
        }
    }
    
    @Override
    public final void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) throws Exception {
        // Disconnects and closing channels are traced and swallowed; every other cause goes to the
        // default handling.
        if (e.getCause() instanceof ConnectException) {
            LOG.trace("A remote participant has disconnected");
        } else if (e.getCause() instanceof ClosedChannelException) {
            LOG.trace("Channel is closing");
        } else {
            super.exceptionCaught(ctx, e);
        }
    }
    
}
