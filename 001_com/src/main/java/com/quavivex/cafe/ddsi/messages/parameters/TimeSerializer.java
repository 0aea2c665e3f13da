/*
 * Converts a DDS Time to and from eight bytes: a signed 32-bit seconds field and a 32-bit fraction
 * that is read back as unsigned. DurationUtils splits and rebuilds the nanosecond value, and
 * ClockImpl holds the decoded time. The class keeps no instance of its own. The public static
 * readTimeValue and writeTimeValue expose the layout directly, and every path ends in decodeTime
 * or encodeTime.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import java.util.concurrent.TimeUnit;

import com.quavivex.cafe.ddsi.core.ClockImpl;
import com.quavivex.cafe.ddsi.utils.DurationUtils;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Time;

public final class TimeSerializer extends ParameterCodec {

    private static Time readTime(ChannelBuffer buffer) {
        return decodeTime(buffer);
    }

    private static void writeTime(ChannelBuffer buffer, Time value) {
        encodeTime(buffer, value);
    }

    @Override
    public final void writeValue(ChannelBuffer buffer, Object value) {
        Time time = (Time) value;
        encodeTime(buffer, time);
    }

    @Override
    public final Object readValue(ChannelBuffer buffer) {
        return decodeTime(buffer);
    }

    public static Time readTimeValue(final ChannelBuffer buffer) {
        return decodeTime(buffer);
    }

    private static Time decodeTime(final ChannelBuffer buffer) {
        int seconds = buffer.readInt();
        long fraction = buffer.readUnsignedInt();
        long nanos = DurationUtils.fromSecondsNanos(seconds, fraction);
        // Whatever Time implementation was written, reading always yields a ClockImpl built from
        // the nanosecond total.
        Time time = new ClockImpl(nanos);
        return time;
    }

    public static void
            writeTimeValue(ChannelBuffer buffer, Time time) {
        encodeTime(buffer, time);
    }

    private static void
            encodeTime(ChannelBuffer buffer, Time time) {
        // an invalid time is sent as -1 nanoseconds
        long nanos = time.isValid() ? time.getTime(TimeUnit.NANOSECONDS) : (-1);
        int seconds = DurationUtils.toIntSeconds(nanos);
        // The cast keeps the low 32 bits, which decodeTime reads back as unsigned.
        int fraction = (int) DurationUtils.toFractionRoundedUp(nanos);
        buffer.writeInt(seconds);
        buffer.writeInt(fraction);
    }
}
