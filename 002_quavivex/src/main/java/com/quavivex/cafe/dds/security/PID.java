/*
 * Parameter ids under which secure participant discovery data carries the identity and permissions
 * tokens.
 */
package com.quavivex.cafe.dds.security;

public class PID {
    
    public static final int PID_IDENTITY_TOKEN = 0x1001;
    public static final int PID_PERMISSIONS_TOKEN = 0x1002;
    
}
