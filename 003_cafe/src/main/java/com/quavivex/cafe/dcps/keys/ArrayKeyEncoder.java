/*
 * Writes one array-typed key member of a sample into a CDR stream. It follows the stored field
 * chain from the sample object down to the array, then reflectively calls the stored CdrWriter
 * array method with the whole array. KeyEncoderFactory builds it when a key's last field type is
 * in its arrayWriters map.
 */
package com.quavivex.cafe.dcps.keys;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.quavivex.cafe.ddsi.utils.CdrWriter;

import org.jboss.netty.buffer.ChannelBuffer;

public final class ArrayKeyEncoder implements KeyFieldEncoder {
    private Field[] fields;
    private Method writer;

    public ArrayKeyEncoder(Field[] fields, Method writer) {
        this.fields = fields;
        this.writer = writer;
    }

    @Override
    public final boolean encode(CdrWriter cdr, Object o) {
        try {
            Object val = o; 
            for (int i=0; i<fields.length; i++) {
                val = fields[i].get(val);
            }
            // The full length is passed with offset zero, so every element of the array is
            // written.
            int length = Array.getLength(val);
            writer.invoke(cdr, val, 0, length);
            return true;
        } catch (Exception e) {
            System.out.println("ARRAY ERROR");
            e.printStackTrace();
            return false;
        }
    }

	public ArrayKeyEncoder() {
	}
	
	private static long readKeyLong(ChannelBuffer cb) {
		return cb.readUnsignedInt();
	}
	
	private static void writeKeyLong(ChannelBuffer cb, long v) {
		cb.writeInt((int)v);
	}
	
	
	
}
