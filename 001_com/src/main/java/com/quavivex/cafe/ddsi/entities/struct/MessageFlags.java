/*
 * Defines single-bit masks and private tests that each report whether one bit of an int is set.
 * Two constant groups share values: FLAG_1 to FLAG_8192 cover bits 0 to 13, and ALT_FLAG_1 to
 * ALT_FLAG_32 reuse bits 0 to 5.
 */
package com.quavivex.cafe.ddsi.entities.struct;

/**
 * Flag bit constants and static tests for them.
 */
public final class MessageFlags {

	/**
	 * Each FLAG_n equals n, so FLAG_8192 is 1 shifted left 13.
	 */
	public static final int FLAG_1 = 0x00000001;
	public static final int FLAG_2 = 0x00000002;
	public static final int FLAG_4 = 0x00000004;
	public static final int FLAG_8 = 0x00000008;
	public static final int FLAG_16 = 0x00000010;
	public static final int FLAG_32 = 0x00000020;
	public static final int FLAG_64 = 0x00000040;
	public static final int FLAG_128 = 0x00000080;
	public static final int FLAG_256 = 0x00000100;
	public static final int FLAG_512 = 0x00000200;
	public static final int FLAG_1024 = 0x00000400;
	public static final int FLAG_2048 = 0x00000800;
	public static final int FLAG_4096 = 0x00001000;
	public static final int FLAG_8192 = 0x00002000;

	/**
	 * These repeat the values of FLAG_1 to FLAG_32, so a mask from either group tests the same
	 * bit.
	 */
	public static final int ALT_FLAG_1 = 0x00000001;
	public static final int ALT_FLAG_2 = 0x00000002;
	public static final int ALT_FLAG_4 = 0x00000004;
	public static final int ALT_FLAG_8 = 0x00000008;
	public static final int ALT_FLAG_16 = 0x00000010;
	public static final int ALT_FLAG_32 = 0x00000020;

	/**
	 * Other bits don't matter: flags 0x0A makes hasFlag2 and hasFlag8 true and every other test
	 * false.
	 */
	private static boolean hasFlag1(int flags) {
		if((flags & FLAG_1) != 0)
			return true;
		else return false;
	}

	private static boolean hasFlag2(int flags) {
		if((flags & FLAG_2) != 0)
			return true;
		else return false;
	}

	private static boolean hasFlag4(int flags) {
		if((flags & FLAG_4) != 0)
			return true;
		else return false;
	}

	private static boolean hasFlag8(int flags) {
		if((flags & FLAG_8) != 0)
			return true;
		else return false;
	}

	private static boolean hasFlag16(int flags) {
		if((flags & FLAG_16) != 0)
			return true;
		else return false;
	}

	/**
	 * Tests 0x20, the same bit as hasAltFlag32.
	 */
	private static boolean hasFlag32(int flags) {
		if((flags & FLAG_32) != 0)
			return true;
		else return false;
	}

	/**
	 * Tests mask 0x40, which is bit 6.
	 */
	private static boolean hasFlag64(int flags) {
		if((flags & FLAG_64) != 0)
			return true;
		else return false;
	}

	private static boolean hasFlag128(int flags) {
		if((flags & FLAG_128) != 0)
			return true;
		else return false;
	}

	private static boolean hasFlag256(int flags) {
		if((flags & FLAG_256) != 0)
			return true;
		else return false;
	}

	private static boolean hasFlag512(int flags) {
		if((flags & FLAG_512) != 0)
			return true;
		else return false;
	}

	private static boolean hasFlag1024(int flags) {
		if((flags & FLAG_1024) != 0)
			return true;
		else return false;
	}

	private static boolean hasFlag2048(int flags) {
		if((flags & FLAG_2048) != 0)
			return true;
		else return false;
	}

	private static boolean hasFlag4096(int flags) {
		if((flags & FLAG_4096) != 0)
			return true;
		else return false;
	}

	/**
	 * This is the highest bit tested, 0x2000; bits above it are never examined here.
	 */
	private static boolean hasFlag8192(int flags) {
		if((flags & FLAG_8192) != 0)
			return true;
		else return false;
	}

	/**
	 * Gives the same answer as hasFlag1 for every input.
	 */
	private static boolean hasAltFlag1(int flags) {
		if((flags & ALT_FLAG_1) != 0)
			return true;
		else return false;
	}

	private static boolean hasAltFlag2(int flags) {
		if((flags & ALT_FLAG_2) != 0)
			return true;
		else return false;
	}

	private static boolean hasAltFlag4(int flags) {
		if((flags & ALT_FLAG_4) != 0)
			return true;
		else return false;
	}

	private static boolean hasAltFlag8(int flags) {
		if((flags & ALT_FLAG_8) != 0)
			return true;
		else return false;
	}

	private static boolean hasAltFlag16(int flags) {
		if((flags & ALT_FLAG_16) != 0)
			return true;
		else return false;
	}

	/**
	 * Unlike SubmessageFlags, no value is treated specially: -1 has every bit set, so this test
	 * and every other one return true for it.
	 */
	private static boolean hasAltFlag32(int flags) {
		if((flags & ALT_FLAG_32) != 0)
			return true;
		else return false;
	}
}
