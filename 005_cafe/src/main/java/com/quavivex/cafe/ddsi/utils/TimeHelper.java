package com.quavivex.cafe.ddsi.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Utilities for processing length of time and timespans in the generic
 * DDS domain.
 * This class provides functionality to process intervals of time, like
 * toString methods, conversions to and from ntp time, number manipulation
 * algorithms like saturatingAdd, safeDivide etc.
 * Times are represented as a number of nanoseconds in a long.
 */
public final class TimeHelper {

    private static final long NANOS_PER_MILLI = 1000000L;

    private static final long NANOS_PER_SECOND = 1000000000L;

    private static final long TWO_POW_32 = 0x100000000L;

    /* The special value used for representing zero. In DDSI implementations
     * this is often 0,0  */
    public static final long ZERO = 0L;

    /* The special value used for representing invalid time/duration. In DDSI
     * implementations this is often -1,4294967295 */
    public static final long INVALID = -1L;

    /* The special value used for representing infinity. In DDSI
     * implementations this is often 2147483647,4294967295 */
    public static final long INFINITE = Long.MAX_VALUE;

    private static final String DATE_FORMAT_PATTERN = "yyyy/MM/dd HH:mm:ss.SSS";

    /**
     * Check if the specified time is valid (not invalid time).
     * 
     * @param time the time to check
     * @return <code>true</code> if the time is valid, <code>false</code>
     *         otherwise
     */
    public static boolean isValid(long time) {
        return time != TimeHelper.INVALID;
    }

    /**
     * Check if the specified time represents infinity.
     * 
     * @param time the time to check
     * @return <code>true</code> if the time represents infinity,
     *         <code>false</code> otherwise
     */
    @SuppressWarnings("unused")
    private static boolean isInfinite(long time) {
        return time == INFINITE;
    }

    /**
     * Return the current system time in nanos.
     * @return the current system time in nanos
     */
    @SuppressWarnings("unused")
    public static long GetCurrentTimeNano() {
        return System.currentTimeMillis() * NANOS_PER_MILLI;
    }

    /**
     * Return a value in floating point seconds describing the specified time.
     * 
     * @param time the value to convert
     * @return the seconds in time
     */
    @SuppressWarnings("unused")
    private static float toFloatSeconds(final long time) {
        return (float) (time) / NANOS_PER_SECOND;
    }

    /**
     * Return a value in long seconds describing the specified time.
     * 
     * @param time the value to convert
     * @return the seconds in time
     */
    @SuppressWarnings("unused")
    private static long toSeconds(final long time) {
        if (time == TimeHelper.INVALID) {
            return TimeHelper.INVALID;
        } else if (time == TimeHelper.INFINITE) {
            return TimeHelper.INFINITE;
        }
        return time / NANOS_PER_SECOND;
    }

    /**
     * Return a value in long milliseconds describing the specified time.
     * 
     * @param time the value to convert
     * @return the millis in time
     */
    @SuppressWarnings("unused")
    private static long toMillis(final long time) {
        if (time == TimeHelper.INVALID) {
            return TimeHelper.INVALID;
        } else if (time == TimeHelper.INFINITE) {
            return TimeHelper.INFINITE;
        }
        return time / NANOS_PER_MILLI;
    }

    /**
     * Convert the number of nanoseconds that is contained in the specified
     * time to the corresponding value in terms of the specified unit.
     *
     * @param time the the time to convert
     * @param unit the unit that the value is converted to.
     * @return the time represented by the specified time/unit pair.
     */
    public static long convertNanos(final long time, final TimeUnit unit) {
        if(unit == TimeUnit.NANOSECONDS) {
            return time;
        }
        if (time == TimeHelper.INVALID) {
            return TimeHelper.INVALID;
        } else if (time == TimeHelper.INFINITE) {
            return TimeHelper.INFINITE;
        }
        return unit.convert(time, TimeUnit.NANOSECONDS);
    }

    /**
     * Convert the fraction of seconds (the digits behind the dot in the time
     * representation that is represented as nanoseconds).
     *
     * @param time the the time to convert
     * @return the time representing the fraction of seconds represented by the
     *         specified time.
     */
    @SuppressWarnings("unused")
    private static long getNanosFraction(final long time) {
        if (time == TimeHelper.INVALID) {
            return TimeHelper.INVALID;
        } else if (time == TimeHelper.INFINITE) {
            return TimeHelper.INFINITE;
        }
        return time - ((time / NANOS_PER_SECOND) * NANOS_PER_SECOND);
    }

