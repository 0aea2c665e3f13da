/*
 * Builds a key hash encoder for a topic type by reading the KeyList annotation through reflection.
 * Each dotted key path is resolved to a chain of public fields, and the type of the last field
 * picks a basic, array or enum write command. The commands, kept in annotation order, go to a
 * generic encoder along with the configuration. Types without keys get a keyless encoder; a key
 * that cannot be resolved or written makes createEncoder return null.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.utils.CDROutputStream;
import com.quavivex.cafe.utils.DDSConfiguration;
import com.quavivex.cafe.utils.Loggers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class KeyHashEncoderFactory {

    private static final Logger LOG = Loggers.LOGGER_ENCODING;

    /**
     * Single-value CDR writers by Java type; int maps to write_long and long to write_longlong,
     * because CDR long is 32 bits and long long is 64.
     */
    private static Map<Class<?>, Method> basicEncoderMethods = new HashMap<Class<?>, Method>();
    /**
     * Array CDR writers by Java array type, each taking the array, an offset and a count.
     */
    private static Map<Class<?>, Method> arrayEncoderMethods = new HashMap<Class<?>, Method>();

    static {
        // Filled once when the class loads; lookups use exact Class keys, so a boxed Integer or a
        // String array finds no entry.
        try {
            basicEncoderMethods.put(boolean.class, CDROutputStream.class.getMethod("write_boolean", boolean.class));
            basicEncoderMethods.put(char.class, CDROutputStream.class.getMethod("write_char", char.class));
            basicEncoderMethods.put(byte.class, CDROutputStream.class.getMethod("write_octet", byte.class));
            basicEncoderMethods.put(String.class, CDROutputStream.class.getMethod("write_string", String.class));
            basicEncoderMethods.put(short.class, CDROutputStream.class.getMethod("write_short", short.class));
            basicEncoderMethods.put(int.class, CDROutputStream.class.getMethod("write_long", int.class));
            basicEncoderMethods.put(long.class, CDROutputStream.class.getMethod("write_longlong", long.class));
            basicEncoderMethods.put(float.class, CDROutputStream.class.getMethod("write_float", float.class));
            basicEncoderMethods.put(double.class, CDROutputStream.class.getMethod("write_double", double.class));

            arrayEncoderMethods.put(boolean[].class, CDROutputStream.class.getMethod("write_boolean_array",
                    boolean[].class, int.class, int.class));
            arrayEncoderMethods.put(char[].class, CDROutputStream.class.getMethod("write_char_array", char[].class,
                    int.class, int.class));
            arrayEncoderMethods.put(byte[].class, CDROutputStream.class.getMethod("write_octet_array", byte[].class,
                    int.class, int.class));
            arrayEncoderMethods.put(short[].class, CDROutputStream.class.getMethod("write_short_array", short[].class,
                    int.class, int.class));
            arrayEncoderMethods.put(int[].class, CDROutputStream.class.getMethod("write_long_array", int[].class,
                    int.class, int.class));
            arrayEncoderMethods.put(long[].class, CDROutputStream.class.getMethod("write_longlong_array", long[].class,
                    int.class, int.class));
            arrayEncoderMethods.put(float[].class, CDROutputStream.class.getMethod("write_float_array", float[].class,
                    int.class, int.class));
            arrayEncoderMethods.put(double[].class, CDROutputStream.class.getMethod("write_double_array",
                    double[].class, int.class, int.class));
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }
    }

    /**
     * A class counts as an enum here when it has public value() and from_int(int) methods;
     * getMethod throws when either is missing, which yields false.
     */
    private static boolean isEnum(Class<?> c) {
        try {
            Method valueMethod = c.getMethod("value");
            Method from_intMethod = c.getMethod("from_int", int.class);
            return valueMethod != null && from_intMethod != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Commands are added in keys() order, so the bytes of the key follow that order.
     */
    public static KeyHashEncoder createEncoder(Class<?> c, DDSConfiguration conf) {
        KeyList keylist = c.getAnnotation(KeyList.class);
        // An annotation with an empty key list also gives a keyless encoder, but is not warned
        // about.
        if ((keylist == null) || (keylist.keys().length <= 0)) {
            if (keylist == null) {
                LOG.warn("Can't find any @KeyList annotation in type {}. This type will be considered as a keyless topic type", c);
            }
            return new KeylessKeyHashEncoder<>();
        }

        try {
            List<EncodeCommand> commands = new ArrayList<EncodeCommand>();
            for (String fieldName : keylist.keys()) {
                // The dot is escaped because split takes a regex; "a.b.c" gives ["a","b","c"].
                String[] fieldPathName = fieldName.split("\\.");
                Field fieldPath[] = new Field[fieldPathName.length];

                Class<?> currentClass = c;
                int i = 0;
                // Each step resolves a name on the type of the field before it: for "a.b.c", a is
                // looked up on c, b on a's type, and c on b's type. getField sees only public
                // fields, and a missing one throws and ends in null.
                for (i = 0; i < fieldPathName.length - 1; i++) {
                    fieldPath[i] = currentClass.getField(fieldPathName[i]);
                    currentClass = fieldPath[i].getType();
                }
                fieldPath[i] = currentClass.getField(fieldPathName[i]);

                Class<?> fieldType = fieldPath[i].getType();
                // Single-value writers are tried first, then array writers, then the enum check.
                Method m = basicEncoderMethods.get(fieldType);
                if (m != null) {
                    commands.add(new BasicEncodeCommand(fieldPath, m));
                } else {
                    m = arrayEncoderMethods.get(fieldType);
                    if (m != null) {
                        commands.add(new ArrayEncodeCommand(fieldPath, m));
                    } else if (isEnum(fieldPath[i].getType())) {
                        Method valueMethod = fieldType.getMethod("value");
                        commands.add(new EnumEncodeCommand(fieldPath, valueMethod));
                    } else {
                        LOG.error("Can't find an appropriate encoder method for key {} in type {}", fieldName, currentClass);
                        // Returning null for one bad key drops the whole encoder, not just that
                        // key.
                        return null;
                    }
                }
            }
            return new GenericKeyHashEncoder<>(commands, conf);
        } catch (Exception e) {
            // Reflection failures, such as a missing field or value method, end here and also
            // yield null.
            LOG.error("Failed to create KeyHashEncoder for type {} : {}", c, e);
            return null;
        }
    }
}
