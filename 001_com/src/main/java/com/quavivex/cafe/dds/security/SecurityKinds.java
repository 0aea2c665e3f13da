/*
 * Integer constants for the secure reader and secure writer kinds, kept as static fields.
 */
package com.quavivex.cafe.dds.security;

public final class SecurityKinds {
	
	public static final int SECURE_READER_KIND = 4097;
	public static final int SECURE_WRITER_KIND = 4098;

}
