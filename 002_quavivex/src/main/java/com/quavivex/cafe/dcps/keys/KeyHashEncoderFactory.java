/*
 * Derives a key-hash encoder for a type from its @KeyList annotation by reflection. A static
 * initializer maps primitive and String types, and primitive arrays, to CDROutputStream writer
 * methods. createEncoder walks each dotted key name through public fields and picks a basic, array
 * or enum command from the leaf field's type. The commands, in key-list order, go to a
 * GenericKeyHashEncoder; a type without keys gets a KeylessKeyHashEncoder, and a key that cannot
 * be resolved or encoded makes the result null.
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
	 * Keyed by exact field type, so a boxed type such as Integer finds no entry.
	 */
	private static Map<Class<?>, Method> basicEncoderMethods = new HashMap<Class<?>, Method>();
	/**
	 * Array writers are looked up with the signature (array, int, int).
	 */
	private static Map<Class<?>, Method> arrayEncoderMethods = new HashMap<Class<?>, Method>();
	
	static {
		try {
			basicEncoderMethods.put(boolean.class,	CDROutputStream.class.getMethod("write_boolean", new Class<?>[] {boolean.class}));
			basicEncoderMethods.put(char.class,		CDROutputStream.class.getMethod("write_char", new Class<?>[] {char.class}));
			basicEncoderMethods.put(byte.class,		CDROutputStream.class.getMethod("write_octet", new Class<?>[] {byte.class}));
			basicEncoderMethods.put(String.class,	CDROutputStream.class.getMethod("write_string", new Class<?>[] {String.class}));
			basicEncoderMethods.put(short.class,	CDROutputStream.class.getMethod("write_short", new Class<?>[] {short.class}));
			basicEncoderMethods.put(int.class,		CDROutputStream.class.getMethod("write_long", new Class<?>[] {int.class}));
			basicEncoderMethods.put(long.class,		CDROutputStream.class.getMethod("write_longlong", new Class<?>[] {long.class}));
			basicEncoderMethods.put(float.class,	CDROutputStream.class.getMethod("write_float", new Class<?>[] {float.class}));
			basicEncoderMethods.put(double.class,	CDROutputStream.class.getMethod("write_double", new Class<?>[] {double.class}));
			
			arrayEncoderMethods.put(boolean[].class,	CDROutputStream.class.getMethod("write_boolean_array", new Class<?>[] {boolean[].class, int.class, int.class}));
			arrayEncoderMethods.put(char[].class,		CDROutputStream.class.getMethod("write_char_array", new Class<?>[] {char[].class, int.class, int.class}));
			arrayEncoderMethods.put(byte[].class,		CDROutputStream.class.getMethod("write_octet_array", new Class<?>[] {byte[].class, int.class, int.class}));
			arrayEncoderMethods.put(short[].class,		CDROutputStream.class.getMethod("write_short_array", new Class<?>[] {short[].class, int.class, int.class}));
			arrayEncoderMethods.put(int[].class,		CDROutputStream.class.getMethod("write_long_array", new Class<?>[] {int[].class, int.class, int.class}));
			arrayEncoderMethods.put(long[].class,		CDROutputStream.class.getMethod("write_longlong_array", new Class<?>[] {long[].class, int.class, int.class}));
			arrayEncoderMethods.put(float[].class,		CDROutputStream.class.getMethod("write_float_array", new Class<?>[] {float[].class, int.class, int.class}));
			arrayEncoderMethods.put(double[].class,		CDROutputStream.class.getMethod("write_double_array", new Class<?>[] {double[].class, int.class, int.class}));
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} 
	}
	
	/**
	 * A class counts as enum-like when it has public value() and from_int(int) methods; getMethod
	 * throws when either is missing, which lands in the catch and gives false.
	 */
	private static boolean isEnum(Class<?> c) {
		Method valueMethod;
		Method from_intMethod;
		try {
			valueMethod = c.getMethod("value");
			from_intMethod = c.getMethod("from_int", int.class);
			return (valueMethod != null && from_intMethod != null);
		}
		catch (Exception e) {
			return false;
		}
	}
	
    public static KeyHashEncoder createEncoder(Class<?> c, DDSConfiguration conf) {
        KeyList keylist = c.getAnnotation(KeyList.class);
        // An empty keys() array also yields a keyless encoder, but only a missing annotation is
        // logged.
        if (keylist == null || keylist.keys().length <= 0) {
        	if (keylist == null)
        		LOG.warn("Can't find any @KeyList annotation in type {}. This type will be considered as a keyless topic type", c);
        	return new KeylessKeyHashEncoder();
        }
        try {
            List<EncodeCommand> commands = new ArrayList<EncodeCommand>();
            for (String fieldName: keylist.keys()) {
            	// Example: "header.id" splits into ["header", "id"]; the loop resolves header on c
            	// and moves to its declared type, then the line after the loop resolves id on that
            	// type.
            	String[] fieldPathName = fieldName.split("\\.");
            	Field[] fieldPath = new Field[fieldPathName.length];
            	Class<?> currentClass = c;
            	int i = 0;
            	for (; i < fieldPathName.length - 1; i++) {
            		fieldPath[i] = currentClass.getField(fieldPathName[i]);
            		currentClass = fieldPath[i].getType();
            	}
               	// getField sees only public fields, inherited ones included; a missing name throws
               	// NoSuchFieldException, which the outer catch turns into a null result.
               	fieldPath[i] = currentClass.getField(fieldPathName[i]);
               	Class<?> fieldType = fieldPath[i].getType();
               	Method m;
            	// The leaf field's declared type picks the writer; a type that matches none of the
            	// three branches, such as String[] or a nested class, fails the whole encoder.
            	if ((m = basicEncoderMethods.get(fieldType)) != null) {
            		commands.add(new BasicEncodeCommand(fieldPath, m));
            	}
            	else if ((m = arrayEncoderMethods.get(fieldType)) != null) {
            		commands.add(new ArrayEncodeCommand(fieldPath, m));
            	}
            	else if (isEnum(fieldPath[i].getType())) {
            		Method valueMethod = fieldType.getMethod("value");
            		commands.add(new EnumEncodeCommand(fieldPath, valueMethod));
            	}
            	else {
            		// currentClass is the class the leaf field was looked up on, which differs
            		// from c for a dotted key.
            		LOG.error("Can't find an appropriate encoder method for key {} in type {}", fieldName, currentClass);
            		return null;
            	}
            }
            // Commands keep the @KeyList order, so reordering keys changes the encoded bytes and
            // therefore the hash.
            return new GenericKeyHashEncoder(commands, conf);
        } catch (Exception e) {
        	LOG.error("Failed to create KeyHashEncoder for type {} : {}", c, e);
            return null;
        }
    }


}