    /**
     * Return the nanoseconds of the specified time that are lost when the
     * time is converted to the specified unit.
     *
     * @param time the the time to convert
     * @param unit the unit the time is converted to
     * @return the remainder in nanos.
     */
    public static long getNanosRemainder(final long time, final TimeUnit unit) {
        if (time == TimeHelper.INVALID) {
            return TimeHelper.INVALID;
        } else if (time == TimeHelper.INFINITE) {
            return TimeHelper.INFINITE;
        }

        long timeInUnit = TimeHelper.convertNanos(time, unit);
        long timeInNanos = TimeUnit.NANOSECONDS.convert(timeInUnit, unit);
        return time - timeInNanos;
    }

    /**
     * Return the part of the specified time that is lost when the time is
     * converted to the specified unit, expressed in another unit.
     *
     * @param time the time to convert
     * @param unit the unit to convert the time to
     * @param inUnit the unit to return the remainder in
     * @return the remainder expressed in inUnit.
     */
    private static long getRemainderIn(final long time, final TimeUnit unit, final TimeUnit inUnit) {
        return TimeHelper.convertNanos(TimeHelper.getNanosRemainder(time, unit), inUnit);
    }

    /**
     * Create a new time from the specified time that is provided in the default
     * ntp format (a number of seconds, maintained in a 32 bit integer, and an
     * additional long with the fraction of seconds we want to add to that).
     *
     * If seconds = 2147483647 and fraction = 4294967295 then the returned value
     * will be TimeHelper.INFINITE.
     *
     * @param seconds the number of seconds
     * @param fraction the number of fraction of seconds.
     * @return the specified time that is provided in the default ntp format
     */
    public static long NTPToNanoseconds(final int seconds, final long fraction) {
        if (seconds == Integer.MAX_VALUE && fraction == 0x00_00_00_00_FF_FF_FF_FFL)  {
            return TimeHelper.INFINITE;
        }

        long resultNanos = (long) seconds * NANOS_PER_SECOND;
        long nanoFraction = TimeHelper.fractionToNanos(fraction);

        return resultNanos + nanoFraction;
    }

    private static long fractionToNanos(final long fraction) {
        return (fraction * NANOS_PER_SECOND) / TWO_POW_32;
    }

    /**
     * Return the number of seconds that is contained in the specified time, ignoring
     * fractional seconds:
     * Ex:
     * <ul>
     * <li>1s, 500ms would return 1</li>
     * <li>84s, 12ms ,42ns would return 84</li>
     * </ul>
     *
     * @param time the time to return the seconds of
     * @return the seconds in the specified time
     */
    public static int TimeToNTPSeconds(final long time) {
        if (time == TimeHelper.INVALID) {
            return (int) TimeHelper.INVALID;
        } else if (time == TimeHelper.INFINITE) {
            return Integer.MAX_VALUE;
        }

        return (int) TimeHelper.convertNanos(time, TimeUnit.SECONDS);
    }

    /**
     * Return the NTP representation of the fraction seconds in the specified time.
     * The fractional seconds are multiplied with 2^32:
     * Ex:
     * <ul>
     * <li>0.5s would return 0x00_00_00_00_80_00_00_00</li>
     * </ul>
     * Invalid and infinite times return -1.
     *
     * @param time the time to return the fraction of seconds of
     * @return the fraction of seconds in the specified time that is
     *         represented in the default NTP format
     */
    public static long TimeToNTPFraction(final long time) {
        if (time == TimeHelper.INVALID) {
            return TimeHelper.INVALID;
        } else if (time == TimeHelper.INFINITE) {
            return TimeHelper.INVALID;
        }

        long subSecs = TimeHelper.getNanosFraction(time);
        return TimeHelper.nanosToFraction(subSecs);
    }

    private static long nanosToFraction(final long nanos) {
        // Rounded up, so the truncating decoding gives back the same nanoseconds:
        // 300 ms stays 300 ms.
        return (nanos * TWO_POW_32 + NANOS_PER_SECOND - 1) / NANOS_PER_SECOND;
    }

