package com.quavivex.cafe.ddsi.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Durations are long nanoseconds, with -1 meaning invalid and Long.MAX_VALUE meaning infinite. The
 * DDS form splits this into seconds plus a fraction counted in units of 1/2^32 second.
 */
public final class DurationUtils {
	// / Constants

	private final static long NANOS_PER_MILLI = 1000000L;

	private final static long NANOS_PER_SECOND = 1000000000L;

	/** 2^32 */
	private final static long TWO_POW_32 = 4294967296L;

	/** The duration of zero. */
	public final static long DURATION_ZERO = 0L;

	/** The invalid duration. */
	public final static long DURATION_INVALID = -1L;

	/** The infinite duration. */
	public final static long DURATION_INFINITE = Long.MAX_VALUE;

	/** The timestamp format. */
	private static final String TIMESTAMP_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";

	/**
	 * Checks if is valid.
	 * 
	 * @return true, if the duration is not the invalid duration
	 */
	public static boolean isValid(final long duration) {
		return duration != DURATION_INVALID;
	}

	/**
	 * Checks if is infinite.
	 * 
	 * @return true, if is infinite
	 */
	private static boolean isInfinite(final long duration) {
		return duration == DURATION_INFINITE;
	}

	private static long nowNanos() {
		// Only millisecond resolution, scaled to nanoseconds. The current time times 10^6 still
		// fits in a long.
		return System.currentTimeMillis() * NANOS_PER_MILLI;
	}

	private static float toFloatSeconds(final long duration) {
		return ((float) duration) / NANOS_PER_SECOND;
	}

	private static long toWholeSeconds(final long duration) {
		// The -1 and infinite markers pass through unchanged instead of being divided.
		return duration == DURATION_INVALID ? DURATION_INVALID : duration == DURATION_INFINITE ? DURATION_INFINITE
				: duration / NANOS_PER_SECOND;
	}

	private static long toWholeMillis(final long duration) {
		return duration == DURATION_INVALID ? DURATION_INVALID : duration == DURATION_INFINITE ? DURATION_INFINITE
				: duration / NANOS_PER_MILLI;
	}

	public static long convertFromNanos(final long nanoseconds, final TimeUnit toUnit) {
		// For NANOSECONDS the input is returned as is. Otherwise the markers are kept and
		// TimeUnit.convert truncates, so 2_500_000_000 ns in SECONDS gives 2.
		return toUnit == TimeUnit.NANOSECONDS ? nanoseconds : nanoseconds == DURATION_INVALID ? DURATION_INVALID
				: nanoseconds == DURATION_INFINITE ? DURATION_INFINITE : toUnit.convert(nanoseconds, TimeUnit.NANOSECONDS);
	}

	private static long fractionNanos(final long duration) {
		// The remainder keeps the sign of the input: -1_500_000_000 gives -500_000_000.
		return duration == DURATION_INVALID ? DURATION_INVALID : duration == DURATION_INFINITE ? DURATION_INFINITE : duration
				- duration / NANOS_PER_SECOND * NANOS_PER_SECOND;
	}

	/**
	 * Nanoseconds left after removing whole toUnit units: 2_500_000_000 ns with SECONDS gives
	 * 500_000_000.
	 */
	public static long remainderAfterUnits(final long nanoseconds, final TimeUnit toUnit) {
		return nanoseconds == DURATION_INVALID ? DURATION_INVALID
				: nanoseconds == DURATION_INFINITE ? DURATION_INFINITE : nanoseconds
						- TimeUnit.NANOSECONDS.convert(convertFromNanos(nanoseconds, toUnit), toUnit);
	}

	private static long remainderInUnit(final long nanoseconds, final TimeUnit recomputeUnit, final TimeUnit currentUnit) {
		return convertFromNanos(remainderAfterUnits(nanoseconds, recomputeUnit), currentUnit);
	}

	/**
	 * Returns a DDS Duration from a nr of seconds and fraction fields.
	 * 
	 * @param seconds the seconds part
	 * @param fraction the fraction part
	 * @return the DDS Duration
	 */
	public static long fromSecondsNanos(final int seconds, final long fraction) {
		// Integer.MAX_VALUE seconds with fraction 0xFFFFFFFF is the infinite marker. Otherwise the
		// fraction rounds down to nanoseconds, so 2147483648 gives 500_000_000 ns. fraction times
		// 10^9 stays below Long.MAX_VALUE for any 32-bit fraction.
		return seconds == Integer.MAX_VALUE && fraction == 0xFFFFFFFFL ? DURATION_INFINITE
				: (long) (seconds) * NANOS_PER_SECOND + fraction * NANOS_PER_SECOND / TWO_POW_32;
	}

	/**
	 * Converts a fraction into the corresponding nanoseconds.
	 * 
	 * @param fraction the fraction
	 * @return the nanoseconds
	 */

	private static long fractionToNanos(final long fraction) {
		// Truncates, so a fraction of 1 gives 0 ns.
		return fraction * NANOS_PER_SECOND / TWO_POW_32;
	}

	public static int toIntSeconds(final long duration) {
		if (duration == DURATION_INVALID)
			return -1;
		if (duration == DURATION_INFINITE)
			return Integer.MAX_VALUE;
		return (int) (duration == DURATION_INVALID ? DURATION_INVALID : duration == DURATION_INFINITE ? DURATION_INFINITE
				: duration / NANOS_PER_SECOND);
	}

