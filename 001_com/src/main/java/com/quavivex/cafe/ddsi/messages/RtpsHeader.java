package com.quavivex.cafe.ddsi.messages;

import com.quavivex.cafe.ddsi.messages.impl.MessageHeader;

/**
 * An RTPS header. This is the parent of <code>RtpsMessage</code> and
 * <code>EntityMessage</code>. It provides methods to get the Guid prefix, flag,
 * endianness and vendorId.
 */
public interface RtpsHeader extends WireMessage
{

    public byte[] getGuidPrefix();

    /**
     * Returned as a signed byte, so apply & 0xFF before comparing against flag values above 0x7F.
     */
    public byte getFlags();

    public boolean isLittleEndian();

    /**
     * The vendor id is returned as an int.
     */
    public int getVendorId();

    public MessageHeader getProtocolVersion();

}
