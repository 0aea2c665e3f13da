/*
 * Static predicates for fragment submessages: a data fragment needs a positive writer sequence
 * number and a positive fragment size no larger than the sample size, and a heartbeat fragment
 * needs positive sequence and last fragment numbers.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.messages.DataFragMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragMessage;

public final class MessageChecks {

	private static boolean isFragmentWithinBounds(DataFragMessage message) {
		if ((message.getWriterSN() < 1) || (message    .getFragmentSize() < 1)||(message.getSampleSize() < message.getFragmentSize())) {
			return false;
		}
		message.getOctetsToNextHeader();
		message.getOctetsToInlineQos();
		// Passes when fragment size times fragments in the submessage is at least the readable
		// inline QoS bytes, e.g. two 512-byte fragments allow up to 1024.
		return (!((message.getFragmentSize() *message.getFragmentsInSubmessage()) < message.getInlineQos()
						.readableBytes()));
	}
	
	private static boolean hasValidBytes(HeartbeatFragMessage message){
		return (!((message.getWriterSN() < 1) || (message.getLastFragmentNum() < 1)));
	}
}
