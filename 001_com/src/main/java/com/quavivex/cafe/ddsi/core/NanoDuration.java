/*
 * Immutable DDS duration held as one signed count of nanoseconds, where Long.MAX_VALUE serves as
 * the infinite value. Constructors convert seconds/nanoseconds or any TimeUnit amount into that
 * single long. Arithmetic and conversions check for infinity first, so an infinite operand keeps
 * or spreads infinity instead of being treated as a huge finite number. Comparison, equality and
 * hashing compare against any Duration through its nanosecond value, so this class can mix with
 * other Duration implementations.
 */
package com.quavivex.cafe.ddsi.core;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.utils.DurationUtils;

import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.omg.dds.core.ServiceEnvironment;

/**
 * Duration stored as a long number of nanoseconds.
 */
public final class NanoDuration extends Duration {
	// -----------------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------------

	private static final long serialVersionUID = 7069065881176035727L;

	/**
	 * The instance is immutable, so zero() can hand out this one shared object.
	 */
	private static final NanoDuration ZERO = new NanoDuration(0L);
	/**
	 * Built from Long.MAX_VALUE, the exact value isInfinite tests for, so any result that lands on
	 * Long.MAX_VALUE also counts as infinite.
	 */
	private static final NanoDuration INFINITE = new NanoDuration(
			Long.MAX_VALUE);

	// -----------------------------------------------------------------------
	// Attributes
	// -----------------------------------------------------------------------

	protected final long duration;

	// -----------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------

	public NanoDuration(long duration) {
		// Taken as raw nanoseconds with no check, so negative values are allowed.
		this.duration = duration;
	}

	public NanoDuration(long amount, TimeUnit unit) {
		// TimeUnit.convert clamps on overflow, so a huge positive amount such as Long.MAX_VALUE
		// days becomes Long.MAX_VALUE, which is infinite.
		duration = TimeUnit.NANOSECONDS.convert(amount, unit);
	}

	/**
	 * Nanoseconds are added on top of whole seconds and must not be negative; for example (2,
	 * 500000000) gives 2500000000 ns.
	 */
	public NanoDuration(int seconds, long nanoSeconds) {
		if (nanoSeconds < 0) {
			throw new IllegalArgumentException("Nagative nanoSec");
		}
		duration = TimeUnit.NANOSECONDS.convert(seconds, TimeUnit.SECONDS)
				+ nanoSeconds;
	}

	// -----------------------------------------------------------------------
	// helpers
	// -----------------------------------------------------------------------
	private NanoDuration multiply(long multiplier) {
		long d = duration;
		// Tests for overflow before multiplying by comparing against Long.MAX_VALUE / multiplier;
		// for example 5e18 times 2 exceeds the limit of about 4.6e18, so the result is clamped to
		// Long.MAX_VALUE.
		if (Math.abs(d) > Long.MAX_VALUE / multiplier) {
			if (duration > 0) {
				return new NanoDuration(Long.MAX_VALUE);
			} else {
				// Clamps to -Long.MAX_VALUE rather than Long.MIN_VALUE, so negating the result
				// stays in range.
				return new NanoDuration(-Long.MAX_VALUE);
			}
		} else {
			d = d * multiplier;
			return new NanoDuration(d);
		}
	}

	private float ratioOf(NanoDuration other) {
		long n = duration;
		long y = other.duration;
		if (y == 0) {
			throw new IllegalArgumentException("Cannot divide by 0");
		}
		// The division is done in float, so 3 ns over 2 ns gives 1.5 rather than 1.
		return (float) n / y;
	}

	private NanoDuration divideBy(int divider) {
		long n = duration;
		long d = divider;
		if (d == 0) {
			throw new IllegalArgumentException("Cannot divide by 0");
		}
		// Long division truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3.
		n = n / d;
		return new NanoDuration(n);
	}

	// -----------------------------------------------------------------------
	// Duration impl
	// -----------------------------------------------------------------------

	public static NanoDuration infinite() {
		return INFINITE;
	}

	public static NanoDuration zero() {
		return ZERO;
	}

	@Override
	public final boolean isZero() {
		return (duration == 0) ? true : false;
	}

	@Override
	public final boolean isInfinite() {
		return (duration == Long.MAX_VALUE) ? true : false;
	}

	@Override
	public final String toString() {
		// Text formatting is delegated to DurationUtils.format2.
		return DurationUtils.format2(duration, false);
	}

