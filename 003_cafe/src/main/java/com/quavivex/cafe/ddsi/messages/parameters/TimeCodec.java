/*
 * Encodes a DDS Time as a signed seconds word and an unsigned fraction word, decoding into a
 * Clock. All read paths, including the public readTime, go through decodeTime, and all write paths
 * through encodeTime. Unlike the other codecs it keeps no shared instance; callers construct it
 * through the implicit constructor.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Time;

import com.quavivex.cafe.ddsi.core.Clock;
import com.quavivex.cafe.ddsi.utils.TimeUtils;

public final class TimeCodec extends ParameterCodec {

    private static Time readTimeValue(ChannelBuffer cdata)
    {
        return decodeTime(cdata);
    }

    private static void writeTimeValue(ChannelBuffer cdata, Time value)
    {
        encodeTime(cdata, value);
    }
    
    public static Time readTime(ChannelBuffer cdata)
    {
        return decodeTime(cdata);
    }

    private static Time decodeTime(ChannelBuffer cdata)
    {
    	int seconds = cdata.readInt();
    	long fract = cdata.readUnsignedInt();
    	return new Clock(TimeUtils.combine(seconds, fract));    	
    }

    public static void writeTime(ChannelBuffer cdata, Time value)
    {
    	encodeTime(cdata, value);
    }

    private static void encodeTime(ChannelBuffer cdata, Time value)
    {
    	// An invalid time is written as -1 before TimeUtils splits it into the two words.
    	long t = value.isValid() ? value.getTime(TimeUnit.NANOSECONDS) : -1L;
    	cdata.writeInt(TimeUtils.highBits(t));
    	cdata.writeInt((int)TimeUtils.lowBits(t));
    }

    @Override
    public final void writeValue(ChannelBuffer cdata, Object value) {
    	encodeTime(cdata, (Time) value);
	}

    @Override
    public final Object readValue(ChannelBuffer cdata) {
    	return decodeTime(cdata);
	}
}
