/*
 * Encodes a Duration as two 32-bit words, whole seconds followed by an NTP-style fraction, and
 * decodes them back into a DurationImpl through TimeUtil. writeValue and readValue delegate to the
 * public static helpers. Each value is 8 bytes, so the inherited write adds no padding.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import java.util.concurrent.TimeUnit;

import com.quavivex.cafe.ddsi.core.DurationImpl;
import com.quavivex.cafe.ddsi.utils.TimeUtil;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;

public final class DurationParameter extends ParameterCodec
{
    private static final DurationParameter instance = new DurationParameter();

    private DurationParameter() { }

    public static DurationParameter getInstance() { return instance; }

    public static Duration readDuration(ChannelBuffer buffer)
    {
        // Java evaluates arguments left to right, so the signed seconds word is read before the
        // unsigned fraction word.
        return new DurationImpl(TimeUtil.fromNtp(buffer.readInt(), buffer.readUnsignedInt()));
    }

    public static void writeDuration(ChannelBuffer buffer, Duration val)
    {
        // An infinite duration is turned into Long.MAX_VALUE nanoseconds first, so its encoding is
        // whatever TimeUtil produces for that value.
        long nanos = val.isInfinite() ? Long.MAX_VALUE : val.getDuration(TimeUnit.NANOSECONDS);
        buffer.writeInt(TimeUtil.toIntSeconds(nanos));
        buffer.writeInt((int)TimeUtil.toNtpFraction(nanos));
    }


    @Override
    public final void writeValue(ChannelBuffer buf, Object obj)
    {
        writeDuration(buf, (Duration)obj);
    }

    @Override
    public final Object readValue(ChannelBuffer buf)
    {
        return readDuration(buf);
    }
}
