/*
 * Contract for objects that decode themselves from, and encode themselves to, a Netty
 * ChannelBuffer.
 */
package com.quavivex.cafe.ddsi.messages;

import org.jboss.netty.buffer.ChannelBuffer;

public interface WireMessage
{
    void readFrom(ChannelBuffer buf);

    void writeTo(ChannelBuffer buf);
}
