/*
 * Writes one array-valued key member of a sample into a CDR stream. It follows a chain of
 * reflected fields from the sample down to the array and passes the whole array to a reflected
 * stream writer.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.utils.CdrOutputStream2;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ArrayFieldEncoder implements com.quavivex.cafe.dcps.keys.FieldEncoder {
    private Field[] fields;
    private Method writer;
    public static final int FLAG_BIT_20 =0x00100000;
    public static final int FLAG_BIT_21 =0x00200000;
    public static final int FLAG_BIT_22 =0x00400000;
    public static final int FLAG_BIT_23 =0x00800000;



    public ArrayFieldEncoder(Field[] fields, Method writer) {
        this.fields = fields;
        this.writer = writer;
    }


    @Override
    public final boolean encode(CdrOutputStream2 out, Object userData) {
        try{
            Object value = userData;
            int i = 0;
            // Each field is read from the object returned by the previous one, so with an empty
            // chain the sample itself must be the array.
            for(; i<fields.length;i++)
                value = fields[i].get(value);
            int size = Array.getLength(value);
            writer.invoke(out, value,0,size);
            return true;
        }catch(Exception e){
            System.out.println("ARRAY ERROR");
            e.printStackTrace();
            return false;
        }
    }


    public ArrayFieldEncoder() {
    }
}
