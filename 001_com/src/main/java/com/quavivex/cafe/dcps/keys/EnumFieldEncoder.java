/*
 * Writes an enum-like key member as a CDR long: a field chain yields the enum object, and the
 * value getter yields its integer.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.utils.CdrOutputStream2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class EnumFieldEncoder implements FieldEncoder {
    private Field[] fields;
    private Method valueGetter;
    public static final int TAG_4097 = 0x1001;
    public static final int TAG_4098 = 0x1002;

    public EnumFieldEncoder(Field[] fields, Method valueGetter) {
        this.fields = fields;
        this.valueGetter = valueGetter;
    }

    @Override
    public final boolean encode(CdrOutputStream2 out, Object userData) {
        try{
            Object value = userData;
            int i = 0;
            // Walks every field but the last, leaving i on the last index so it can fetch the enum
            // object. An empty chain fails on index 0 and returns false.
            for(; i<fields.length - 1;i++)
                value = fields[i].get(value);

            Object enumInstance = fields[i].get(value);
            out.write_long((Integer)valueGetter.invoke(enumInstance));

            return true;
        }catch(Exception e){
            return false;
        }
    }

    public EnumFieldEncoder() {
    }

}
