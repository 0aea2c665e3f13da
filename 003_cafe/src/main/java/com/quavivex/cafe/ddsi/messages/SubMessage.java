/*
 * Common accessors for every submessage: id, endianness, the length field, and the shared header
 * context with its GUID prefix bytes.
 */
package com.quavivex.cafe.ddsi.messages;

import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;

public interface SubMessage extends WireSerializable {

	byte[] getContextBytes();

	byte getSubmessageId();

	boolean isLittleEndian();

	int getOctetsToNextHeader();

	RtpsHeader getContext();

}
