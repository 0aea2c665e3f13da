/*
 * Builds a key encoder for a topic type from its @KeyList annotation. Each dotted key path is
 * resolved by reflection into a chain of public fields, and the type at the end of the chain
 * selects a writer: a single-value CDR write method, an array write method, or an enum value
 * writer. The writers go to a KeyHashEncoder in annotation order. A type without keys gets a
 * KeylessEncoder, and any unresolved key makes the factory return null.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.utils.CdrBufferStream;
import com.quavivex.cafe.utils.CafeConfiguration;
import com.quavivex.cafe.utils.CafeLoggers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public final class KeyEncoderFactory
{
    private static final Logger LOG = CafeLoggers.encodingLogger;
    /**
     * Maps a key member's declared type to the CdrBufferStream method that writes one value of it;
     * String is included here alongside the primitives.
     */
    private static Map<Class<?>, Method> primitiveWriters = new HashMap<Class<?>, Method>();
    /**
     * Maps primitive array types to CdrBufferStream methods that take (array, offset, length).
     */
    private static Map<Class<?>, Method> arrayWriters = new HashMap<Class<?>, Method>();
    
    static
    {
        // Lookups run in sequence, so if one method is not found the exception is swallowed and
        // only the entries put before it remain.
        try
        {
            primitiveWriters.put(boolean.class, CdrBufferStream.class.getMethod("write_boolean", boolean.class));
            primitiveWriters.put(char.class, CdrBufferStream.class.getMethod("write_char", char.class));
            primitiveWriters.put(byte.class, CdrBufferStream.class.getMethod("write_octet", byte.class));
            primitiveWriters.put(String.class, CdrBufferStream.class.getMethod("write_string", String.class));
            primitiveWriters.put(short.class, CdrBufferStream.class.getMethod("write_short", short.class));
            primitiveWriters.put(int.class, CdrBufferStream.class.getMethod("write_long", int.class));
            primitiveWriters.put(long.class, CdrBufferStream.class.getMethod("write_longlong", long.class));
            primitiveWriters.put(float.class, CdrBufferStream.class.getMethod("write_float", float.class));
            primitiveWriters.put(double.class, CdrBufferStream.class.getMethod("write_double", double.class));
            
            arrayWriters.put(boolean[].class, CdrBufferStream.class.getMethod("write_boolean_array", new Class[]{boolean[].class, int.class, int.class}));
            arrayWriters.put(char[].class, CdrBufferStream.class.getMethod("write_char_array", new Class[]{char[].class, int.class, int.class}));
            arrayWriters.put(byte[].class, CdrBufferStream.class.getMethod("write_octet_array", new Class[]{byte[].class, int.class, int.class}));
            arrayWriters.put(short[].class, CdrBufferStream.class.getMethod("write_short_array", new Class[]{short[].class, int.class, int.class}));
            arrayWriters.put(int[].class, CdrBufferStream.class.getMethod("write_long_array", new Class[]{int[].class, int.class, int.class}));
            arrayWriters.put(long[].class, CdrBufferStream.class.getMethod("write_longlong_array", new Class[]{long[].class, int.class, int.class}));
            arrayWriters.put(float[].class, CdrBufferStream.class.getMethod("write_float_array", new Class[]{float[].class, int.class, int.class}));
            arrayWriters.put(double[].class, CdrBufferStream.class.getMethod("write_double_array", new Class[]{double[].class, int.class, int.class}));
            
        } catch (SecurityException e)
        {
        } catch (NoSuchMethodException e)
        {
        }
    }
    
    /**
     * A type counts as an enum when it has public methods value() and from_int(int); getMethod
     * throws when either is absent, which gives false.
     */
    private static boolean isEnum(Class<?> clazz)
    {
        try
        {
            Method valueMethod = clazz.getMethod("value");
            Method fromIntVethod = clazz.getMethod("from_int", int.class);
            return valueMethod != null && fromIntVethod != null;
        } catch (Exception e)
        {
            return false;
        }
    }
    
    @SuppressWarnings("unchecked")
    public static KeyEncoder createEncoder(Class<?> clazz, CafeConfiguration config)
    {
        KeyList keyListAnnotation = clazz.getAnnotation(KeyList.class); 
        
        // An annotation that is present but has an empty keys array skips this block and falls
        // through to a keyless encoder without the warning.
        if (keyListAnnotation != null && keyListAnnotation.keys().length > 0)
        {
            try
            {
                List<KeyWriter> writers = new ArrayList<KeyWriter>();
                
                for (String key : keyListAnnotation.keys())
                {
                    // A path such as "a.b.c" yields three names: fields[0] is a on clazz,
                    // fields[1] is b on a's type, and fields[2] is c on b's type.
                    String[] keyDescriptor = key.split("\\.");
                    Field[] fields = new Field[keyDescriptor.length];
                    Class<?> currentClass = clazz;
                    int i;
                    
                    for (i = 0; i < keyDescriptor.length - 1; i++)
                    {
                        // getField finds public fields only and throws NoSuchFieldException for
                        // any other name, which ends in the catch below with null.
                        fields[i] = currentClass.getField(keyDescriptor[i]);
                        currentClass = fields[i].getType();
                    }
                    
                    fields[i] = currentClass.getField(keyDescriptor[i]);
                    Class<?> endClass = fields[i].getType();
                    
                    Method method;
                    
                    // The checks run in the order primitive, array, enum, so a type found in
                    // either map never reaches the enum test.
                    if ((method = primitiveWriters.get(endClass)) != null)
                    {
                        writers.add(new BasicKeyWriter(fields, method));
                    }
                    else if ((method = arrayWriters.get(endClass)) != null)
                    {
                        writers.add(new ArrayKeyWriter(fields, method));
                    }
                    else if (isEnum(fields[i].getType()))
                    {
                        Method valueMethod = endClass.getMethod("value");
                        writers.add(new EnumKeyWriter(fields, valueMethod));
                    }
                    else
                    {
                        // Here currentClass is the type holding the last field, not necessarily
                        // clazz.
                        LOG.error("Can't find an appropriate encoder method for key {} in type {}", key, currentClass);
                        return null;
                    }
                }
                
                // Writer order equals key order in the annotation, which fixes the byte order of
                // the serialized key.
                return new KeyHashEncoder(writers, config);
            }
            catch (Exception e)
            {
                LOG.error("Failed to create KeyHashEncoder for type {} : {}", clazz, e);
                return null;
            }
        }
        
        if (keyListAnnotation == null)
        {
           LOG.warn("Can't find any @KeyList annotation in type {}. This type will be considered as a keyless topic type", clazz);
        }
        
        return new KeylessEncoder();
    }
}
