/*
 * Serializes one enum-like key member as a CDR long. writeKey walks all but the last stored field
 * from the sample, reads the last field to get the enum object, and writes the int returned by its
 * value method; any failure yields false.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.utils.CdrBufferStream;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public final class EnumKeyWriter implements KeyWriter
{
    private Field[] fields;
    private Method valueMethod;
    
    public EnumKeyWriter(Field[] fields_, Method valueMethod_)
    {
        this.fields = fields_;
        this.valueMethod = valueMethod_;
    }
    
    @Override
    public final boolean writeKey(CdrBufferStream writer, Object sample)
    {
        boolean canSerialize = false;
        try
        {
            Object keyHolder = sample;
            int i = 0;
            
            // Stopping one short leaves i at the last index for the enum read; with an empty field
            // array the access below throws and false is returned.
            for (i = 0; i < fields.length - 1; i++)
                keyHolder = fields[i].get(keyHolder);
            
            Object enumHolder = fields[i].get(keyHolder);
            int enumValue = (Integer)valueMethod.invoke(enumHolder);
            writer.write_long(enumValue);
            canSerialize = true;
        }
        catch(Exception e)
        {}
        
        return canSerialize;
    }

    public EnumKeyWriter()
    {
    }

    // Reads an unsigned short in the byte order given by the flags, swapping when it differs from the buffer's
    private static int readUnsignedShort(ChannelBuffer buffer, byte flags)
    {
        if (isLittleEndian(flags) == (buffer.order() == ByteOrder.LITTLE_ENDIAN))
        {
            return buffer.readUnsignedShort();
        }
        return buffer.readUnsignedByte() + (buffer.readUnsignedByte() << 8);
    }

    public static boolean isLittleEndian(byte flags)
    {
        // Only bit 0 of flags is tested; e.g. flags 0x03 means little-endian and 0x02 means
        // big-endian.
        return (flags & 1) == 1;
    }
}
