/*
 * HeartbeatFrag accessors: writer sequence number, last available fragment number, and count.
 */
package com.quavivex.cafe.ddsi.messages;

public interface HeartbeatFragMessage extends SizedSubMessage {

	long getWriterSN();

	long getLastFragmentNum();

	long getCount();

}