    /**
     * Add two numbers together in such a way that it saturates at
     * Long.MAX_VALUE or -Long.MAX_VALUE instead of overflowing.
     *
     * @param a the first value to add
     * @param b the second value to add
     * @return the added value
     */
    public static long Add(final long a, final long b) {
        long result;
        long A;
        long B;

        if (b > a) {
            A = b;
            B = a;
        } else {
            A = a;
            B = b;
        }

        if ((A == Long.MAX_VALUE) || (B == Long.MAX_VALUE)) {
            result = Long.MAX_VALUE;
        } else if (A > 0 && B > 0 && B > Long.MAX_VALUE - A) {
            result = Long.MAX_VALUE;
        } else if (A < 0 && B < 0 && -Long.MAX_VALUE - A > B) {
            result = -Long.MAX_VALUE;
        } else {
            result = A + B;
        }
        return result;
    }

    /**
     * Subtract the latter number from the first in such a way that it saturates
     * at Long.MAX_VALUE or -Long.MAX_VALUE instead of overflowing.
     *
     * @param a the value to subtract from
     * @param b the value to subtract
     * @return the subtracted value
     */
    public static long Substract(final long a, final long b) {
        return TimeHelper.Add(a,-b);
    }

    /**
     * Multiply two numbers together in such a way that it saturates at
     * Long.MAX_VALUE or -Long.MAX_VALUE instead of overflowing.
     *
     * @param a the first value to multiply
     * @param b the second value to multiply
     * @return the multiplied value
     */
    public static long Multiply(final long a, final long b) {
        long result;

        if (b != 0 && Math.abs(a) > Long.MAX_VALUE / Math.abs(b)) {
            if ((a > 0) == (b > 0)) {
                result = Long.MAX_VALUE;
            } else {
                result = -Long.MAX_VALUE;
            }
        } else {
            result = a * b;
        }
        return result;
    }

    /**
     * Divide two numbers, throwing an IllegalArgumentException if the
     * divisor is 0.
     *
     * @param a the numerator
     * @param b the divisor
     * @return the divided value
     */
    @SuppressWarnings("unused")
    public static long Divide(final long a, final long b) {
        if(b == 0L) {
            throw new IllegalArgumentException("Cannot divide by 0");
        }
        return a / b;
    }

    /**
     * Divide two numbers, throwing an IllegalArgumentException if the
     * divisor is 0 instead of returning infinity.
     *
     * @param a the numerator
     * @param b the divisor
     * @return the divided value
     */
    @SuppressWarnings("unused")
    public static float DivideAsFloat(final long a, final long b) {
        if(b == 0L) {
            throw new IllegalArgumentException("Cannot divide by 0");
        }
        return ((float)a / (float)b);
    }

    /**
     * Create a human readable String representation of the time duration
     * in whole seconds, followed by the fractional digits when the duration
     * is not a whole number of seconds (for example '3', '100', '42.5',
     * '42.3423').
     *
     * @param  time the time to format
     * @param  reportInvalid <code>true</code> to return "INVALID"
     *         for the invalid value, <code>false</code> otherwise.
     * @return the converted <code>String</code> value
     */
    public static String TimeToString(long time,
                                        boolean reportInvalid) {
        long seconds;
        long fraction;
        StringBuffer buffer = new StringBuffer();

        if (reportInvalid && time == TimeHelper.INVALID) {
            return "INVALID";
        } else if (time == TimeHelper.INFINITE) {
            return "INFINITE";
        }

        seconds = time / NANOS_PER_SECOND;
        fraction = Math.abs(TimeHelper.getRemainderIn(time, TimeUnit.SECONDS, TimeUnit.NANOSECONDS));

        if (time < 0 && seconds == 0) {
            buffer.append('-');
        }
        buffer.
          append(seconds);

        if (fraction != 0) {
            String nanos = Long.toString(fraction);
            buffer.append('.');
            for(int i = 0; i < 9-nanos.length(); i++) {
                buffer.append('0');
            }
            nanos = nanos.replaceFirst("[0]*$", "");

            buffer.append(nanos);
        }

        return buffer.toString();
    }


    private static String formatTimestamp(long time) {
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_PATTERN);

        Date dateTime = new Date(TimeUnit.MILLISECONDS.convert(time, TimeUnit.NANOSECONDS));

        return df.format(dateTime);
    }
}
