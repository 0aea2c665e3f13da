package com.quavivex.cafe.ddsi.entities.struct;

/**
 * Protocol version byte pairs.
 */
public final class ProtocolVersions {

	public static byte[] VERSION_1_0;
	public static byte[] VERSION_1_1;
	public static byte[] VERSION_2_0;
	/**
	 * final fixes the reference only. The two bytes inside the array can still be changed.
	 */
	public static final byte[] VERSION_2_1;
	public static byte[] DEFAULT_VERSION;

	// All version fields are assigned; the default is VERSION_2_1.
	static {
		VERSION_1_0 = new byte[]{1,0};
		VERSION_1_1 = new byte[]{1,1};
		VERSION_2_0 = new byte[]{2,0};
		VERSION_2_1 = new byte[]{2,1};
		DEFAULT_VERSION = VERSION_2_1;
	}
}
