/*
 * Accessors for a data submessage: flag bits, extra flags, writer sequence number, and the payload
 * and inline QoS as Netty buffers.
 */
package com.quavivex.cafe.ddsi.messages;

import org.jboss.netty.buffer.ChannelBuffer;

public interface Data2 extends EntityMessage
{
    boolean isInlineQosFlag();

    boolean isDataFlag();

    boolean isKeyFlag();

    short getExtraFlags();

    long getWriterSn();

    ChannelBuffer getSerializedPayload();

    ChannelBuffer getInlineQos();

    @Override
    String toString();
}
