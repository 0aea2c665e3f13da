/*
 * Converts durations to and from a wire pair of signed 32-bit seconds and unsigned 32-bit
 * fraction, with TimeHelper doing the nanosecond conversion.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.core.DurationImpl;
import com.quavivex.cafe.ddsi.utils.TimeHelper;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;

public class DurationSerializer extends Serializer<Duration> {

	private static final DurationSerializer instance = new DurationSerializer();

	private DurationSerializer() {
	}

	public static DurationSerializer GetInstance() {
		return instance;
	}

	public Duration readValue(ChannelBuffer buf) 
	{
		int seconds = buf.readInt();
		// readUnsignedInt returns a long, so fractions at or above 2^31 stay positive.
		long fraction = buf.readUnsignedInt();
		return new DurationImpl( TimeHelper.NTPToNanoseconds( seconds, fraction  ) );

	}

	public void writeValue(ChannelBuffer buf, Duration value) 
	{
		// An infinite duration is encoded from Long.MAX_VALUE nanoseconds.
		long time = value.isInfinite() ? Long.MAX_VALUE : value.getDuration(TimeUnit.NANOSECONDS);
		buf.writeInt( TimeHelper.TimeToNTPSeconds( time ) );
		buf.writeInt(  (int) TimeHelper.TimeToNTPFraction( time ) );
	}

}
