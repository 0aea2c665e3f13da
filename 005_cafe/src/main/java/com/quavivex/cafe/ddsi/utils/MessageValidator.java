/*
 * Holds static checks on DataFrag and Heartbeat submessages. They report whether sequence numbers
 * and counts are positive and whether a fragment's readable payload fits a computed size.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.messages.DataFrag;
import com.quavivex.cafe.ddsi.messages.Heartbeat;

public final class MessageValidator {

    private static boolean isReadyToProcess(DataFrag data) {
        int fragSize = 0;

        // Sanity checks
        if (data.getWriterSn() <= 0 || data.getFragmentsInSubmessage() <= 0 ||
            data.getSampleSize() < data.getFragmentsInSubmessage()) {
            return false;
        }

        data.getOctetsToNextHeader();
        data.getExtraFlags();
        // Example: 2 fragments with starting number 3 give a limit of 6, so a payload with 7
        // readable bytes is rejected.
        fragSize = data.getFragmentsInSubmessage() * data.getFragmentStartingNum();

        if (data.getSerializedPayload().readableBytes() > fragSize) {
            return false;
        }

        return true;
    }

    private static boolean hasPositiveSizes(Heartbeat heart) {
        if (heart.getWriterSn() > 0 && heart.getLastFragmentNum() > 0) {
            return true;
        }
        return false;
    }
}
