/*
 * Common accessors of a decoded submessage: guid prefix, id, endianness flag, length field and the
 * RtpsHeader context it was read under.
 */
package com.quavivex.cafe.ddsi.messages;

import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;

public interface SubMessage extends WireMessage
{
    byte[] getGuidPrefix();

    byte getSubmessageId();

    boolean isEndianFlag();

    int getOctetsToNextHeader();

    RtpsHeader getContext();
}
