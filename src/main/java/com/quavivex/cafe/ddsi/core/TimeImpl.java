package com.quavivex.cafe.ddsi.core;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.utils.TimeHelper;

import java.util.concurrent.TimeUnit;

import org.omg.dds.core.ModifiableTime;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.Time;

/**
 * Immutable point in time, held in nanoseconds since the epoch. -1 nanoseconds is the invalid
 * time.
 */
public class TimeImpl extends Time {

    private static final long serialVersionUID = -6212379440738327405L;

    /* Time in nanoseconds */
    protected final long time;

    public TimeImpl(long time) {
        this.time = time;
    }

    public TimeImpl(long time, TimeUnit unit) {
        this.time = TimeUnit.NANOSECONDS.convert(time, unit);
    }

    /**
     * The current time, in nanoseconds with millisecond resolution.
     */
    public static TimeImpl GetCurrentTime() {
        return new TimeImpl(TimeHelper.GetCurrentTimeNano());
    }

    @Override
    public long getTime(TimeUnit inThisUnit) {
        return inThisUnit.convert(time, TimeUnit.NANOSECONDS);
    }

    @Override
    public long getRemainder(TimeUnit primaryUnit, TimeUnit remainderUnit) {
        return remainder(time, primaryUnit, remainderUnit);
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
        return Long.compare(time, o.getTime(TimeUnit.NANOSECONDS));
    }

    @Override
    public boolean equals(Object o) {
        return sameTime(time, o);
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

    /**
     * The part of a time in nanoseconds lost by converting it to primaryUnit, in remainderUnit;
     * shared with ModifiableTimeImpl.
     */
    static long remainder(long time, TimeUnit primaryUnit, TimeUnit remainderUnit) {
        final long primaryConversion = primaryUnit.convert(time, TimeUnit.NANOSECONDS);
        final long backToNano = TimeUnit.NANOSECONDS.convert(primaryConversion, primaryUnit);
        return remainderUnit.convert(time - backToNano, TimeUnit.NANOSECONDS);
    }

    /**
     * Equality of any Time, modifiable or not, with a time in nanoseconds; shared with
     * ModifiableTimeImpl.
     */
    static boolean sameTime(long time, Object o) {
        return o instanceof Time && time == ((Time) o).getTime(TimeUnit.NANOSECONDS);
    }
}
