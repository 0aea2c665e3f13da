package com.quavivex.cafe.ddsi.messages;

public interface SizedSubMessage extends SubMessage {

	/**
	 * Returns the size of the message (body+header fields) that this
	 * submessage represents. The header should not include the
	 * SubMessageId, the Flags, nor the OctetsToNextHeader fields. In short the
	 * BodySize is the size of the MessageBody+(MessageHeader-4). It MUST be set
	 * via {@link #setBodySize(int)}.
	 * 
	 * @return the value
	 */
	int getBodySize();

	/**
	 * Returns the size of the message header (if any) following the
	 * OctetsToNextHeader and before the MessageBody.
	 */
	int getHeaderSize();

	/**
	 * Following the rule above, an 8-byte MessageHeader and a 20-byte MessageBody give 20 + (8 -
	 * 4) = 24.
	 */
	void setBodySize(int newBodySize);

	void setHeaderSize(int headerSize);

}
