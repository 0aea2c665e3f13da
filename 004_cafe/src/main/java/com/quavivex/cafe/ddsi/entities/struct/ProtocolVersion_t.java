/*
 * Holds protocol versions as {major, minor} byte pairs; PROTCOL_VERSION names the same array as
 * version 2.1.
 */
package com.quavivex.cafe.ddsi.entities.struct;

public class ProtocolVersion_t {
	public static final byte[] PROTOCOL_VERSION_1_0 = {1, 0};
	public static final byte[] PROTOCOL_VERSION_1_1 = {1, 1};
	public static final byte[] PROTOCOL_VERSION_2_0 = {2, 0};
	public static final byte[] PROTOCOL_VERSION_2_1 = {2, 1};
	public static final byte[] PROTCOL_VERSION = PROTOCOL_VERSION_2_1;
}
