package com.quavivex.cafe.ddsi.messages;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * All RTPS messages derive from WireMessage
 */
public interface WireMessage
{
    /**
     * Implementations decode from, and encode to, a Netty ChannelBuffer.
     */
    public void read( ChannelBuffer buf );

    public void write( ChannelBuffer cb );
}