	/**
	 * Only the sub-second part is converted, rounded up so a nonzero remainder never becomes
	 * fraction 0. 1 ns gives 4.29… and returns 5, while 500_000_000 ns gives exactly 2147483648.
	 */
	public static long toFractionRoundedUp(final long duration) {
		if (duration == DURATION_INVALID)
			return DURATION_INVALID;
		// an infinite duration also maps to the invalid value
		if (duration == DURATION_INFINITE)
			return DURATION_INVALID;
		double result = (double) (duration == DURATION_INVALID ? DURATION_INVALID
				: duration == DURATION_INFINITE ? DURATION_INFINITE : fractionNanos(duration)) * TWO_POW_32 / NANOS_PER_SECOND;
		return result - (long) (result) == 0 ? (long) (result) : (long) (result) + 1;
	}

	/**
	 * Converts nanoseconds into a corresponding fraction rounded up.
	 * 
	 * @param duration the duration to convert
	 * @return the fraction
	 */
	private static long toFractionCeil(final long duration) {
		// Converts the whole value, not only its sub-second part, and the markers are not treated
		// specially.
		double result = (double) (duration) * TWO_POW_32 / NANOS_PER_SECOND;
		return result - (long) (result) == 0 ? (long) (result) : (long) (result) + 1;
	}

	/**
	 * Performs a saturated addition.
	 * 
	 * @return Long.MAX_VALUE if either of the arguments is positively infinite or if the addition would result in a
	 *         positive overflow. Long.MIN_VALUE + 1 if the addition would result in a negative overflow. Otherwise,
	 *         return the sum.
	 */
	public static long saturatedAdd(long duration1, long duration2) {
		// After the swap duration1 is the larger argument. Either argument being infinite yields
		// infinite, even if the other is negative.
		if (duration2 > duration1) {
			long temp = duration2;
			duration2 = duration1;
			duration1 = temp;
		}
		if ((duration1 == Long.MAX_VALUE) || (duration2 == Long.MAX_VALUE))
			return Long.MAX_VALUE;
		// Checks positive overflow without forming the sum.
		if ((duration1 > 0) && (duration2 > 0) && (duration2 > Long.MAX_VALUE - duration1))
			return Long.MAX_VALUE;
		// Negative results saturate at Long.MIN_VALUE + 1, not Long.MIN_VALUE. Subtracting a
		// negative duration1 from that bound cannot overflow.
		if ((duration1 < 0) && (duration2 < 0) && (Long.MIN_VALUE + 1 - duration1 > duration2))
			return Long.MIN_VALUE + 1;
		return duration1 + duration2;
	}

	/**
	 * Performs a saturated subtraction.
	 * 
	 * @return the saturated sum of the first argument and the negated second argument
	 */

	private static long saturatedSub(final long duration1, final long duration2) {
		return saturatedAdd(duration1, -duration2);
	}

	/**
	 * Performs a saturated multiplication.
	 * 
	 * @return Long.MAX_VALUE if the multiplication would result in a positive overflow, Long.MIN_VALUE + 1 if it
	 *         would result in a negative overflow. Otherwise, return the product.
	 */

	private static long saturatedMul(final long duration1, final long duration2) {
		if (duration2 != 0 && Math.abs(duration1) > Long.MAX_VALUE / Math.abs(duration2))
			return (duration1 > 0) == (duration2 > 0) ? Long.MAX_VALUE : Long.MIN_VALUE + 1;
		return duration1 * duration2;
	}

	private static long divideChecked(final long duration1, final long duration2) {
		// A zero divisor is reported as IllegalArgumentException rather than ArithmeticException.
		if (duration2 == 0) {
			throw new IllegalArgumentException("Cannot divide by 0");
		}

		return duration1 / duration2;
	}

	private static float divideFloat(final long duration1, final long duration2) {
		// Without this check, float division by zero would return Infinity or NaN instead of
		// failing.
		if (duration2 == 0) {
			throw new IllegalArgumentException("Cannot divide by 0");
		}

		return (float) (duration1) / duration2;
	}

	/**
	 * Returns the duration formatted in seconds with a decimal part, without trailing zeros.
	 */

	public static String format2(final long duration, final boolean inClassicMode) {
		// -1 is shown as "INVALID" only in classic mode.
		if (inClassicMode && duration == DURATION_INVALID)
			return "INVALID";

		if (duration == DURATION_INFINITE)
			return "INFINITE";

		StringBuffer builder = new StringBuffer();

		// 1_500_000_000 gives "1.5", and 1_000_000_050 gives "1.00000005".
		long secs = duration / NANOS_PER_SECOND;
		long fraction = Math.abs(duration - secs * NANOS_PER_SECOND);

		if (duration < 0 && secs == 0)
			builder.append('-');
		builder.append(secs);
// add decimal part
	if (fraction != 0) {
		builder.append('.');
		String fractionStr = Long.toString(fraction);
		// Pads the fraction to nine digits so its leading zeros survive before trailing zeros are
		// stripped.
		for (int i = 0; i < 9 - fractionStr.length(); i++)
		builder.append('0');
		builder.append(fractionStr.replaceFirst("[0]*$", ""));
		}
		
		return builder.toString();
		}
	
	private static String formatTimestamp(long timestamp) {
		// The timestamp is nanoseconds since the epoch, and the sub-millisecond part is dropped. A
		// new formatter is made per call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date(TimeUnit.MILLISECONDS.convert(timestamp,
				TimeUnit.NANOSECONDS)));
		}
}
