/*
 * Converts a Time to and from a signed 32-bit seconds field and an unsigned 32-bit fraction, with
 * TimeHelper doing the conversions to and from nanoseconds.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.core.TimeImpl;
import com.quavivex.cafe.ddsi.utils.TimeHelper;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Time;

public class TimeSerializer extends Serializer<Time> {
    @Override
    public Time readValue(ChannelBuffer buf) {
        return readBuffer(buf);
    }

    @Override
    public void writeValue(ChannelBuffer buf, Time value) {
        writeBuffer(buf, value);
    }
    
    /**
     * Unlike read and write, readTime and writeTime add no length field or padding, so they suit a
     * time embedded directly in a larger structure.
     */
    public static Time readTime(ChannelBuffer buf) {
        return readBuffer(buf);
    }
    
    private static Time readBuffer(ChannelBuffer buf) {
        int seconds = buf.readInt();
        long fraction = buf.readUnsignedInt();
        return new TimeImpl (TimeHelper.NTPToNanoseconds(seconds, fraction));
    }
    
    public static void writeTime(ChannelBuffer buffer, Time time) {
        writeBuffer(buffer,time);
    }
    
    private static void writeBuffer(ChannelBuffer buf, Time value) {                      
        // An invalid Time is encoded from -1 nanoseconds; how that maps onto the two fields is up
        // to TimeHelper.
        long time = (value.isValid()?value.getTime(TimeUnit.NANOSECONDS):-1L);
        buf.writeInt(TimeHelper.TimeToNTPSeconds(time));
        buf.writeInt((int) TimeHelper.TimeToNTPFraction(time));
    }
}
