package com.quavivex.cafe.ddsi.messages;

import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;

/**
 * RTPS INFO_SOURCE message.
 * <p/>
 * The InfoSRC Message modifies the state of the Receiver associated with
 * subsequent Submessage in the Message. InfoSRC Submessage elements apply to
 * all Submessage that follow, up to the next InfoSRC Submessage or the end of
 * the message.
 * <p/>
 * The InfoSRC Message uses the following Submessage SubmessageElements:
 * <li>{@link MessageHeader} Protocol specifer from a sending application to distinguish messages format from other packets</li>
 */
public interface InfoSourceMessage extends RtpsMessage
{
    /**
     * The source sequence number is a 64-bit value.
     */
    public long getSourceSequenceNumber();

    /**
     * As in GapMessage, the getter's name says timestamp but it returns a SequenceNumberSet.
     */
    public SequenceNumberSet getTimestamp();
}
