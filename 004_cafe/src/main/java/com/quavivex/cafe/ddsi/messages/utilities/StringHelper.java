package com.quavivex.cafe.ddsi.messages.utilities;

import com.quavivex.cafe.ddsi.utils.Loggers;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.slf4j.Logger;

/**
 * Helper class for String Operations.
 */
public class StringHelper {

	private static final Logger LOG = Loggers.LOGGER_GENERAL;
	
	/**
	 * This is null only if the lookup below failed. checkCharsets() reports that case.
	 */
	public static Charset utf8 = null;
	static {
		try {
			utf8 = Charset.forName("UTF-8");
		} catch (UnsupportedCharsetException uce) {
			LOG.error("UTF-8 encoding is not supported !!!");
		}
	}
	
	/**
	 * Checks if the UTF-8 charset is available for usage.
	 * @return   False, if the charset is not available.
	 *           Else True.
	 */
	public static boolean checkCharsets() {
		if (null == utf8) {
			LOG.error("UTF-8 encoding is not supported !!!");
			return false;
		}
		
		return true;
	}

	/**
	 * Tells whether either string, used as a wildcard expression, matches the
	 * other. Any `*' (asterisk) is removed from the expression before
	 * comparison, so the expression "a*" will be treated as matching "a".
	 * 
	 * @param text1
	 *            String to compare (must not be null)
	 * @param text2
	 *            String to compare (must not be null)
	 * @return Returns true if either of the strings are wildcard expressions
	 *         that match the other string. Otherwise false.
	 */
	public static boolean wildCardMatch(String text1, String text2) {
		// Removing every '*' leaves '?' as the only wildcard, so "a*" matches "a" but not "ab".
		// Both directions are tried, so argument order does not matter. Null arguments throw from
		// replaceAll.
		if (FilenameUtils.wildcardMatch(text1.replaceAll("\\*", ""), text2,
				IOCase.SENSITIVE))
			return true;
		return FilenameUtils.wildcardMatch(text2.replaceAll("\\*", ""), text1,
				IOCase.SENSITIVE);
	}

}
