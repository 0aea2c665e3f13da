/*
 * Builds the key encoder for a topic type from its @KeyList annotation. Each listed key is a
 * dotted path of public fields, resolved to Field objects. The last field's type picks a
 * BasicKeyEncoder, ArrayKeyEncoder or EnumKeyEncoder, using CdrWriter methods looked up once in a
 * static block. The per-key encoders go into a KeyHashEncoder in annotation order. A type without
 * keys gets a KeylessKeyEncoder, and any key that cannot be resolved makes the factory return
 * null.
 */
package com.quavivex.cafe.dcps.keys;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.quavivex.cafe.ddsi.utils.CdrWriter;
import com.quavivex.cafe.utils.CafeLogs;
import com.quavivex.cafe.utils.EncodingSettings;

import org.slf4j.Logger;

public final class KeyEncoderFactory {
	private static final Logger LOG = CafeLogs.DCPS_LOGGER;

	/**
	 * Maps a primitive or String type to the CdrWriter method that writes one value of it. It is
	 * filled once in the static block and only read afterwards.
	 */
	private static Map<Class<?>,Method> basicWriters = new HashMap<Class<?>,Method>();
	/**
	 * Maps a primitive array type to the CdrWriter method that takes the array, a start offset and
	 * a count.
	 */
	private static Map<Class<?>,Method> arrayWriters = new HashMap<Class<?>,Method>();

	static {
		// If a lookup throws, the exception is swallowed and the maps keep only the entries added
		// before it, so later types fall through to the other encoder kinds.
		try {
			basicWriters.put(Boolean.TYPE, CdrWriter.class.getMethod("write_boolean", Boolean.TYPE));
			basicWriters.put(Character.TYPE, CdrWriter.class.getMethod("write_char", Character.TYPE));
			basicWriters.put(Byte.TYPE, CdrWriter.class.getMethod("write_octet", Byte.TYPE));
			basicWriters.put(String.class, CdrWriter.class.getMethod("write_string", String.class));
			basicWriters.put(Short.TYPE, CdrWriter.class.getMethod("write_short", Short.TYPE));
			basicWriters.put(Integer.TYPE, CdrWriter.class.getMethod("write_long", Integer.TYPE));
			basicWriters.put(Long.TYPE, CdrWriter.class.getMethod("write_longlong", Long.TYPE));
			basicWriters.put(Float.TYPE, CdrWriter.class.getMethod("write_float", Float.TYPE));
			basicWriters.put(Double.TYPE, CdrWriter.class.getMethod("write_double", Double.TYPE));

			arrayWriters.put(boolean[].class, CdrWriter.class.getMethod("write_boolean_array", boolean[].class, int.class, int.class));
			arrayWriters.put(char[].class, CdrWriter.class.getMethod("write_char_array", char[].class, int.class, int.class));
			arrayWriters.put(byte[].class, CdrWriter.class.getMethod("write_octet_array", byte[].class, int.class, int.class));
			arrayWriters.put(short[].class, CdrWriter.class.getMethod("write_short_array", short[].class, int.class, int.class));
			arrayWriters.put(int[].class, CdrWriter.class.getMethod("write_long_array", int[].class, int.class, int.class));
			arrayWriters.put(long[].class, CdrWriter.class.getMethod("write_longlong_array", long[].class, int.class, int.class));
			arrayWriters.put(float[].class, CdrWriter.class.getMethod("write_float_array", float[].class, int.class, int.class));
			arrayWriters.put(double[].class, CdrWriter.class.getMethod("write_double_array", double[].class, int.class, int.class));

		} catch (SecurityException e) {

		} catch (NoSuchMethodException e) {
		}
	}

	/**
	 * A class is treated as an enum when both a public value() and a public from_int(int) method
	 * exist; a missing one makes getMethod throw, which yields false.
	 */
	private static boolean isEnum(Class<?> clazz) {
		try {

			Method m0 = clazz.getMethod("value");
			Method m1 = clazz.getMethod("from_int", Integer.TYPE);
			if ((m0 != null) && (m1 != null))
				return true;

		} catch (Exception e) {
		}
		return false;

	}

	public static KeyEncoder createEncoder(Class<?> typeClass, EncodingSettings encSettings) {
		KeyEncoder encoder = null;

		KeyList keyList = null;
		// An annotation with an empty key list is treated like no annotation, but only a missing
		// annotation is logged.
		if (((keyList = typeClass.getAnnotation(KeyList.class)) != null) && (keyList.keys().length > 0)) {
			try {
				List<KeyFieldEncoder> keyEncoders = new ArrayList<KeyFieldEncoder>();
				Class<?> ft = null;
				Method m =  null;
				for (String key : keyList.keys()) {
					// A key such as "header.id" splits into "header" and "id". The loop resolves
					// every name but the last, moving ft to each found field's type, and the last
					// field is resolved after it.
					String[] fields = key.split("\\.");
					Field fieldArr[] = new Field[fields.length];
					ft = typeClass;
					int i;
					for (i=0; i<fields.length-1; i++) {
						fieldArr[i] = ft.getField(fields[i]);
						ft = fieldArr[i].getType();
					}
					fieldArr[i] = ft.getField(fields[i]);
					Class<?> keyType = fieldArr[i].getType();

					// Basic writers are tried before array writers and enums, so a String key
					// always uses write_string.
					if ((m = basicWriters.get(keyType)) != null) {
						keyEncoders.add(new BasicKeyEncoder(fieldArr,m));
					} else if ((m = arrayWriters.get(keyType)) != null) {
						keyEncoders.add(new ArrayKeyEncoder(fieldArr,m));
					} else if (isEnum(fieldArr[i].getType())) {
						// The enum encoder is given value(), whose Integer result it writes as a
						// CDR long.
						m = keyType.getMethod("value");
						keyEncoders.add(new EnumKeyEncoder(fieldArr,m));
					} else {
						// At this point ft is the type that owns the last field, not the topic
						// type.
						LOG.error("Can't find an appropriate encoder method for key {} in type {}",key,ft);
						return null;
					}
				}
				encoder = new KeyHashEncoder<Object>(keyEncoders,encSettings);
			} catch (Exception e) {
				// Any reflection failure, such as a missing field, is logged and gives null
				// instead of a partly built encoder.
				LOG.error("Failed to create KeyHashEncoder for type {} : {}",typeClass,e);
				return null;
			}
		} else {
			if (keyList == null)
				LOG.warn("Can't find any @KeyList annotation in type {}. This type will be considered as a keyless topic type",typeClass);
			encoder = new KeylessKeyEncoder<>();
		}
		return encoder;
	}
}
