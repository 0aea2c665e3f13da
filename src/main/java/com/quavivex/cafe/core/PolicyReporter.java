package com.quavivex.cafe.core;

import com.quavivex.cafe.monitor.utils.Utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Renders the policies of an entity QoS (a map from policy interface to policy) for the HTML
 * monitor: one definition per policy, listing the values of the policy interface's getters (get and is methods).
 */
public class PolicyReporter {

	public static String report(Map<?, ?> qos) {
		Map<String, String> properties = new LinkedHashMap<String, String>();
		if (qos != null) {
			for (Map.Entry<?, ?> entry : qos.entrySet()) {
				Class<?> policyClass = (Class<?>) entry.getKey();
				properties.put(escapeHtml(policyClass.getSimpleName()), escapeHtml(values(policyClass, entry.getValue())));
			}
		}
		return Utils.definitions("policies", properties);
	}

	/**
	 * Only public no-argument getters of the policy interface are read; getEnvironment is skipped. A getter
	 * that fails is shown as "ERROR".
	 */
	private static String values(Class<?> policyClass, Object policy) {
		if (policy == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (Method method : policyClass.getMethods()) {
			String name = method.getName();
			int prefix = name.startsWith("get") ? 3 : (name.startsWith("is") ? 2 : 0);
			if (prefix > 0 && method.getParameterTypes().length == 0 && !name.equals("getEnvironment")) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(name.substring(prefix)).append('=');
				try {
					Object value = method.invoke(policy);
					sb.append(value instanceof byte[] ? Arrays.toString((byte[]) value) : String.valueOf(value));
				} catch (Exception e) {
					sb.append("ERROR");
				}
			}
		}
		return sb.toString();
	}

	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
