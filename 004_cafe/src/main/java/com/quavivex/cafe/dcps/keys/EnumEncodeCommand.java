/*
 * Writes an enum-like key field to a CDR stream as a 32-bit integer. It reads every field along
 * the stored path, then calls the stored value method on the last field's object and writes its
 * result.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.utils.CDROutputStream;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class EnumEncodeCommand implements EncodeCommand {

    private Field[] fieldPath;
    private Method valueMethod;

    public EnumEncodeCommand(Field[] fieldPath, Method valueMethod) {
        this.fieldPath = fieldPath;
        this.valueMethod = valueMethod;
    }

    @Override
    public boolean execute(CDROutputStream stream, Object value) {
        try {
            Object subValue = value;
            //Dont get value of last field in path
            int i;
            // For a path of n fields the loop reads the first n-1, leaving i at n-1 for the last
            // read; an empty path makes that index -1 and the read fails, giving false.
            int length = fieldPath.length - 1;
            for (i = 0; i < length; i++) {
                subValue = fieldPath[i].get(subValue);
            }

            //Get enum value and write int value
            Object enumField = fieldPath[i].get(subValue);
            // The value() result is cast to int and written as a CDR long, which is 32 bits.
            stream.write_long((int) valueMethod.invoke(enumField));

            return true;
        } catch (Exception e) {
            return false;
        }
    }
};
