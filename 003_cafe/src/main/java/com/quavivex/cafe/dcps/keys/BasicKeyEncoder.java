/*
 * Writes one primitive or String key member by walking the field chain to the value and invoking
 * the matching single-value CdrWriter method reflectively. Any failure is reported as false. It
 * also holds helpers that read and write a long as two 32-bit ints, high word first.
 */
package com.quavivex.cafe.dcps.keys;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.quavivex.cafe.ddsi.utils.CdrWriter;

import org.jboss.netty.buffer.ChannelBuffer;

public final class BasicKeyEncoder implements KeyFieldEncoder {
    private Field[] fields;
    private Method writer;

    public BasicKeyEncoder(Field[] fields, Method writer) {
        this.fields = fields;
        this.writer = writer;
    }

    @Override
    public final boolean encode(CdrWriter cdr, Object o) {
        try {
            Object val = o; 
            for (int i=0; i<fields.length; i++)
                val = fields[i].get(val);
            writer.invoke(cdr, val);
            return true;
        } catch (Exception e) {
            System.out.println("BASIC ERROR");
            return false;
        }
    }
    
    public BasicKeyEncoder() { }
    
	public static long readLongPair(ChannelBuffer cb) {
		// The low word is read unsigned so it adds without sign extension, e.g. ints 1 and
		// 0xFFFFFFFF give 0x1FFFFFFFF.
		long key = ((long)cb.readInt() << 32) + (cb.readUnsignedInt() << 0);
		return key;
	}
	
	public static void writeLongPair(ChannelBuffer cb, long v) {
		long v0 = v >> 32;
		int v1 = (int)(v >> 0);

		cb.writeInt((int)v0);
		cb.writeInt(v1);
	}

}
