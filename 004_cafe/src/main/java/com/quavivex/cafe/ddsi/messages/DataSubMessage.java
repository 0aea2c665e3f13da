/*
 * Read-only view of a data submessage: key, data and inline-QoS flags, extra flags, writer
 * sequence number, and payload and inline QoS buffers.
 */
package com.quavivex.cafe.ddsi.messages;

import org.jboss.netty.buffer.ChannelBuffer;

public interface DataSubMessage extends EntitySubMessage{

    public boolean getKeyFlag();
    public boolean getDataFlag();
    public boolean getInlineQosFlag();
    public short getExtraFlags();
    public long getWriterSN();
    public ChannelBuffer getPayload();
    public ChannelBuffer getInlineQos();
    
    public String toString();

}
