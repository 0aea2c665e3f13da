package com.quavivex.cafe.ddsi.core;

import static java.util.concurrent.TimeUnit.NANOSECONDS;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.utils.TimeUtil;

import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.omg.dds.core.ServiceEnvironment;

/**
 * <p>
 * This class represents immutable {@link Duration}. It is implemented using
 * {@code long} field representing nanoseconds.
 * </p>
 * <p>
 * A value of {@code Long.MAX_VALUE} nanoseconds represents an infinite
 * duration.
 * </p>
 */
public final class DurationImpl extends Duration {
	/**
	 * A fixed serialVersionUID keeps serialized durations readable while the single nanosecond
	 * field keeps its name and type.
	 */
	private final static long serialVersionUID = 7069065881176035727L;

	/**
	 * Instance {@link Duration} for zero duration (0 nanoseconds).
	 */
	private final static DurationImpl ZERO = new DurationImpl(0);
	/**
	 * Instance {@link Duration} for infinite duration ({@code Long.MAX_VALUE}
	 * nanoseconds).
	 */
	private final static DurationImpl INFINITE = new DurationImpl(Long.MAX_VALUE);

	/**
	 * The implementation is done using {@code long} field which represents the
	 * duration in <i>nanoseconds</i> unit.
	 */
	protected final long duration;

	/**
	 * Create instance of {@link Duration} in <i>nanoseconds</i>
	 * 
	 * @param nanos
	 *            nano seconds
	 */
	public DurationImpl(long nanos) {
		// Any long is accepted, including negative values; Long.MAX_VALUE gives an instance that
		// isInfinite reports as infinite.
		duration = nanos;
	}

	/**
	 * Create instance of {@link Duration} for a time duration is specified by
	 * {@link TimeUnit}
	 * 
	 * @param duration
	 *            a time duration
	 * @param timeUnit
	 *            {@code TimeUnit} which {@code duration} is specified
	 */
	public DurationImpl(long duration, TimeUnit timeUnit) {
		// TimeUnit.convert clamps to Long.MAX_VALUE or Long.MIN_VALUE on overflow, so a positive
		// length too large for nanoseconds, such as Long.MAX_VALUE days, becomes the infinite
		// duration.
		this.duration = NANOSECONDS.convert(duration, timeUnit);
	}

	/**
	 * Create instance of {@link Duration} for DDS representation using
	 * <i>sec</i> and <i>nano second</i> parts.
	 * 
	 * @param sec
	 *            seconds part of the time duration
	 * @param nsec
	 *            fractional nosections of the duration in nano seconds
	 */
	public DurationImpl(int sec, long nsec) {
		// Only the fractional part is checked; a negative sec is still accepted, so the whole
		// duration can be negative.
		if (nsec < 0)
			throw new IllegalArgumentException("Nagative nanoSec");

		// Seconds arrive as int, so the product fits in a long: 2_147_483_647 s is about 2.1e18 ns
		// against a limit near 9.2e18. For example, sec 2 and nsec 500_000_000 give 2_500_000_000
		// ns.
		duration = NANOSECONDS.convert(sec, TimeUnit.SECONDS) + nsec;
	}

	/**
	 * Utility method to multiply this duration by a {@code long}. In the case
	 * of overflow this method saturate result.
	 * 
	 * @param mul
	 *            The factor which will multiply the Duration
	 * @return A new duration equal to this duration multiplied by {@code mul}
	 */
	private DurationImpl multiply(long mul) {
		long res;
		long a = duration;

		if (Math.abs(a) > Long.MAX_VALUE / mul) {
			res = a > 0 ? Long.MAX_VALUE : -Long.MAX_VALUE;
		} else {
			res = a * mul;
		}

		return new DurationImpl(res);
	}

	/**
	 * 
	 * Utility method to divide this duration by another duration.
	 * 
	 * @param divisor
	 *            divided {@code Duration}
	 * @return A new {@code float} equal to dividend / divisor
	 */
	private float ratio(DurationImpl divisor) {
		long dividend = duration;
		long divis = divisor.duration;

		if (divis == 0)
			throw new IllegalArgumentException("Cannot divide by 0");

		return ((float) dividend) / ((float) divis);
	}

	/**
	 * Utility method to divide this duration by an {@code int}.
	 * 
	 * @param divisor
	 *            the value this duration is divided by
	 * @return A new duration equal to dividend / divisor
	 */
	private DurationImpl divide(int divisor) {
		long dividend = duration;
		long divis = divisor;

		if (divis == 0)
			throw new IllegalArgumentException("Cannot divide by 0");

		return new DurationImpl(dividend / divis);
	}

	/**
	 * Return the existing copy of infinite durations.
	 * 
	 * @return the shared infinite duration
	 */
	public static DurationImpl infinite() {
		// Instances are immutable, so one shared instance can be handed to every caller.
		return INFINITE;
	}

	/**
	 * Return the existing copy of zero durations.
	 * 
	 * @return the shared zero duration
	 */
	public static DurationImpl zero() {
		return ZERO;
	}

