/*
 * Holds four int constants, each a single bit, from bit 20 (0x00100000) to bit 23 (0x00800000).
 */
package com.quavivex.cafe.dds.security;

public final class SecurityFlags {

	public static final int FLAG_BIT_20            = 0x00100000;
	public static final int FLAG_BIT_21            = 0x00200000;
	public static final int FLAG_BIT_22            = 0x00400000;
	public static final int FLAG_BIT_23            = 0x00800000;

}
