package com.quavivex.cafe.ddsi.entities.struct;

public final class VersionConstants {
	public static byte[] VERSION_A;
	public static byte[] VERSION_B;
	public static byte[] VERSION_C;
	public static final byte[] VERSION_2_1;
	public static byte[] VERSION_D;

	static {
		byte[] versionA = { 1, 0 };
		byte[] versionB = { 1, 1 };
		byte[] versionC = { 2, 0 };
		// VERSION_2_1 holds major version 2, minor version 1.
		VERSION_2_1 = new byte[] { 2, 1 };
	}
}
