/*
 * Checks numeric fields of heartbeat messages.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.messages.HeartbeatFragMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatMessage;

public final class MessageValidator {

    public static boolean exceedsFragmentSize(HeartbeatFragMessage message) {

        // Zero or invalid numbers error
        if (message.getFirstSequenceNumber() <= 0 || message.getLastFragmentNumber() <= 0 || message.getWriterSequenceNumber() < message.getLastFragmentNumber()) return false;

        // FragmentSize check
        int maxPayloadSize = message.getLastFragmentNumber() * message.getFragmentNumber();

        // Returns true when the inline QoS bytes fit the limit: with last fragment number 4 and
        // fragment number 256 the limit is 1024, so 1000 bytes gives true and 1100 gives false.
        return (message.getInlineQos().readableBytes() > maxPayloadSize) ? false : true;
    }

    private static boolean isValidHeartbeat(HeartbeatMessage message) {

        // A heartbeat passes only if both first and last sequence numbers are positive.
        if (message.getFirstSequenceNumber() <= 0 || message.getLastSequenceNumber() <= 0) return false;
        else return true;

    }


}
