/*
 * Checks that nanosecond times survive conversion to NTP seconds plus a 32-bit fraction and back
 * with no loss, including the INVALID and INFINITE markers.
 */
package com.quavivex.cafe.ddsi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NtpTimeRoundTripTest {

    private static long roundTrip(long nanos) {
        int seconds = TimeHelper.TimeToNTPSeconds(nanos);
        // The fraction is cast to int and then masked to 32 bits, as an unsigned 32-bit field is
        // read off the wire, so a fraction of 2^31 or more comes back positive.
        long fraction = ((int) TimeHelper.TimeToNTPFraction(nanos)) & 0xFFFFFFFFL;
        return TimeHelper.NTPToNanoseconds(seconds, fraction);
    }

    @Test
    void wireTimeComesBackExactIncludingInvalidAndInfinite() {
        assertEquals(300_000_000L, roundTrip(300_000_000L));
        assertEquals(1_999_999_999L, roundTrip(1_999_999_999L));
        assertEquals(7L, roundTrip(7L));
        assertEquals(TimeHelper.INVALID, roundTrip(TimeHelper.INVALID));
        assertEquals(TimeHelper.INFINITE, roundTrip(TimeHelper.INFINITE));
    }
}
