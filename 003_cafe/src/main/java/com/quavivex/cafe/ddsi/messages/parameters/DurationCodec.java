/*
 * Encodes a DDS Duration as a signed 4-byte seconds word and an unsigned 4-byte fraction word, and
 * decodes it back; the ParameterCodec hooks cast and delegate to the public static readDuration
 * and writeDuration.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;

import com.quavivex.cafe.ddsi.core.DurationImpl;
import com.quavivex.cafe.ddsi.utils.TimeUtils;

public final class DurationCodec extends ParameterCodec {

	private static final DurationCodec INSTANCE = new DurationCodec();

	private DurationCodec() {
		super();
	}

	public static DurationCodec getInstance() {
		return INSTANCE;
	}

    public static Duration readDuration(ChannelBuffer cdata)
    {
    	// Read seconds
    	int seconds = cdata.readInt();
    	
    	// Read fraction
    	long fract = cdata.readUnsignedInt();
    	
    	// TimeUtils.combine merges the two words into the single value DurationImpl is built from.
    	return new DurationImpl(TimeUtils.combine(seconds, fract));
    }

    public static void writeDuration(ChannelBuffer cdata, Duration value) 
    {
    	// An infinite duration is written as Long.MAX_VALUE; any other duration is its nanosecond
    	// count, which TimeUtils splits into the two words.
    	long d = value.isInfinite() ? Long.MAX_VALUE :
    	         	value.getDuration(TimeUnit.NANOSECONDS);
    	cdata.writeInt(TimeUtils.highBits(d));
		cdata.writeInt((int)TimeUtils.lowBits(d));
    }
    
    @Override
    public final  void writeValue(ChannelBuffer cdata, Object value) {
    	writeDuration(cdata, (Duration) value);
	}

    @Override
    public final Object readValue(ChannelBuffer cdata) {
    	return readDuration(cdata);
	}

}
