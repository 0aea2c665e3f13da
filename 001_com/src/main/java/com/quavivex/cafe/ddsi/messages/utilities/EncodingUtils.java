/*
 * Resolves the UTF-8 and ISO-8859-1 charsets once, when the class loads, and offers a wildcard
 * match between two names that works in both directions.
 */
package com.quavivex.cafe.ddsi.messages.utilities;

import com.quavivex.cafe.ddsi.utils.Loggers;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.slf4j.Logger;

public final class EncodingUtils {
	private static final Logger LOG = Loggers.rootLogger;
	public static Charset UTF8 = null;
	public static Charset ISO_8859_1 = null;

	static {
		// Each charset has its own try, so a missing one stays null and is only logged, and it
		// does not stop the other from loading.
		try {
			UTF8 = Charset.forName("UTF-8");

		} catch (UnsupportedCharsetException ex) {
			LOG.error("UTF-8 encoding is not supported !!!");
		}
		
		try {
			ISO_8859_1 = Charset.forName("ISO-8859-1");

		} catch (UnsupportedCharsetException ex) {
			LOG.error("ISO-8859-1 encoding is not supported !!!");
		}
	}
	
	public static boolean isUtf8Supported() {
	   if(UTF8 == null) {
	      LOG.error("UTF-8 encoding is not supported !!!");
	      return false;
	   } else 
	      return true;
	}
	  
	/**
	 * Strips '*' from one string and uses the other as a case-sensitive pattern, then swaps the
	 * roles. Example: a = "sensor*" and b = "sensor1": "sensor" fails against the pattern
	 * "sensor1", but "sensor1" matches the pattern "sensor*", so the result is true.
	 */
	public static boolean matchesWildcard(String a, String b){
		//Matching a without '*' against b as pattern
		String tmpa = a.replaceAll("\\*", "");
		if(FilenameUtils.wildcardMatch(tmpa, b, IOCase.SENSITIVE))
		    return true;
		//Matching b without '*' against a as pattern
		String tmpb = b.replaceAll("\\*", "");
		if(FilenameUtils.wildcardMatch(tmpb, a, IOCase.SENSITIVE))
			return true;
		return false;
	}
}
