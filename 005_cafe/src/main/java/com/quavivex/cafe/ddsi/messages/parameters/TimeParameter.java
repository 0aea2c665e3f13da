/*
 * Encodes and decodes a Time as two 32-bit words, signed seconds then an unsigned fraction,
 * converted through TimeUtil's NTP helpers. The public statics, the overrides and the private
 * helpers all end in readTimeSpec or encodeTime, so every path uses one layout.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Time;

import com.quavivex.cafe.ddsi.core.DdsiTime;
import com.quavivex.cafe.ddsi.utils.TimeUtil;

public final class TimeParameter extends ParameterCodec {

    public TimeParameter() {
        super();
    }


    private static Time readTimeStamp(ChannelBuffer buffer) {
        return readTimeSpec(buffer);
    }


    private static void writeTimeValue(ChannelBuffer buffer, Time time) {
        encodeTime(buffer, time);
    }

    public static Time readTime(ChannelBuffer buffer) {
        return readTimeSpec(buffer);
    }

    private static Time readTimeSpec(ChannelBuffer buffer) {
        int s = buffer.readInt();
        // Read unsigned so a fraction with its top bit set becomes a positive long instead of a
        // negative one.
        long f = buffer.readUnsignedInt();
        return new DdsiTime(TimeUtil.fromNtp(s, f));
    }

    public static void writeTime(ChannelBuffer buffer, Time time) {
        encodeTime(buffer, time);
    }

    private static void encodeTime(ChannelBuffer buffer, Time time) {
        // An invalid Time is encoded from the nanosecond value -1.
        long nt = time.isValid() ? time.getTime(TimeUnit.NANOSECONDS) : -1;
        buffer.writeInt(TimeUtil.toIntSeconds(nt));
        buffer.writeInt((int) TimeUtil.toNtpFraction(nt));
    }


    @Override
    public final void writeValue(ChannelBuffer b, Object v) {
        encodeTime(b, (Time) v);
    }


    @Override
    public final Object readValue(ChannelBuffer b) {
        return readTimeSpec(b);
    }

}
