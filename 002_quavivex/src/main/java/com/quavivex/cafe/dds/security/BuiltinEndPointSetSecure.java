/*
 * Bit masks for the secure builtin endpoints, each a distinct single bit, so they can be ORed into
 * one endpoint-set int and tested with a bitwise AND.
 */
package com.quavivex.cafe.dds.security;

public class BuiltinEndPointSetSecure {
	public static final int DISC_BUILTIN_ENDPOINT_PARTICIPANT_SECURE_ANNOUNCER = 	0x00100000;		// 1<<20 (21th bit)
	public static final int DISC_BUILTIN_ENDPOINT_PARTICIPANT_SECURE_DETECTOR = 	0x00200000;		// 1<<21 (22th bit)
	public static final int DISC_BUILTIN_ENDPOINT_PARTICIPANT_STATELESS_MESSAGE_SECURE_ANNOUNCER = 	0x00400000;		// 1<<22 (23th bit)
	public static final int DISC_BUILTIN_ENDPOINT_PARTICIPANT_STATELESS_MESSAGE_SECURE_DETECTOR = 	0x00800000;		// 1<<23 (24th bit)
}