	private int compareValue(Duration other) {
		// This check is needed because two infinite durations must compare as equal. Otherwise an
		// infinite value is greater than any finite one, because getDuration reports infinity as
		// Long.MAX_VALUE.
		if (isInfinite() && other.isInfinite()) {
			return 0;
		}
		long cDur = other.getDuration(TimeUnit.NANOSECONDS);
		if (duration > cDur) {
			return 1;
		} else if (duration < cDur) {
			return -1;
		} else {
			return 0;
		}
	}

	@Override
	public final boolean equals(Object other) {
		// Any Duration implementation can be equal to this one if its nanosecond value matches,
		// not just a NanoDuration.
		if (other instanceof Duration) {
			Duration caller = (Duration) other;
			if (isInfinite() && caller.isInfinite()) {
				return true;
			}
			if (duration == caller.getDuration(TimeUnit.NANOSECONDS)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		// Equal durations share a nanosecond value and so also share a millisecond value, which
		// keeps the hash consistent with equals. Infinity hashes to 0.
		return (!this.isInfinite()) ? (int) this
				.getDuration(TimeUnit.MILLISECONDS) : 0;
	}

	@Override
	public final ServiceEnvironment getEnvironment() {
		return DDSIParticipantFactory
				.getServiceEnvironment();
	}

	@Override
	public final long getDuration(TimeUnit unit) {
		// Without this check, infinity converted to seconds would read as a finite value of about
		// 9.2e9 instead of Long.MAX_VALUE.
		if (isInfinite()) {
			return Long.MAX_VALUE;
		}
		return unit.convert(duration, TimeUnit.NANOSECONDS);
	}

	@Override
	public final long getRemainder(TimeUnit unit, TimeUnit remainderUnit) {
		if (isInfinite()) {
			return Long.MAX_VALUE;
		}
		// The duration is split into whole units plus what is left over. For 2500000000 ns with
		// SECONDS and MILLISECONDS, quot is 2, unitND is 2000000000, and the result is 500 ms.
		long quot = unit.convert(duration, TimeUnit.NANOSECONDS);
		long unitND = TimeUnit.NANOSECONDS.convert(quot, unit);
		return remainderUnit.convert(duration - unitND, TimeUnit.NANOSECONDS);
	}

	@Override
	public final Duration add(Duration addend) {
		// Infinity plus anything stays infinite, and adding zero returns a copy of this value.
		if (isInfinite() || addend.isZero()) {
			return new NanoDuration(duration);
		} else if (isZero() || addend.isInfinite()) {
			// Returns the addend's own value, which is Long.MAX_VALUE when the addend is infinite.
			return new NanoDuration(addend.getDuration(TimeUnit.NANOSECONDS));
		} else {
			return new NanoDuration(DurationUtils.saturatedAdd(duration,
					addend.getDuration(TimeUnit.NANOSECONDS)));
		}
	}

	@Override
	public final Duration add(long addend, TimeUnit unit) {
		if (isInfinite() || addend == 0) {
			return new NanoDuration(duration);
		} else {
			return new NanoDuration(DurationUtils.saturatedAdd(duration,
					TimeUnit.NANOSECONDS.convert(addend, unit)));
		}
	}

	@Override
	public final Duration subtract(Duration subtrahend) {
		if (isInfinite() || subtrahend.isZero()) {
			return new NanoDuration(duration);
		} else if (subtrahend.isInfinite()) {
			// Any finite or zero value minus infinity gives -Long.MAX_VALUE. An infinite value was
			// already returned unchanged above.
			return new NanoDuration(-Long.MAX_VALUE);
		} else {
			// Subtraction is done by adding the negated nanosecond value of the subtrahend.
			return new NanoDuration(DurationUtils.saturatedAdd(duration,
					-subtrahend.getDuration(TimeUnit.NANOSECONDS)));
		}
	}

	@Override
	public final Duration subtract(long subtrahend, TimeUnit unit) {
		if (isInfinite() || subtrahend == 0) {
			return new NanoDuration(duration);
		} else {
			return new NanoDuration(DurationUtils.saturatedAdd(duration,
					-TimeUnit.NANOSECONDS.convert(subtrahend, unit)));
		}
	}

	@Override
	public final int compareTo(Object o) {
		// A non-Duration argument fails this cast with ClassCastException.
		Duration constD = (Duration) o;
		NanoDuration caller = this;
		if (caller.isInfinite() && constD.isInfinite()) {
			return 0;
		}
		long cDur = constD.getDuration(TimeUnit.NANOSECONDS);
		if (caller.duration > cDur) {
			return 1;
		} else if (caller.duration < cDur) {
			return -1;
		} else {
			return 0;
		}
	}
}
