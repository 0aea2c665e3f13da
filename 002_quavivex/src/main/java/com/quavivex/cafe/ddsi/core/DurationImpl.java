/*
 * Stores a DDS time span as one signed nanosecond count, with Long.MAX_VALUE reserved to mean
 * infinite. Every constructor normalises its input to nanoseconds, and getDuration and
 * getRemainder convert back out through TimeUnit. Arithmetic always returns new instances and
 * hands the numeric work to TimeHelper, while add and subtract first handle zero and infinite
 * operands themselves. Equality, ordering and hashing treat any two infinite durations as equal,
 * whatever their stored values.
 */
package com.quavivex.cafe.ddsi.core;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.utils.TimeHelper;

import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.omg.dds.core.ServiceEnvironment;

public class DurationImpl extends Duration {

    private static final long serialVersionUID = 7069065881176035727L;
    /**
     * The duration field is final, so these shared instances returned by zero() and infinite()
     * cannot change under their callers.
     */
    private static final DurationImpl DURATION_ZERO = new DurationImpl(0);
    private static final DurationImpl DURATION_INFINITE = new DurationImpl(Long.MAX_VALUE);

    /* Time span in nanoseconds */
    protected final long duration;

    /**
     * Instantiates a new duration.
     * 
     * @param duration to asociate the instance.
     */
    public DurationImpl(long duration) {
        this.duration = duration;
    }

    /**
     * Instantiates a new duration.
     * 
     * @param duration to asociate the instance.
     * @param unit to get the raw date ( sec, minutes, etc).
     */
    public DurationImpl(long duration, TimeUnit unit) {
        // TimeUnit.convert saturates on overflow, so a huge span, such as Long.MAX_VALUE days,
        // becomes Long.MAX_VALUE nanoseconds and therefore reads as infinite.
        this.duration = TimeUnit.NANOSECONDS.convert(duration, unit);
    }

    /**
     * Instantiates a new duration.
     * 
     * @param sec in second to asociate the instance.
     * @param nanoSec in nanosecond to asociate the instance.
     */
    public DurationImpl(int sec, long nanoSec) {
        if (nanoSec < 0) {
            throw new IllegalArgumentException("Nagative nanoSec");
        }
        // nanoSec is not limited to under one second; for example sec=2 and nanoSec=1_500_000_000
        // gives 3_500_000_000 ns.
        this.duration = TimeUnit.NANOSECONDS.convert(sec, TimeUnit.SECONDS) + nanoSec;
    }

    /**
     * Multiply.
     * 
     * @param factor the factor
     * @return the duration
     */
    public DurationImpl multiply(long factor) {
        return new DurationImpl(TimeHelper.Multiply(duration, factor));
    }

    /**
     * Divide.
     * 
     * @param that the divisor duration
     * @return the ratio as a float
     */
    public float divide(DurationImpl that) {
        return TimeHelper.DivideAsFloat(duration, that.duration);
    }

    /**
     * Divide.
     * 
     * @param divisor the divisor
     * @return the duration
     */
    public DurationImpl divide(int divisor) {
        return new DurationImpl(TimeHelper.Divide(duration, divisor));
    }

    /**
     * Infinite.
     * 
     * @return the duration
     */
    public static DurationImpl infinite() {
        return DURATION_INFINITE;
    }

    /**
     * Zero.
     * 
     * @return the duration
     */
    public static DurationImpl zero() {
        return DURATION_ZERO;
    }

    @Override
    public boolean isZero() {
        return duration == 0;
    }

    @Override
    public boolean isInfinite() {
        return duration == Long.MAX_VALUE;
    }

    @Override
    public String toString() {
        return TimeHelper.TimeToString(duration, false);
    }

    @Override
    public int compareTo(Duration o) {
        // Both infinite compare equal up front, so the result does not depend on the nanosecond
        // value another Duration implementation reports for infinity.
        if (isInfinite() && o.isInfinite())
            return 0;
        long oDuration = o.getDuration(TimeUnit.NANOSECONDS);
        if (this.duration > oDuration)
            return 1;
        if (this.duration < oDuration)
            return -1;
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Duration) {
            Duration d = (Duration) o;
            if (isInfinite() && d.isInfinite())
                return true;
            return duration == d.getDuration(TimeUnit.NANOSECONDS);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal finite durations share the same millisecond count, keeping hashCode consistent
        // with equals; infinite maps to the constant 0.
        if (!isInfinite())
            return (int) getDuration(TimeUnit.MILLISECONDS);
        return 0;
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        return DDSIParticipantFactory.getServiceEnvironment();
    }

    @Override
    public long getDuration(TimeUnit inThisUnit) {
        // Infinite is reported as Long.MAX_VALUE in every unit rather than being scaled down.
        if (isInfinite())
            return Long.MAX_VALUE;
        return inThisUnit.convert(duration, TimeUnit.NANOSECONDS);
    }

    @Override
    public long getRemainder(TimeUnit primaryUnit, TimeUnit remainderUnit) {
        if (isInfinite())
            return Long.MAX_VALUE;
        final long primaryConversion = primaryUnit.convert(this.duration, TimeUnit.NANOSECONDS);
        final long backToNano = TimeUnit.NANOSECONDS.convert(primaryConversion, primaryUnit);
        // Example: 2_500_000_000 ns with SECONDS and MILLISECONDS gives 2 s, back to 2_000_000_000
        // ns, leaving 500_000_000 ns, returned as 500.
        return remainderUnit.convert(duration - backToNano, TimeUnit.NANOSECONDS);
    }

    @Override
    public Duration add(Duration duration) {
        // Infinite absorbs any addend, and adding zero just copies this value.
        if (isInfinite() || duration.isZero()) {
            return new DurationImpl(this.duration);
        }
        // When this is zero or the other is infinite, the result takes the other's nanosecond
        // value, so an infinite addend yields Long.MAX_VALUE.
        if (isZero() || duration.isInfinite()) {
            return new DurationImpl(duration.getDuration(TimeUnit.NANOSECONDS));
        }
        return new DurationImpl(TimeHelper.Add(this.duration, duration.getDuration(TimeUnit.NANOSECONDS)));
    }

    @Override
    public Duration add(long duration, TimeUnit unit) {
        // An infinite value or a zero amount returns a copy without converting the unit.
        if (isInfinite() || duration == 0) {
            return new DurationImpl(this.duration);
        }
        return new DurationImpl(TimeHelper.Add(this.duration, TimeUnit.NANOSECONDS.convert(duration, unit)));
    }

    @Override
    public Duration subtract(Duration duration) {
        if (isInfinite() || duration.isZero()) {
            return new DurationImpl(this.duration);
        }
        // Removing infinity from a finite value gives -Long.MAX_VALUE, which isInfinite does not
        // treat as infinite.
        if (duration.isInfinite()) {
            return new DurationImpl(-Long.MAX_VALUE);
        }
        return new DurationImpl(TimeHelper.Substract(this.duration, duration.getDuration(TimeUnit.NANOSECONDS)));
    }

    @Override
    public Duration subtract(long duration, TimeUnit unit) {
        // An infinite value or a zero amount returns a copy unchanged, so infinite minus anything
        // stays infinite.
        if (isInfinite() || duration == 0) {
            return new DurationImpl(this.duration);
        }
        return new DurationImpl(TimeHelper.Substract(this.duration, TimeUnit.NANOSECONDS.convert(duration, unit)));
    }

}
