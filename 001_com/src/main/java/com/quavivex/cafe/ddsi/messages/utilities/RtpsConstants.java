/*
 * Shared fixed values for RTPS framing: a magic word and the byte lengths of the prefix, the
 * entity id and the header.
 */
package com.quavivex.cafe.ddsi.messages.utilities;

public final class RtpsConstants {
	// Static constants
	public static final int RTPS_MAGIC = 0x52545053;
	public static final int GUID_PREFIX_LENGTH = 12;
	public static final int ENTITY_ID_LENGTH = 4;
	public static final int HEADER_LENGTH = 20;
}
