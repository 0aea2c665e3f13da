/*
 * Reverses the comma-separated parts of an RFC 2253 name into slash form: "CN=a,O=b" becomes
 * "/O=b/CN=a".
 */
package com.quavivex.cafe.ddsi.utils;

public class SSLUtils {
	public static String RFC2253toOpenSSLSingleLine(String rfc2253) {
		StringBuffer result = new StringBuffer();
		String[] objects = rfc2253.split(",");
		for (int i = objects.length - 1; i >= 0; i--) {
			result.append('/');
			result.append(objects[i]);
		}
		return result.toString();
	}
}
