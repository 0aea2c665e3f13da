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

	// Only VERSION_2_1 is assigned; the other fields stay null.
	static {
		byte[] version10 = new byte[]{1,0};
		byte[] version11 = new byte[]{1,1};
		byte[] version20 = new byte[]{2,0};
		VERSION_2_1 = new byte[]{2,1};
	}
}
