package com.quavivex.cafe.ddsi.entities.struct;

/**
 * Holds protocol version byte pairs; only PROTOCOL_2_1 gets a value here, {2, 1}.
 */
public final class ProtocolConstants {

	public static byte[] PROTOCOL_1_0;
	public static byte[] PROTOCOL_1_1;
	public static byte[] PROTOCOL_2_0;
	public static final byte[] PROTOCOL_2_1 = new byte[] {2, 1};
	
	public static byte[] CURRENT_VERSION;
	
}
