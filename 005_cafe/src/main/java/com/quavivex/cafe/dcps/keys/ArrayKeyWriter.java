/*
 * Serializes one array-typed key member of a sample into a CDR stream. It follows a stored field
 * chain from the sample down to the array, then invokes a stored array write method on it. Any
 * failure is caught and reported as false.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.utils.CdrBufferStream;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jboss.netty.buffer.ChannelBuffer;

public final class ArrayKeyWriter implements KeyWriter
{
    private Field[] fields;
    private Method arrayWriteMethod;

    public ArrayKeyWriter(Field[] fields_, Method arrayWriteMethod_)
    {
        this.fields = fields_;
        this.arrayWriteMethod = arrayWriteMethod_;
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
            
            // Offset 0 and the array's full length are passed, so the whole array is written; a
            // value that is not an array throws here and yields false.
            int length = Array.getLength(keyHolder);
            arrayWriteMethod.invoke(writer, keyHolder, 0, length);
            canSerialize = true;
        }
        catch (Exception e)
        {
        	System.out.println("ARRAY ERROR");
        	e.printStackTrace();
        }
        
        return canSerialize;
    }

    public ArrayKeyWriter()
    {
    }

    private static long readUnsignedInt(ChannelBuffer buffer)
    {
        return buffer.readUnsignedInt();
    }

    private static void writeUnsignedInt(ChannelBuffer buffer, long value)
    {
        // Only the low 32 bits are kept, so 4294967295 is written as the bits of int -1.
        buffer.writeInt((int) value);
    }
}
