package com.quavivex.cafe.ddsi.messages;

/**
 * Top-level of hierarchy of RTPS messages. This is the parent of all RTPS
 * messages.
 */
public interface RtpsMessage extends RtpsHeader
{
    public int getLength();

    public int getSubmessageCount();

    /**
     * Length and submessage count are plain ints that can be changed after the message is built.
     */
    public void setLength( int len );

    public void setSubmessageCount( int submessageCount );
}
