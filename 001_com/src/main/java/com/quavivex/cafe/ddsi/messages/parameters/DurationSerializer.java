/*
 * Encodes a DDS Duration as eight bytes: a signed 32-bit seconds field followed by a 32-bit
 * fraction. It decodes them back into a NanoDuration. DurationUtils does the conversion between
 * nanoseconds and the two fields. The ParameterCodec overrides only cast and delegate to the
 * static readDuration/writeDuration pair, so both paths share one layout.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import java.util.concurrent.TimeUnit;

import com.quavivex.cafe.ddsi.core.NanoDuration;
import com.quavivex.cafe.ddsi.utils.DurationUtils;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;

public final class DurationSerializer extends ParameterCodec {

    private static final DurationSerializer INSTANCE = new DurationSerializer();

    private DurationSerializer() {
    }

    public static DurationSerializer getInstance() {
        return INSTANCE;
    }

    public static Duration readDuration(ChannelBuffer buffer) {
        int seconds = buffer.readInt();
        // The fraction is read unsigned, so a field of 0xFFFFFFFF comes back as 4294967295 rather
        // than -1.
        long fraction = buffer.readUnsignedInt();
        long nanos = DurationUtils.fromSecondsNanos(seconds, fraction);

        Duration d = new NanoDuration(nanos);
        return d;
    }

    public static void writeDuration(ChannelBuffer buffer, Duration d) {
        // an infinite duration is sent as Long.MAX_VALUE nanoseconds
        long nanos = (d.isInfinite() ? Long.MAX_VALUE : d.getDuration(TimeUnit.NANOSECONDS));
        int seconds = DurationUtils.toIntSeconds(nanos);
        // The cast keeps the low 32 bits of the fraction. The reader's unsigned read restores
        // values above Integer.MAX_VALUE.
        int fraction = (int) DurationUtils.toFractionRoundedUp(nanos);

        buffer.writeInt(seconds);
        buffer.writeInt(fraction);
    }

    @Override
    public final void writeValue(ChannelBuffer buffer, Object value) {
        writeDuration(buffer, (Duration) value);
    }

    @Override
    public final Object readValue(ChannelBuffer buffer) {
        return readDuration(buffer);
    }
}
