/*
 * Writes one key field of a primitive or String type to a CDR stream. It walks the stored field
 * chain from the object to the value and calls the stored single-value stream method.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.utils.CDROutputStream;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BasicEncodeCommand implements EncodeCommand {

    private Field[] fieldPath;
    private Method encoderMethod;

    public BasicEncodeCommand(Field[] fieldPath, Method encoderMethod) {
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

            // A primitive field value arrives boxed from Field.get, and Method.invoke unboxes it
            // to match the writer's parameter.
            encoderMethod.invoke(outputStream, subValue);
            return true;
        } catch (Exception e) {
            System.out.println("BASIC ERROR");
            return false;
        }
    }
}
