package com.quavivex.cafe.ddsi.core;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.utils.TimeUtils;

import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.omg.dds.core.ServiceEnvironment;

/**
 * All intervals of time are represented by Duration objects.
 * Durations are unlimited in length, although the largest value that can
 * be set on a particular VM depends on the range of the internal representation
 * of time.
 * In order to properly represent infinite duration, distinguished values are
 * provided for Duration.infinite() and Duration.zero() . 
 * All methods related to Duration accept or return values that are within the legal range.
 * Any operations that would result in values outside the range (such as adding
 * one second to Duration.infinite() or subtracting one second from Duration.zero() )
 * will saturate at the minimum/maximum value and never result in a rollover.
 */
public final class DurationImpl extends Duration {
	private static final long serialVersionUID = 7069065881176035727L;
	private static final DurationImpl ZERO_DURATION = new DurationImpl(0L);
	/**
	 * Long.MAX_VALUE nanoseconds is the infinite marker. Any value that reaches it, for example
	 * through saturation, is treated as infinite by every method.
	 */
	private static final DurationImpl INFINITE_DURATION = new DurationImpl(Long.MAX_VALUE);

	protected final long duration; /* expressed in nanoseconds internally */
	
	public DurationImpl(long duration) {
		this.duration = duration;
	}
	
	public DurationImpl(long duration, TimeUnit timeUnit) {
		// TimeUnit.convert saturates rather than wrapping. For example, Long.MAX_VALUE days gives
		// Long.MAX_VALUE nanoseconds, which reads as infinite.
		this.duration = TimeUnit.NANOSECONDS.convert(duration, timeUnit);
	}
	
	public DurationImpl(int sec, long nanoseconds) {
		// Only the nanosecond part is checked; sec may be negative. Example: (1, 500_000_000)
		// gives 1_500_000_000 ns.
		if(nanoseconds < 0) {
			throw new IllegalArgumentException("Nagative nanoSec");
		} else {
			this.duration = TimeUnit.NANOSECONDS.convert(sec, TimeUnit.SECONDS) +
							nanoseconds;
		}
	}
	
	private DurationImpl multiply(long factor) {
		long del = Math.abs(duration);
		long res = 0;
		
		// Overflow is detected by comparing against MAX/factor before multiplying. Example: 4e18
		// ns times 3 exceeds 9.22e18, so the result clamps to Long.MAX_VALUE, which is infinite.
		if(del > Long.MAX_VALUE/factor) {
			// Negative results clamp to -Long.MAX_VALUE, not Long.MIN_VALUE, so the value can
			// still be negated without wrapping.
			res = (duration > 0) ? Long.MAX_VALUE : -Long.MAX_VALUE;
	    } else {
	    	res = duration * factor;
	    }
		
		return new DurationImpl(res);
	}
	
	private float ratio(DurationImpl del) {
		// Both operands become float before dividing, so large nanosecond counts lose their low
		// digits.
		float nom = duration;
		float denom = del.duration;
		
		if(denom == 0) {
			throw new IllegalArgumentException("Cannot divide by 0");
		}
		
		return nom / denom;
	}
	
	@SuppressWarnings("unused")
	private DurationImpl divideBy(int div) {
		long nom = duration;
		long denom = div;
		
		if(denom == 0) {
			throw new IllegalArgumentException("Cannot divide by 0");
		}
		
		return new DurationImpl(nom / denom);
	}
	
	public static DurationImpl infinite() {
		return INFINITE_DURATION;
	}

	public static DurationImpl zero() {
		return ZERO_DURATION;
	}
	/**
	 * Is a duration infinitely long?
	 * @return True if the duration represents an unlimited interval, false otherwise.
	 */
	@Override
	public final boolean isInfinite() {
		return (duration == Long.MAX_VALUE) ? true : false;
	}
	
	/**
	 * Is a duration zero?
	 * @return True if the duration is zero length, false otherwise.
	 */
	@Override
	public final boolean isZero() {
		return (duration == 0) ? true : false;
	}

	@Override
	public final String toString() {
		return TimeUtils.formatDuration(duration, false);
	}

	private int compareWith(Duration second) {
		int compResult = 0;
		// Two infinite durations compare equal without reading the other's nanosecond value.
		if(isInfinite() && second.isInfinite()) {
			compResult = 0;
		} else {
			long sec = second.getDuration(TimeUnit.NANOSECONDS);
			if(duration > sec) {
				compResult = 1;
			} else if(duration < sec) {
				compResult = -1;
			} else {
				compResult = 0;
			}
		}
		
		return compResult;
	}
	
	@Override
	public final boolean equals(Object obj) {

		boolean isEqual = false;
		if(obj instanceof Duration) {
			Duration dur = (Duration)obj;
			// Infinity is matched by isInfinite() on both sides rather than by the other's raw
			// nanosecond value.
			if(isInfinite() && dur.isInfinite()) {
				isEqual = true;
			} else {
				isEqual = (duration == dur.getDuration(TimeUnit.NANOSECONDS)) ? true : false;
			}
		}
		return isEqual;
	}

