package com.quavivex.cafe.ddsi.messages;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * A fragment of a data sample; its position is given by the starting fragment number, the fragment
 * count and the fragment size.
 */
public interface DataFrag extends EntityMessage
{
    boolean isDataFlag();

    boolean isKeyFlag();

    short getExtraFlags();

    long getWriterSn();

    long getSequenceNumber();

    //Returns the fragmentStartingNumber for this particular DataFrag submessage
    int getFragmentStartingNum();

    //Returns the fragmentInSubmessage value for this particular DataFrag submessage
    int getFragmentsInSubmessage();

    long getSampleSize();

    ChannelBuffer getInlineQos();

    int getFragmentSize();

    ChannelBuffer getSerializedPayload();

}
