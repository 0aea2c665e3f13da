/*
 * Provides a shared UTF-8 Charset and a two-way wildcard comparison of strings.
 */
package com.quavivex.cafe.ddsi.messages.utilities;

import com.quavivex.cafe.ddsi.utils.LoggerHolder;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.slf4j.Logger;

public final class TextUtils {
    private static final Logger LOG = LoggerHolder.TEXT_LOGGER;
    
    /**
     * Set once at class load; it stays null only if the runtime rejects UTF-8, and isUtf8Supported
     * then logs that on every call.
     */
    public static Charset UTF8 = null;
    static {
    	try {
            UTF8 = Charset.forName("UTF-8");
        } catch (UnsupportedCharsetException e) {
        	LOG.error("UTF-8 encoding is not supported !!!");
        }
    }
    
    public static boolean isUtf8Supported() {
        if (UTF8 == null) {
        	LOG.error("UTF-8 encoding is not supported !!!");
            return false;
        } else {
        	return true;
        }
    }
    
    /**
     * True if either string, with its stars removed, fits the other used as a case-sensitive
     * pattern: for "a*" and "abc", "abc" fits pattern "a*", so true; question marks stay wildcards
     * since only stars are stripped.
     */
    public static boolean wildcardMatch(String expression1, String expression2) {
	    String removeWildcard1 = expression1.replaceAll("\\*","");
	    String removeWildcard2 = expression2.replaceAll("\\*", "");
	    boolean result;
	    if (FilenameUtils.wildcardMatch(removeWildcard1, expression2, IOCase.SENSITIVE)) {
	    	result = true;
	    } else if (FilenameUtils.wildcardMatch(removeWildcard2, expression1, IOCase.SENSITIVE)) {
	    	result = true;
	    } else {
	    	result = false;
	    }
	    return result;
    }
}
