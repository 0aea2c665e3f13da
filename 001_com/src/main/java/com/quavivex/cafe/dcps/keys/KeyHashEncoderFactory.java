/*
 * Builds the key extractor for a topic type from its @KeyList annotation. Each dotted key
 * expression is resolved to a chain of public fields, and the type of the last field picks a
 * writer: a scalar or String writer, a primitive-array writer, or an enum-like value getter. The
 * resulting field encoders are wrapped in a CompositeKeyEncoder in declaration order. A type
 * without keys gets an EmptyKeyEncoder, and any key that cannot be resolved or encoded makes the
 * whole result null.
 */
package com.quavivex.cafe.dcps.keys;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import com.quavivex.cafe.ddsi.utils.CdrOutputStream2;
import com.quavivex.cafe.utils.CafeConfiguration;
import com.quavivex.cafe.utils.CafeLoggers;

public final class KeyHashEncoderFactory {
	private static final Logger LOG = CafeLoggers.ENCODING;
	/**
	 * Maps exact field types to single-value CdrOutputStream2 writers. Only primitive types and
	 * String have entries, so a boxed Integer field finds none.
	 */
	private static Map<Class<?>, Method> primitiveWriters =  new HashMap<Class<?>, Method>();
	/**
	 * Maps primitive array types to writers that take the array, an offset and a length; arrays of
	 * String or of objects have no entry.
	 */
	private static Map<Class<?>, Method> arrayWriters =  new HashMap<Class<?>, Method>();

	static {
		try {
			primitiveWriters.put(Boolean.TYPE, CdrOutputStream2.class.getMethod("write_boolean", Boolean.TYPE));
			primitiveWriters.put(Character.TYPE, CdrOutputStream2.class.getMethod("write_char", Character.TYPE));
			primitiveWriters.put(Byte.TYPE, CdrOutputStream2.class.getMethod("write_octet", Byte.TYPE));
			primitiveWriters.put(String.class, CdrOutputStream2.class.getMethod("write_string", String.class));
			primitiveWriters.put(Short.TYPE, CdrOutputStream2.class.getMethod("write_short", Short.TYPE));
			primitiveWriters.put(Integer.TYPE, CdrOutputStream2.class.getMethod("write_long", Integer.TYPE));
			primitiveWriters.put(Long.TYPE, CdrOutputStream2.class.getMethod("write_longlong", Long.TYPE));
			primitiveWriters.put(Float.TYPE, CdrOutputStream2.class.getMethod("write_float", Float.TYPE));
			primitiveWriters.put(Double.TYPE, CdrOutputStream2.class.getMethod("write_double", Double.TYPE));

			arrayWriters.put(boolean[].class, CdrOutputStream2.class.getMethod("write_boolean_array", boolean[].class, int.class, int.class));
			arrayWriters.put(char[].class, CdrOutputStream2.class.getMethod("write_char_array", char[].class, int.class, int.class));
			arrayWriters.put(byte[].class, CdrOutputStream2.class.getMethod("write_octet_array", byte[].class, int.class, int.class));
			arrayWriters.put(short[].class, CdrOutputStream2.class.getMethod("write_short_array", short[].class, int.class, int.class));
			arrayWriters.put(int[].class, CdrOutputStream2.class.getMethod("write_long_array", int[].class, int.class, int.class));
			arrayWriters.put(long[].class, CdrOutputStream2.class.getMethod("write_longlong_array", long[].class, int.class, int.class));
			arrayWriters.put(float[].class, CdrOutputStream2.class.getMethod("write_float_array", float[].class, int.class, int.class));
			arrayWriters.put(double[].class, CdrOutputStream2.class.getMethod("write_double_array", double[].class, int.class, int.class));

		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
	}

	/**
	 * A class counts as enum-like when it has public value() and from_int(int) methods. getMethod
	 * throws when either is missing, which lands in the catch.
	 */
	private static boolean isEnum(Class<?> clazz) {
		try{
			Method value = clazz.getMethod("value");
			Method from_int = clazz.getMethod("from_int", Integer.TYPE);
			if(value != null && from_int != null)
				return true;

			return false;
		}catch(Exception e){
			return false;
		}
	}

	public static KeyExtractor createEncoder(Class<?> userDataClass, CafeConfiguration config) {
		KeyList keyDeclaration = (KeyList) userDataClass.getAnnotation(KeyList.class);
		// A missing annotation is logged as a warning, while an empty key list yields the keyless
		// encoder without a log.
		if (keyDeclaration == null || keyDeclaration.keys().length <= 0) {
			if(keyDeclaration == null)
				LOG.warn("Can't find any @KeyList annotation in type {}. This type will be considered as a keyless topic type", userDataClass);
			//No Key Fields => use one single instance for all samples.
			return new EmptyKeyEncoder();
		} else {
			try {
				List<FieldEncoder> encoders = new ArrayList<FieldEncoder>();
				for (String keyExpression : keyDeclaration.keys()) {
					Class<?> parentClass = userDataClass;
					// For example "loc.id" splits into loc and id: loc is looked up on the sample
					// class, then id on loc's declared type. getField sees only public fields.
					String[] fieldNames = keyExpression.split("\\.");
					Field[] fields = new Field[fieldNames.length];
					int i=0;
					for (; i < fieldNames.length-1; i++) {
						Field f = parentClass.getField(fieldNames[i]);
						fields[i] = f;
						parentClass = f.getType();
					}
					Field f = parentClass.getField(fieldNames[i]);
					fields[i] = f;
					Class<?> fieldType = f.getType();

					FieldEncoder encoder;
					Method writer;
					// Checked in this order, so a String field gets a BasicFieldEncoder and an
					// int[] field an ArrayFieldEncoder.
					if ((writer = primitiveWriters.get(fieldType)) != null) {
						encoder = new BasicFieldEncoder(fields, writer);
					} else if ((writer = arrayWriters.get(fieldType)) != null) {
						encoder = new ArrayFieldEncoder(fields, writer);
					} else if(isEnum(fields[i].getType())){
						Method valueGetter = fieldType.getMethod("value");
						encoder = new EnumFieldEncoder(fields, valueGetter);
					} else {
						// parentClass here is the class declaring the last field, not the sample
						// type.
						LOG.error("Can't find an appropriate encoder method for key {} in type {}", keyExpression, parentClass);
						return null;
					}
					encoders.add(encoder);
				}
				return new CompositeKeyEncoder(encoders, config);
			} catch (Exception e) {
				LOG.error("Failed to create KeyHashEncoder for type {} : {}", userDataClass, e);
				return null;
			}
		}
	}


}
