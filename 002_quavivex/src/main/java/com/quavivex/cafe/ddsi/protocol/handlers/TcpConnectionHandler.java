/*
 * Reassembles RTPS messages from a TCP byte stream. Each received chunk is appended to
 * pendingBuffer. messageReceived then repeatedly checks for a complete message by reading the
 * "RTPS" magic and a 4-byte length at offset 24, whose byte order is given by bit 0 of the flags
 * byte at offset 21. Each complete message is sent upstream as a slice that starts after the
 * magic, and its bytes are then discarded from pendingBuffer. A partial message stays buffered
 * until more data arrives. A stream that does not start with the magic, or that announces a length
 * below 28, has its channel closed.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.messages.utilities.RtpsConstants;
import com.quavivex.cafe.ddsi.utils.BufferHelper;
import com.quavivex.cafe.ddsi.utils.FifoCompositeChannelBuffer;
import com.quavivex.cafe.ddsi.utils.Loggers;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.slf4j.Logger;

public class TcpConnectionHandler extends SimpleChannelUpstreamHandler
{
    private static final Logger LOG = Loggers.LOGGER_NETWORK;
    /**
     * Holds bytes received but not yet passed upstream; messageReceived is synchronized because it
     * both appends to and consumes this per-instance buffer.
     */
    FifoCompositeChannelBuffer pendingBuffer = new FifoCompositeChannelBuffer();

    @Override
    public synchronized void messageReceived(ChannelHandlerContext ctx,
            MessageEvent e) throws Exception {
        ChannelBuffer receivedBuffer = (ChannelBuffer) e.getMessage();
        if(LOG.isTraceEnabled()) LOG.trace("[ Buffer received ({} bytes)]: {}", receivedBuffer.readableBytes(), BufferHelper.BufferToReadableString(receivedBuffer));
        pendingBuffer.add(receivedBuffer);
        boolean remainingMsg = true;
        while(remainingMsg) {
            // 28 bytes covers offsets 0 to 27, which end with the length field read below;
            // anything shorter cannot be parsed yet.
            if(pendingBuffer.readableBytes() < 28) {
                LOG.trace("[ Header not complete yet (less than 28 byes) ]");
                remainingMsg = false;
                break;
            }
            // hasRTPSHeader advances the reader index by 4, so the positions below are set
            // absolutely with readerIndex.
            if(!hasRTPSHeader(pendingBuffer)) {
                LOG.warn("Received a TCP message which doesn't start with a RTPS header. Closing the connexion...");
                if(LOG.isDebugEnabled()) LOG.debug("Content of buffer when non-RTPS message detected: {}", pendingBuffer.hexaToReadableString());
                ctx.getChannel().close();
                pendingBuffer.clear();
                remainingMsg = false;
                break;
            }
            /* read flags for byte-order */
            pendingBuffer.readerIndex(21);
            byte flags = pendingBuffer.readByte();
            
            /* read size of message */
            pendingBuffer.readerIndex(24);
            long msgSize;
            //if the bit is set, we are in little endian
            if((flags & 1) != 0) {
                msgSize = (pendingBuffer.readByte() & 0xff |
                (pendingBuffer.readByte() & 0xff) << 8 |
                (pendingBuffer.readByte() & 0xff) << 16 |
                (pendingBuffer.readByte() & 0xff) << 24) & 0xffffffffL;
            } else {
                msgSize = ((pendingBuffer.readByte() & 0xff) << 24 |
                (pendingBuffer.readByte() & 0xff) << 16 |
                (pendingBuffer.readByte() & 0xff) << 8 |
                pendingBuffer.readByte() & 0xff) & 0xffffffffL;
            }
            LOG.trace("[ Received message size : {} ]", msgSize);
            
            // The announced length counts the whole message including its header, so a smaller
            // value cannot move the reader past the header and the stream cannot be framed
            // further.
            if(msgSize < 28) {
                LOG.warn("Received a TCP message announcing a DDS message size smaller than its header ({} < 28). Closing the connexion...", msgSize);
                ctx.getChannel().close();
                pendingBuffer.clear();
                remainingMsg = false;
                break;
            }
            
            if(msgSize > Integer.MAX_VALUE) {
                LOG.warn("Received a TCP message announcing a DDS message size greater than MAX_INT ({} > {}). Dropping it...", msgSize, Integer.MAX_VALUE);
                throw new InternalError("Message too big to fit in buffer");
            }
            /* prepare buffer for extraction */
            pendingBuffer.readerIndex(0);
            
            if(pendingBuffer.readableBytes() < msgSize) {
                LOG.trace("[ Message is not complete yet (less than {} announced byes) ]", msgSize);
                remainingMsg = false;
                break;
            }
            
            // The slice covers exactly one RTPS message; moving the reader index past it and
            // discarding the read bytes below leaves the next message starting at index 0.
            ChannelBuffer message = pendingBuffer.slice(0, (int)msgSize);
            // Skip the read bytes and continue the loop
            pendingBuffer.readerIndex((int)msgSize);
            LOG.trace("[ Extracted message of {} bytes ({} bytes remaining)]", msgSize, pendingBuffer.readableBytes());
            // Upstream handlers receive the message positioned just after the magic, as
            // UdpConnectionHandler delivers it.
            message.skipBytes(4); // Skip "RTPS" bytes
            LOG.trace("[ send message to upstream ({} bytes) ]", msgSize);
            ctx.sendUpstream(new UpstreamMessageEvent(e.getChannel(), message, e.getRemoteAddress()));
            LOG.trace("[ discard read bytes ]");
            pendingBuffer.discardReadBytes();
            LOG.trace("[ {} bytes left to read ]", pendingBuffer.readableBytes());
        }
        LOG.trace("[ Wait next TCP message ]");
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
            throws Exception {
        // Errors on a closed channel, such as after one of the closes above, are only logged at
        // trace level.
        if(e.getChannel().isOpen()) {
            ctx.sendUpstream(e);
        } else {
            LOG.trace("Intercepted {} in UdpConnectionHandler (channel is closed)", e.getCause());
        }
    }
    
    private boolean hasRTPSHeader(ChannelBuffer buffer)
    {
        return (buffer.readInt() == RtpsConstants.RTPS_MAGIC); // RTPS header in big-endian encoding
    }
}
