/*
 * Read-only view of a fragmented data submessage: flags, writer sequence number, starting fragment
 * number, fragment count and size, total data size, and inline QoS and payload buffers.
 */
package com.quavivex.cafe.ddsi.messages;

import org.jboss.netty.buffer.ChannelBuffer;

public interface DataFragSubMessage extends EntitySubMessage {
	public boolean getKeyFlag();
    public boolean getInlineQosFlag();
    public short getExtraFlags();
    public long getWriterSN();
    public long getFragmentStartingNum();
    public int getFragmentsInSubmessage();
    public int getFragmentSize();
    public long getDataSize();
    public ChannelBuffer getInlineQos();
    public int getOctetsToInlineQos();
    public ChannelBuffer getPayload();
}