	@Override
	public final int hashCode() {
		return (int)(duration ^ (duration >>> 32));
	}

    /**
     * Returns the ServiceEnvironment that created this object.
     */
    @Override
	public final ServiceEnvironment getEnvironment() {
		// Calling this triggers DDSIParticipantFactory's class initialisation if it has not run
		// yet.
		return DDSIParticipantFactory.getServiceEnvironment();
	}

    /**
     * Express this Duration in the specified units. A value may 
     * however be rounded to Long.MAX_VALUE or Long.MIN_VALUE if the 
     * target type cannot hold the number in the specified units. There are
     * special cases for infinite and zero durations; for an infinite 
     * duration, this method returns Long.MAX_VALUE and never returns 
     * Long.MIN_VALUE. For a zero duration, this method will return 0.
     */
    @Override
	public final long getDuration(TimeUnit unit) {
		return (isInfinite())? Long.MAX_VALUE : unit.convert(duration, TimeUnit.NANOSECONDS); 
	}

    @Override
	public final long getRemainder(TimeUnit wholeTimeUnit,
			                       TimeUnit returnedRemainderUnit) {
    	long res = 0;
    	// Infinite returns Long.MAX_VALUE whatever the units, matching getDuration.
    	if(isInfinite()) {
    		return Long.MAX_VALUE;
	    } else {
	    	/* convert implicitly of explicitly */
	    	long totalValue = wholeTimeUnit.convert(duration, TimeUnit.NANOSECONDS);
	    	
	    	/* get the nanoseconds of totalValue */
	    	long totalNanos = TimeUnit.NANOSECONDS.convert(totalValue, wholeTimeUnit);

	    	/* get the remainder which is the result */
	    	res = returnedRemainderUnit.convert(duration-totalNanos, TimeUnit.NANOSECONDS);
	    }

	   return res;

	}

    /**
     * Adds the value of this Duration and the specified
     * Duration and returns the result as a Duration.
     * The operation will properly handle special Duration
     * values of infinite and zero.
     */
    @Override
	public final Duration add(Duration other) {
        Duration res = null;
        // Infinity or zero on either side is resolved before TimeUtils.add is called. Adding an
        // infinite other yields Long.MAX_VALUE from getDuration, which stays infinite.
        if(isInfinite() || other.isZero()) {
        	res = new DurationImpl(this.duration);
        } else if(isZero() || other.isInfinite()) {
        	res = new DurationImpl(other.getDuration(TimeUnit.NANOSECONDS));
        } else {
        	res = new DurationImpl(TimeUtils.add(this.duration, other.getDuration(TimeUnit.NANOSECONDS)));
        }
        
        return res;
	}

    /**
     * Adds the value of this Duration to the specified
     * value and TimeUnit and returns the result as a
     * Duration. The operation is defined in terms of
     * add; the specified value (converted to its equivalent
     * Duration) is added to this Duration to produce
     * the resulting Duration.
     */
    @Override
	public final Duration add(long value, TimeUnit timeUnit) {
        Duration res = null;
        if(isInfinite() || (value == 0)) {
        	res = new DurationImpl(duration);
        } else {
        	res = new DurationImpl(TimeUtils.add(duration, TimeUnit.NANOSECONDS.convert(value, timeUnit)));
        }
        
        return res;
	}

    /**
     * Subtracts the specified Duration from the value
     * of this Duration, and returns the result as a Duration.
     * The operation is defined in terms of add using
     * the algebraic rule:
     * x + (-y) = x - y
     */
    @Override
	public final Duration subtract(Duration other) {
        Duration res = null;
        // Infinite minus anything, even infinite, stays infinite.
        if(isInfinite() || other.isZero()) {
        	res = new DurationImpl(duration);
        } else if(other.isInfinite()) {
        	// Finite minus infinite gives -Long.MAX_VALUE so the result is saturated and
        	// negatable; negative durations are allowed.
        	res = new DurationImpl(-Long.MAX_VALUE); /* to ensure value is saturated not to have roll over */
        } else {
        	res = new DurationImpl(TimeUtils.add(duration, -other.getDuration(TimeUnit.NANOSECONDS)));
        }
        return res;
	}

    /**
     * Subtracts the specified value from the value of this
     * Duration, and returns the result as a Duration.
     * The operation is defined in terms of add.
     * A negative value can be used.
     */
    @Override
	public final Duration subtract(long value, TimeUnit timeUnit) {
        Duration res = null;
        if(isInfinite() || (value == 0)) {
        	res = new DurationImpl(duration);
        } else {
        	// The value is converted with TimeUnit first, which saturates, and then negated. A
        	// negative value therefore adds.
        	res = new DurationImpl(TimeUtils.add(duration, -TimeUnit.NANOSECONDS.convert(value, timeUnit)));
        }
        
        return res;
	}

    @Override
	public final int compareTo(Object o) {
		// Any non-Duration argument throws ClassCastException, and null throws
		// NullPointerException.
		return compareWith((Duration)o);
	}
}
