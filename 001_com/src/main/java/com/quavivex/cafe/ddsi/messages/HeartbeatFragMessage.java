package com.quavivex.cafe.ddsi.messages;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * RTPS HEARTBEAT_FRAG message.
 * <p/>
 * HeartbeatFrag Messages are directed to one or more Readers based on the
 * <code>EntityId</code>-to-address mapping provided as in-line Qos.
 * <p/>
 * The Heartbeat Message uses the following Submessage SubmessageElements:
 * <li>{@link MessageHeader} to distinguish RTPS messages from other packets on
 * the same communications socket</li>
 * <li>{@link long} firstSN Sequence number of the oldest data available in the
 * DDSI Writer's HistoryCache</li>
 * <li>{@link long} lastSN Sequence number of the newest data available in the
 * DDSI Writer's HistoryCache</li>
 * <li>{@link Count} count The value of the DDSI Writer's HeartbeatCount at th
 * time the Heartbeat was sent. Each new Heartbeat sent by a Writer should
 * increment the count</li>
 */
public interface HeartbeatFragMessage extends RtpsMessage
{
    /**
     * Boolean views of the submessage flags.
     */
    public boolean hasKey();

    public boolean isFinalFlag();

    /**
     * A short, whereas HeartbeatMessage.getCount returns a long.
     */
    public short getCountValue();

    public long getFirstSequenceNumber();

    public long getLastSequenceNumber();

    /**
     * Fragment numbers are ints, while the sequence numbers below are 64-bit longs.
     */
    public int getFragmentNumber();

    public int getLastFragmentNumber();

    public long getWriterSequenceNumber();

    public ChannelBuffer getSerializedPayload();

    /**
     * The number of fragments carried in this one submessage, as distinct from
     * getLastFragmentNumber.
     */
    public int getFragmentsInSubmessage();

    public ChannelBuffer getInlineQos();
}
