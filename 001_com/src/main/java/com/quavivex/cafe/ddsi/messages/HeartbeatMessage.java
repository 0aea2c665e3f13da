package com.quavivex.cafe.ddsi.messages;

/**
 * RTPS HEARTBEAT message.
 * <p/>
 * The Heartbeat Message is sent by a DDSI Writer to a DDSI Reader to indicate
 * the range of sequence numbers available in the writer's HistoryCache. It is
 * used by DDSI to implement a DDSI reliable protocol.
 * <p/>
 * The Heartbeat Message uses the following Submessage SubmessageElements:
 * <li>{@link MessageHeader} to distinguish RTPS messages from other packets on
 * the same communications socket</li>
 * <li>{@link SequenceNumber} firstSN Sequence number of the oldest data
 * available in the DDSI Writer's HistoryCache</li>
 * <li>{@link SequenceNumber} lastSN Sequence number of the newest data
 * available in the DDSI Writer's HistoryCache</li>
 * <li>{@link Count} count The value of the DDSI Writer's HeartbeatCount at the
 * time the Heartbeat was sent. Each new Heartbeat sent by a Writer should
 * increment the count</li>
 */
public interface HeartbeatMessage extends RtpsMessage
{

    /**
     * These are 64-bit sequence numbers marking the oldest and newest changes the writer still
     * holds.
     */
    public long getFirstSequenceNumber();

    public long getLastSequenceNumber();

    /**
     * Per RTPS, a reader can use the count to tell a newer heartbeat from an older or duplicated
     * one.
     */
    public long getCount();
}
