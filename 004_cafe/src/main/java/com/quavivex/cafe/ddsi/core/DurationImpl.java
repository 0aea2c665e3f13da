/*
 * Immutable DDS duration stored as one count of nanoseconds, where Long.MAX_VALUE means infinite
 * and 0 means zero. Constructors convert from any TimeUnit or from seconds plus nanoseconds.
 * Arithmetic goes through TimeHelper and returns a new object, while zero() and infinite() hand
 * out shared constants. Comparison, equality and arithmetic read the other Duration only through
 * getDuration in nanoseconds, and two infinite values count as equal.
 */
package com.quavivex.cafe.ddsi.core;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.utils.TimeHelper;

import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.omg.dds.core.ServiceEnvironment;

@SuppressWarnings("unused")
public class DurationImpl extends Duration {

	private static final long serialVersionUID = 7069065881176035727L;
	private static final DurationImpl DURATION_ZERO = new DurationImpl(0L);
	/**
	 * Long.MAX_VALUE is the infinite sentinel that isInfinite checks; getDuration and getRemainder
	 * return it as is for every unit instead of converting it.
	 */
	private static final DurationImpl DURATION_INFINITE = new DurationImpl(Long.MAX_VALUE);

	protected final long duration; // in NANOSECONDS

	public DurationImpl(long duration) {
		this.duration = duration;
	}

	/**
	 * TimeUnit.convert saturates, so an amount too large to fit in nanoseconds, such as
	 * Long.MAX_VALUE days, becomes Long.MAX_VALUE and the result is infinite.
	 */
	public DurationImpl(long duration, TimeUnit unit) {
		this.duration = TimeUnit.NANOSECONDS.convert(duration, unit);
	}

	/**
	 * Only nanoSec is range-checked and sec may be negative: (2, 500) gives 2000000500 ns, while
	 * (-1, 500) gives -999999500 ns.
	 */
	public DurationImpl(int sec, long nanoSec) {
		if(nanoSec < 0){
			throw new IllegalArgumentException("Nagative nanoSec");
		}
	
		this.duration = TimeUnit.NANOSECONDS.convert(sec, TimeUnit.SECONDS) + nanoSec;
	}

	public DurationImpl multiply(long c) {
		long result = TimeHelper.Multiply(this.duration, c);
		return new DurationImpl(result);
	}

	public float divide(DurationImpl that) {
		return TimeHelper.DivideAsFloat(this.duration, that.duration);
	}

	public DurationImpl divide(int c) {
		long result = TimeHelper.Divide(this.duration, c);
		return new DurationImpl(result);
	}

	public static DurationImpl infinite() {
		return DURATION_INFINITE;
	}

	public static DurationImpl zero() {
		return DURATION_ZERO;
	}

	@Override
	public boolean isZero() {
		return (this.duration == 0);
	}

	@Override
	public boolean isInfinite() {
		return (this.duration == Long.MAX_VALUE);
	}

	public String toString() {
		return TimeHelper.TimeToString(this.duration, false);
	}

	@Override
	public int compareTo(Duration o) {
		if (this.isInfinite() && o.isInfinite()) {
			return 0;
		} else {
			long oDuration = o.getDuration(TimeUnit.NANOSECONDS);
			if (this.duration > oDuration) {
				return 1;
			} else if (this.duration < oDuration) {
				return -1;
			} else
				return 0;
		}
	}

	public boolean equals(Object o) {
		if (o instanceof Duration) {
			Duration d = (Duration) o;
			if (this.isInfinite() && d.isInfinite()) {
				return true;
			}
			return this.duration == d.getDuration(TimeUnit.NANOSECONDS);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return (int) (this.duration ^ (this.duration >>> 32));
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		return DDSIParticipantFactory.getServiceEnvironment();
	}

	@Override
	public long getDuration(TimeUnit inThisUnit) {
		if (this.isInfinite())
			return Long.MAX_VALUE;
		return inThisUnit.convert(this.duration, TimeUnit.NANOSECONDS);
	}

	/**
	 * Returns what is left after cutting the duration down to whole primaryUnit values. For
	 * example, 2500000000 ns with SECONDS and MILLISECONDS gives 2 s, which is 2000000000 ns back
	 * in nanoseconds; that leaves 500000000 ns, so the result is 500.
	 */
	@Override
	public long getRemainder(TimeUnit primaryUnit, TimeUnit remainderUnit) {
		if (this.isInfinite())
			return Long.MAX_VALUE;
		long primaryConversion = primaryUnit.convert(this.duration,
				TimeUnit.NANOSECONDS);
		long backToNano = TimeUnit.NANOSECONDS.convert(primaryConversion,
				primaryUnit);
		return remainderUnit
				.convert((this.duration - backToNano), TimeUnit.NANOSECONDS);
	}

	/**
	 * Zero and infinite operands are settled before TimeHelper.Add. Infinite plus anything stays
	 * infinite, and a zero on either side just copies the other operand's nanoseconds.
	 */
	@Override
	public Duration add(Duration duration) {
		if (this.isInfinite() || duration.isZero()) {
			return new DurationImpl(this.duration);
		} else {
			if (this.isZero() || duration.isInfinite()) {
				return new DurationImpl(
						duration.getDuration(TimeUnit.NANOSECONDS));
			} else {
				long result = TimeHelper.Add(this.duration,
						duration.getDuration(TimeUnit.NANOSECONDS));
				return new DurationImpl(result);
			}
		}
	}

	@Override
	public Duration add(long duration, TimeUnit unit) {
		if (this.isInfinite() || (duration == 0)) {
			return new DurationImpl(this.duration);
		} else {
			long result = TimeHelper.Add(this.duration, TimeUnit.NANOSECONDS
					.convert(duration, unit));
			return new DurationImpl(result);
		}
	}

	@Override
	public Duration subtract(Duration duration) {
		if (this.isInfinite() || duration.isZero()) {
			return new DurationImpl(this.duration);
		} else {
			// Subtracting infinity from a finite value gives -Long.MAX_VALUE, which isInfinite
			// reports as false.
			if (duration.isInfinite()) {
				return new DurationImpl(-Long.MAX_VALUE);
			} else {
				long result = TimeHelper.Substract(this.duration,
						duration.getDuration(TimeUnit.NANOSECONDS));
				return new DurationImpl(result);
			}
		}
	}

	@Override
	public Duration subtract(long duration, TimeUnit unit) {
		if (this.isInfinite() || (duration == 0)) {
			return new DurationImpl(this.duration);
		} else {
			long result = TimeHelper.Substract(this.duration, TimeUnit.NANOSECONDS.convert(
					duration, unit));
			return new DurationImpl(result);
		}
	}
}
