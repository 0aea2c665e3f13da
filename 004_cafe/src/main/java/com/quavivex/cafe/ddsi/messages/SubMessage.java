/*
 * Common view of every submessage: guid prefix, submessage id, endianness flag, octets to the next
 * header, and a receiver context.
 */
package com.quavivex.cafe.ddsi.messages;

import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;

public interface SubMessage extends Serializable{

    public byte[] getGuidPrefix();
    public byte getSubMessageId();
    public boolean getEndianFlag();
    public int getOctetsToNextHeader();
	public ReceiverContextImpl getContext();
}
