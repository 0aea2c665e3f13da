package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.utils.BufferHelper;
import com.quavivex.cafe.ddsi.utils.Loggers;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.slf4j.Logger;

/**
 * The special task of the RtpsFrameDecoder is to recover RTPS frames from the byte
 * stream and put them in a {@link ChannelBuffer}, effectively passing a frame to the
 * next handler in the {@link ChannelPipeline} of the channel.
 * 
 * The goal is to abstract away any framing issues faced on TCP sockets and leave
 * the responsibility of reading a frame from the reader thread.
 *
 */
public final class RtpsFrameDecoder extends FrameDecoder {
    private final static Logger LOG = Loggers.netLogger;

    @SuppressWarnings("static-access")
    @Override
    protected final Object decode(ChannelHandlerContext pipelineContext, Channel channel, ChannelBuffer buf) throws Exception {

        // Makes sure the message has at least enough byte to read the payload size
        if (buf.readableBytes() < 28)
            return null;

        buf.markReaderIndex();

        if (!hasRtpsMagic(buf)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Skip received buffer not starting with 'RTPS': {}", BufferHelper.BufferToReadableString(buf));
            }
            buf.skipBytes(buf.readableBytes());
            return null;
        }
        
        //skip the rest of the RTPS header and the sub-message id
        buf.skipBytes(17);
        
        byte pos = buf.readByte();
        boolean isLittleEndian = ((pos&1) != 0);
        
        buf.skipBytes(2);
        int payloadSize;
        if(isLittleEndian){
            payloadSize =  (buf.readByte() & 0xFF) | (buf.readByte() & 0xFF) << 8 |
                           (buf.readByte() & 0xFF) << 16 | (buf.readByte() & 0xFF) << 24;            
        }
        else{
            payloadSize = (buf.readByte() & 0xFF) << 24 | (buf.readByte() & 0xFF) << 16 |
                          (buf.readByte() & 0xFF) << 8 | buf.readByte() & 0xFF;
        }

        buf.resetReaderIndex();
        // A frame always carries at least the RTPS header and the sub-message header
        if (payloadSize < 28) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Skip received buffer with invalid frame size {}: {}", payloadSize, BufferHelper.BufferToReadableString(buf));
            }
            buf.skipBytes(buf.readableBytes());
            return null;
        }
        // Make sure that we have at least the payload size available to return
        if (buf.readableBytes() < payloadSize) 
            return null;

        ChannelBuffer frame = buf.readBytes(payloadSize);

        //skip the first 4 bytes (the 'RTPS' magic)
        frame.skipBytes(4);

        return frame;
    }

    @Override
    public final void exceptionCaught(ChannelHandlerContext pipelineContext, ExceptionEvent exceptionEvent) throws Exception {
        if (exceptionEvent.getChannel().isOpen()) {
            pipelineContext.sendUpstream(exceptionEvent);
        } else {
            LOG.trace("Intercepted {} in TcpConnectionHandler (channel is closed)", exceptionEvent.getCause());
        }
    }

    private static boolean hasRtpsMagic(ChannelBuffer buffer) {
        // 1381257299 is 'RTPS'
        if(buffer.readInt() == 1381257299){
            return true;
        }
        else {
            return false;
        }
    }
}
