/*
 * Builds an HTML definition list of an object's state through reflection. It keeps the public
 * methods of the runtime class that are non-static, take no arguments, return a value, are not
 * declared by Object and do not return a ServiceEnvironment. Names are stripped of get, or of is
 * when the return type is boolean or Boolean. Each value is rendered and escaped by valueReport,
 * and the TreeMap sorts the entries by property name. A getX and an isX map to the same key, so
 * whichever is reached later replaces the other.
 */
package com.quavivex.cafe.monitor.utils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.omg.dds.core.ServiceEnvironment;

/**
 * Reports the state of any object (a QoS policy value, a status...) for the HTML monitor: one
 * definition per public no-argument getter (getX / isX), named after the property and sorted by
 * name.
 */
public class ObjectReporter {

	public static String statusReport(Object o) {
		if (o == null) {
			return "null";
		}
		Map<String, String> properties = new TreeMap<String, String>();
		for (Method m : o.getClass().getMethods()) {
			if (m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())
					|| m.getDeclaringClass() == Object.class || m.getReturnType() == void.class
					// the service environment says nothing about the object's state
					|| ServiceEnvironment.class.isAssignableFrom(m.getReturnType())) {
				continue;
			}
			String name = m.getName();
			String property;
			// The length check keeps a method named just "get" from producing an empty property
			// name.
			if (name.startsWith("get") && name.length() > 3) {
				property = name.substring(3);
			} else if (name.startsWith("is") && name.length() > 2
					&& (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
				property = name.substring(2);
			} else {
				continue;
			}
			try {
				// Needed for public methods declared in a non-public class, where invoke would
				// otherwise fail; a failure here is caught below too.
				m.setAccessible(true);
				properties.put(property, valueReport(m.invoke(o)));
			} catch (Exception e) {
				properties.put(property, "ERROR");
			}
		}
		// An object with no usable getters, such as a plain enum-like value, falls back to its
		// escaped toString.
		if (properties.isEmpty()) {
			return escape(o.toString());
		}
		return Utils.definitions("status", properties);
	}

	private static String valueReport(Object value) {
		if (value == null) {
			return "null";
		}
		String text;
		if (value instanceof byte[]) {
			text = Arrays.toString((byte[]) value);
		} else if (value instanceof int[]) {
			text = Arrays.toString((int[]) value);
		} else if (value instanceof long[]) {
			text = Arrays.toString((long[]) value);
		} else if (value instanceof Object[]) {
			// deepToString also expands arrays nested inside the array.
			text = Arrays.deepToString((Object[]) value);
		} else {
			text = value.toString();
		}
		return escape(text);
	}

	private static String escape(String text) {
		// & must be replaced first; otherwise the & of "&lt;" added later would become "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