	/**
	 * Checks if 'this' represents zero duration. This method compares with
	 * nanosecond precision.
	 * 
	 * @return true if 'this' represents zero duration
	 */
	@Override
	public final boolean isZero() {
		// The comparison is exact to the nanosecond, so a duration of 1 ns is not zero.
		if (duration == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if 'this' represents infinite duration. This method compares with
	 * nanosecond precision.
	 * 
	 * @return true if 'this' represents infinite duration
	 */
	@Override
	public final boolean isInfinite() {
		if (duration == Long.MAX_VALUE) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a {@link String} representing this duration.
	 * 
	 * @return A String representation of the duration.
	 */
	@Override
	public final String toString() {
		return TimeUtil.formatDuration(duration, false);
	}

	/**
	 * Comparing this object with a {@link Duration} object. This method defined
	 * for internal use.
	 * 
	 * @param duration
	 *            instance of {@link Duration} to be compared to this
	 * @return If this instance and the specified instance both represent an
	 *         infinite duration, the method will return 0. If 'this'
	 *         represents a duration which is lower than the specified value,
	 *         the method will return -1. When the duration is the same then
	 *         the method shall return 0, otherwise the method shall return 1.
	 */
	private int compare(Duration duration) {
		// special cases
		if (this.isInfinite() && duration.isInfinite())
			return 0;

		long h2 = duration.getDuration(NANOSECONDS);

		if (this.duration > h2) {
			return 1;
		} else if (this.duration < h2) {
			return -1;
		} else
			return 0;
	}

	/**
	 * Checks if this object represents the same time as the specified object.
	 * 
	 * @param object
	 *            Object for comparing, which should be an instance of
	 *            {@link Duration} class.
	 * 
	 * @return true If 'this' represents the same duration as the specified value
	 *         in the 'object' parameter
	 */
	@Override
	public final boolean equals(Object object) {
		if (object instanceof Duration) {
			Duration arg = (Duration) object;

			// Two infinities are tested before the nanosecond comparison, so their equality does
			// not depend on what another Duration implementation reports in nanoseconds. Otherwise
			// equality is by nanoseconds, so 1 s equals 1000 ms.
			if (this.isInfinite() && arg.isInfinite())
				return true;
			else if (this.duration == arg.getDuration(NANOSECONDS))
				return true;

		}
		return false;
	}

	@Override
	public final int hashCode() {
		return (int) (duration ^ (duration >>> 32));
	}

	@Override
	public final ServiceEnvironment getEnvironment() {
		// The environment is looked up from DDSIParticipantFactory on every call rather than
		// stored in the duration.
		return DDSIParticipantFactory.getServiceEnvironment();
	}

	/**
	 * Returns the length of this duration expressed in given {@code timeUnit}.
	 * This will remove any precision that is smaller then the specified
	 * {@code timeUnit}. An infinite duration returns {@code Long.MAX_VALUE}.
	 * 
	 * @param timeUnit
	 *            The desired time unit of the duration.
	 * 
	 * @return length of the duration expressed in the given {@code timeUnit}.
	 * @see java.util.concurrent.TimeUnit
	 */
	@Override
	public final long getDuration(TimeUnit timeUnit) {
		// Infinite is returned as Long.MAX_VALUE in every unit; converting it would instead give
		// about 9_223_372_036 in SECONDS.
		if (isInfinite())
			return Long.MAX_VALUE;

		TimeUnit unit = timeUnit;
		// The conversion truncates, so 1_500_000_000 ns in SECONDS is 1.
		return unit.convert(duration, NANOSECONDS);
	}

	/**
	 * 
	 * Returns the remainder length of this duration beyond any previously
	 * transformed value and expressed in given {@code timeUnit}.
	 * 
	 * @param largerTimeUnit
	 *            The previously used larger time unit.
	 * @param timeUnit
	 *            The desired time unit for this remaining duration.
	 * @return remainder length of the duration expressed in the given
	 *         {@code timeUnit}.
	 * 
	 */
	@Override
	public final long getRemainder(TimeUnit largerTimeUnit, TimeUnit timeUnit) {
		// The same infinite rule as getDuration applies: the remainder of an infinite duration is
		// Long.MAX_VALUE.
		if (isInfinite())
			return Long.MAX_VALUE;

		TimeUnit smallerTimeUnit = timeUnit;
		TimeUnit biggerTimeUnit = largerTimeUnit;

		// The round trip through the larger unit drops the whole units, and the difference is the
		// remainder. For example, 3_250_000_000 ns with SECONDS then MILLISECONDS gives 3 s, back
		// to 3_000_000_000 ns, a remainder of 250_000_000 ns, and a result of 250.
		long durationInBigger = biggerTimeUnit.convert(duration, NANOSECONDS);
		long durationInNano = NANOSECONDS.convert(durationInBigger,
				biggerTimeUnit);
		long remaining = duration - durationInNano;
		return smallerTimeUnit.convert(remaining, NANOSECONDS);
	}

	/**
	 * The Duration returned by this method adds the other duration to this one.
	 * 
	 * @param other
	 *            The other duration
	 * 
	 * @return The Duration that represents this duration with the other
	 *         duration added. In case this Duration and/ or the other Duration
	 *         represent an infinite duration then the result shall represent
	 *         infinity as well. In case one of the Durations represents zero
	 *         duration then the result equals the other one.
	 */
	@Override
	public final Duration add(Duration other) {
		Duration result = null;
		// Branch order matters: an infinite this wins before other is inspected, and a zero other
		// returns a copy of this without any arithmetic.
		if (this.isInfinite() || other.isZero()) {
			result = new DurationImpl(duration);
		} else if (this.isZero() || other.isInfinite()) {
			// When other is infinite, its nanosecond value becomes the result, so the outcome is
			// infinite only if other reports Long.MAX_VALUE there, as DurationImpl does.
			result = new DurationImpl(other.getDuration(NANOSECONDS));
		} else {
			result = new DurationImpl(TimeUtil.saturatingAdd(duration,
					other.getDuration(NANOSECONDS)));
		}
		return result;
	}

	/**
	 * The Duration returned by this method adds the specified period duration
	 * to this one. In case of overflow the result will saturate.
	 * 
	 * @param length
	 *            The other length
	 * @param timeUnit
	 *            The currency of the other length.
	 * 
	 * @return The Duration that represents this duration with the other
	 *         specified duration added. In case this Duration represents an
	 *         infinite duration then the result shall represent infinity as
	 *         well. In case the length is zero the result equals this
	 *         Duration.
	 */
	@Override
	public final Duration add(long length, TimeUnit timeUnit) {
		// A zero length skips the unit conversion entirely; any other length is converted with
		// TimeUnit clamping before the sum.
		if (this.isInfinite() || length == 0) {
			return new DurationImpl(duration);
		} else {
			return new DurationImpl(TimeUtil.saturatingAdd(duration,
					NANOSECONDS.convert(length, timeUnit)));
		}

	}

	/**
	 * The Duration returned by this method represents the result of
	 * subtracting at this Duration the specified {@code Duration}. In case of
	 * overflow the result will saturate. Subtracting an infinite Duration from
	 * a finite one yields {@code -Long.MAX_VALUE} nanoseconds.
	 * 
	 * @param other
	 *            The Duration that will be subtracted to this Duration.
	 * 
	 * @return The Duration that results from subtracting the other Duration to
	 *         this Duration.
	 */
	@Override
	public final Duration subtract(Duration other) {
		Duration result;

		if (this.isInfinite() || other.isZero()) {
			result = new DurationImpl(duration);
		} else if (other.isInfinite()) {
			// -Long.MAX_VALUE keeps the result symmetric with infinity: negating it gives back
			// Long.MAX_VALUE, while negating Long.MIN_VALUE overflows to itself.
			result = new DurationImpl(-Long.MAX_VALUE);
		} else {
			// Subtraction is done by adding the negated nanoseconds; other is known not to be
			// infinite at this point.
			result = new DurationImpl(TimeUtil.saturatingAdd(duration,
					-other.getDuration(NANOSECONDS)));
		}
		return result;
	}

	/**
	 * The Duration returned by this method represents the result of the
	 * specified length which is subtracted of this Duration.
	 * <p>
	 * For example:
	 * <p>
	 * Duration oneHour = Duration.newDuration(1, HOURS); Duration thirt =
	 * oneHour.subtract(30, MINUTES); // results in a Duration of 30 minutes
	 * 
	 * @param length
	 *            The time unit factor for the duration to be subtracted.
	 * @param timeUnit
	 *            The time unit of the duration to be subtracted.
	 * @return The Duration that represents the time duration of this Duration
	 *         minus the result of the specified length expressed in the
	 *         specified timeUnit.
	 */
	@Override
	public final Duration subtract(long length, TimeUnit timeUnit) {
		if (this.isInfinite() || length == 0) {
			return new DurationImpl(duration);
		} else {
			return new DurationImpl(TimeUtil.saturatingAdd(duration,
					-NANOSECONDS.convert(length, timeUnit)));
		}

	}

	/**
	 * Compares this object with the specified object for order. This method is
	 * provided in preference to individual methods for each of the six boolean
	 * comparison operators (&lt;, ==, &gt;, >=,!= , &lt;=). The suggested
	 * idiom for performing these comparisons is: (x. CompareTo (y)
	 * <i>&lt;relop</i>&gt; 0), where &lt;relop> is one of the six comparison
	 * operators.
	 * 
	 * @param o
	 *            Another Duration
	 * @return a negative integer, zero, or a positive integer as this object is
	 *         less than, equal to, or greater than the specified object.
	 */
	@Override
	public final int compareTo(Object o) {
		// A non-Duration argument fails this cast with ClassCastException, and a null argument
		// leads to NullPointerException below.
		Duration d = (Duration) o;
		DurationImpl h1 = this;

		// special cases
		if (h1.isInfinite() && d.isInfinite())
			return 0;

		// Two infinities compare equal above; an infinite this against a finite other compares
		// greater, because Long.MAX_VALUE exceeds any finite value.
		long h2 = d.getDuration(NANOSECONDS);

		if (h1.duration > h2) {
			return 1;
		} else if (h1.duration < h2) {
			return -1;
		} else
			return 0;
	}
}
