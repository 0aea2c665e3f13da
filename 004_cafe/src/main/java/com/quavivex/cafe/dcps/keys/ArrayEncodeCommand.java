/*
 * Writes one array-valued key field of an object to a CDR stream. execute follows the stored chain
 * of reflected fields from the given object down to the array, then calls the stored stream method
 * with the array, offset 0 and the array's full length.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.utils.CDROutputStream;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ArrayEncodeCommand implements EncodeCommand {

    private Field[] fieldPath;
    private Method encoderMethod;

    public ArrayEncodeCommand(Field[] fieldPath, Method encoderMethod) {
        this.fieldPath = fieldPath;
        this.encoderMethod = encoderMethod;
    }

    @Override
    public boolean execute(CDROutputStream outputStream, Object value) {
        try {
            Object subValue = value;
            for (int i = 0; i < fieldPath.length; i++) {
                subValue = fieldPath[i].get(subValue);
            }

            // Array.getLength works on any array type, so one class serves every array writer; a
            // null array or a bad path throws and gives false.
            int length = Array.getLength(subValue);
            encoderMethod.invoke(outputStream, subValue, 0, length);
            return true;
        } catch (Exception e) {
            System.out.println("ARRAY ERROR");
            e.printStackTrace();
            return false;
        }
    }

}
