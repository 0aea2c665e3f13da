/*
 * Entity id constants for the secure reader and the secure writer.
 */
package com.quavivex.cafe.dds.security;

public final class SecurityEntityIds {
	public static final int SECURE_READER_ID = 0x1001;
	public static final int SECURE_WRITER_ID = 0x1002;
}
