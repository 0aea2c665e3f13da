package com.quavivex.cafe.ddsi.messages.utilities;

import com.quavivex.cafe.ddsi.utils.Loggers;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.slf4j.Logger;

/**
 * Text encoding/decoding utilities.
 */
public final class TextUtils {
    
    private static final Logger LOG = Loggers.logger;
    
    /**	String/char UTF-8 encoding */
    public static Charset UTF8 = null; 
    
    static {
        // The Java platform is required to support UTF-8, so this catch only logs. If it ever ran,
        // UTF8 would stay null and isUtf8Supported would report false.
        try {
            UTF8 = Charset.forName("UTF-8");
        } catch(UnsupportedCharsetException e) {
            LOG.error("UTF-8 encoding is not supported !!!");
        }
    }

    /**
     * @return true if UTF-8 is supported, else false
     */
    public static boolean isUtf8Supported() {
    	if (UTF8 == null) {
    		LOG.error("UTF-8 encoding is not supported !!!");
    		return false;
    	} else {
    		return true;
    	}
    }
    
    /**
     * Case-sensitive wildcard match in either direction, with '*' removed from the side used as text.
     */
    public static boolean wildcardMatches(final String expression, final String text) {
    	// Example: expression "a*" and text "abc". The first test matches "a" against pattern
    	// "abc" and fails. The second matches "abc" against "a*" and succeeds. A null argument
    	// throws from replaceAll.
    	if(FilenameUtils.wildcardMatch(expression.replaceAll("\\*", ""), text, IOCase.SENSITIVE)) {
    		return true;
    	}
    	return FilenameUtils.wildcardMatch(text.replaceAll("\\*", ""), expression, IOCase.SENSITIVE);
    }
}
