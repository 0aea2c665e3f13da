/*
 * A mutable time kept as a single long in nanoseconds. Each setter and constructor that takes a
 * unit converts with TimeUnit, which clamps to Long.MIN_VALUE or Long.MAX_VALUE instead of
 * overflowing. Remainder and equality use static helpers shared with TimeImpl, and hashCode is
 * Long.hashCode in both classes. As a result, a modifiable and an immutable time with the same
 * nanoseconds are equal and hash alike. Both copy methods take a snapshot of the long, so later
 * changes here do not reach the copies.
 */
package com.quavivex.cafe.ddsi.core;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.utils.TimeHelper;

import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.omg.dds.core.ModifiableTime;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.Time;

/**
 * A point in time, held in nanoseconds since the epoch, that can be changed in place. -1
 * nanoseconds is the invalid time. Additions saturate instead of overflowing.
 */
public class ModifiableTimeImpl extends ModifiableTime {

    private static final long serialVersionUID = 2942411843265237081L;

    /* Time in nanoseconds */
    protected long time;

    /**
     * Takes raw nanoseconds with no check; -1 yields the invalid time.
     */
    public ModifiableTimeImpl(long time) {
        this.time = time;
    }

    public ModifiableTimeImpl(long time, TimeUnit unit) {
        // Converting into nanoseconds only multiplies, so nothing is truncated: (5, SECONDS) gives
        // 5_000_000_000.
        this.time = TimeUnit.NANOSECONDS.convert(time, unit);
    }

    /**
     * A new modifiable time set to the current time.
     */
    public static ModifiableTimeImpl GetCurrentTime() {
        return new ModifiableTimeImpl(TimeHelper.GetCurrentTimeNano());
    }

    /**
     * Sets this time to the current time.
     */
    public void setCurrentTime() {
        this.time = TimeHelper.GetCurrentTimeNano();
    }

    @Override
    public void copyFrom(Time other) {
        // Reads the other time in nanoseconds, so any Time implementation can be copied.
        this.time = other.getTime(TimeUnit.NANOSECONDS);
    }

    @Override
    public Time immutableCopy() {
        return new TimeImpl(time);
    }

    @Override
    public void setTime(long time, TimeUnit unit) {
        this.time = TimeUnit.NANOSECONDS.convert(time, unit);
    }

    @Override
    public void add(Duration duration) {
        // The duration supplies its own length in nanoseconds, so both operands reach TimeHelper
        // in the same unit.
        this.time = TimeHelper.Add(this.time, duration.getDuration(TimeUnit.NANOSECONDS));
    }

    @Override
    public void add(long duration, TimeUnit unit) {
        this.time = TimeHelper.Add(this.time, TimeUnit.NANOSECONDS.convert(duration, unit));
    }

    @Override
    public void subtract(Duration duration) {
        this.time = TimeHelper.Substract(this.time, duration.getDuration(TimeUnit.NANOSECONDS));
    }

    @Override
    public void subtract(long duration, TimeUnit unit) {
        this.time = TimeHelper.Substract(this.time, TimeUnit.NANOSECONDS.convert(duration, unit));
    }

    @Override
    public long getTime(TimeUnit inThisUnit) {
        // Converting to a coarser unit truncates: 1_500_000_000 ns read in SECONDS gives 1.
        return inThisUnit.convert(time, TimeUnit.NANOSECONDS);
    }

    @Override
    public long getRemainder(TimeUnit primaryUnit, TimeUnit remainderUnit) {
        // For 1_500_000_000 ns with SECONDS and MILLISECONDS, the primary part is 1 s, which is
        // 1_000_000_000 ns back in nanoseconds; the 500_000_000 ns left over gives 500.
        return TimeImpl.remainder(time, primaryUnit, remainderUnit);
    }

    @Override
    public boolean isValid() {
        return TimeHelper.isValid(time);
    }

    @Override
    public ModifiableTime modifiableCopy() {
        return new ModifiableTimeImpl(time);
    }

    @Override
    public int compareTo(Time o) {
        // Long.compare cannot overflow as a subtraction could; the invalid -1 sorts below every
        // non-negative time.
        return Long.compare(time, o.getTime(TimeUnit.NANOSECONDS));
    }

    @Override
    public boolean equals(Object o) {
        return TimeImpl.sameTime(time, o);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(time);
    }

    @Override
    public String toString() {
        return TimeHelper.TimeToString(time, true);
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        return DDSIParticipantFactory.getServiceEnvironment();
    }
}
