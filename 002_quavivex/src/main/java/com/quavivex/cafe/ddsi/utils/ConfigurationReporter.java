/*
 * Builds an HTML fragment listing DDSIConfiguration settings, pairing each public field named
 * X_KEY, whose value is the property name, with the field X, whose toString is the shown value.
 * Fields are read once without an instance and then from the given configuration; the second pass
 * replaces entries with equal keys while the LinkedHashMap keeps their first position. Any read
 * failure stores "ERROR" under the key field's own name.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.monitor.utils.Utils;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigurationReporter {
	public static String report(DDSIConfiguration configuration) {
		String report = "<h3>DDSIConfiguration</h3>";
		Map<String, String> properties = new LinkedHashMap<String, String>();

		Field[] fields = DDSIConfiguration.class.getFields();
		for (Field field : fields) {
			if (field.getName().endsWith("_KEY")) {
				try {
					Field valueField = DDSIConfiguration.class.getField(field.getName().substring(0, field.getName().length() - 4));
					// field.get(null) succeeds only for static fields; an instance field throws
					// NullPointerException here and records an "ERROR" entry.
					properties.put((String) field.get(null), valueField.get(null).toString());
				} catch (Exception e) {
					properties.put(field.getName(), "ERROR");
				}
			}
		}

		fields = DDSIConfiguration.class.getFields();
		for (Field field : fields) {
			if (field.getName().endsWith("_KEY")) {
				try {
					Field valueField = DDSIConfiguration.class.getField(field.getName().substring(0, field.getName().length() - 4));
					properties.put((String) field.get(configuration), valueField.get(configuration).toString());
				} catch (Exception e) {
					properties.put(field.getName(), "ERROR");
				}
			}
		}

		report += Utils.definitions("properties", properties);
		return report;
	}

}
