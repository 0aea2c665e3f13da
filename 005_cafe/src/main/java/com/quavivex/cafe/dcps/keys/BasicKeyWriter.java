/*
 * Serializes one key member whose type has a single-value CDR write method. writeKey reads the
 * member through a stored field chain starting at the sample and passes the value to that method,
 * returning false instead of throwing on any failure.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.utils.CdrBufferStream;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jboss.netty.buffer.ChannelBuffer;

public final class BasicKeyWriter implements KeyWriter
{
    private Field[] fields;
    private Method writeMethod;
    
    public BasicKeyWriter(Field[] fields_, Method writeMethod_)
    {
        this.fields = fields_;
        this.writeMethod = writeMethod_; 
    }
    
    @Override
    public final boolean writeKey(CdrBufferStream writer, Object sample)
    {
        boolean canSerialize = false;
        try
        {
            Object keyHolder = sample;
            
            for (int i = 0; i < fields.length; i++)
                keyHolder = fields[i].get(keyHolder);
            
            writeMethod.invoke(writer, keyHolder);
            canSerialize = true;
        }
        catch (Exception e)
        {
        	System.out.println("BASIC ERROR");
        }
        
        return canSerialize;
    }

    public BasicKeyWriter()
    {
    }

    // Reads a 64-bit value stored as high int followed by unsigned low int
    public static long readLong(ChannelBuffer buffer)
    {
        return ((long) buffer.readInt() << 32) + buffer.readUnsignedInt();
    }

    public static void writeLong(ChannelBuffer buffer, long value)
    {
        // The arithmetic shift keeps the sign, and the two ints are written high then low to match
        // readLong; e.g. 0x100000002 is written as 1 then 2.
        long high = value >> 32;
        int low = (int) value;
        buffer.writeInt((int) high);
        buffer.writeInt(low);
    }
}
