package com.quavivex.cafe.ddsi.messages;

/**
 * A submessage that is targeted at a specific RtpsReader
 * & RtpsWriter
 */
public interface EntityMessage extends SubMessage
{
	/**
	 * Reader and writer ids have setters, so a message can be readdressed after it is built.
	 */
	int getReaderId();
	int getWriterId();
	void setReaderId(int id);
	void setWriterId(int id);
}
