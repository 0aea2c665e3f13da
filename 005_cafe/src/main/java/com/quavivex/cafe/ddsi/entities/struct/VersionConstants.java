package com.quavivex.cafe.ddsi.entities.struct;

public final class VersionConstants {
	public static byte[] VERSION_A;
	public static byte[] VERSION_B;
	public static byte[] VERSION_C;
	public static final byte[] VERSION_2_1;
	public static byte[] VERSION_D;

	static {
		VERSION_A = new byte[] { 1, 0 };
		VERSION_B = new byte[] { 1, 1 };
		VERSION_C = new byte[] { 2, 0 };
		// VERSION_2_1 holds major version 2, minor version 1, and is the default.
		VERSION_2_1 = new byte[] { 2, 1 };
		VERSION_D = VERSION_2_1;
	}
}
