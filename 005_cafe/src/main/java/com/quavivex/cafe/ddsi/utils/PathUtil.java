package com.quavivex.cafe.ddsi.utils;

/**
 * This class contains utility functions, used to process paths.
 */
public final class PathUtil {

    /* Turns a comma-separated name into a '/'-separated path in reverse order */
    private static String reversePath(String absolutePath) {
        StringBuffer result = new StringBuffer();

        String[] groups = absolutePath.split(",");

        for(int i=groups.length-1; i>=0; i--) {
        	result.append('/');
            result.append(groups[i]);
        }
        return result.toString();
    }

}
