/*
 * Heartbeat accessors: final and liveliness flags, first and last sequence numbers, and count.
 */
package com.quavivex.cafe.ddsi.messages;

public interface HeartbeatMessage extends SizedSubMessage {

	boolean isFinalFlagSet();

	boolean isLivelinessFlagSet();

	long getFirstSN();

	long getLastSN();

	long getCount();

}
